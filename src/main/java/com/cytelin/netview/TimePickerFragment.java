/*
 * Shows a date picker and, when OK is pressed, turns the picked day into a range from its midnight
 * to midnight fourteen days later. Both ends are "year-MM-ddT00:00:00" strings handed to the
 * TimePickerCallback set through setCallback. The dialog opens on the current day, and the year,
 * month and day fields hold the picked date while the strings are built. Cancel closes the dialog
 * without calling back.
 */
package com.cytelin.netview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.DecimalFormat;
import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final int WEEK = 7;
    private static final String ZERO = "00";
    private static final char COLON = ':';
    private static final char MINUS = '-';
    /**
     * Must be set before OK is pressed, because the OK handler calls it without a null check.
     */
    private TimePickerCallback mCallback;
    private int year;
    private int month;
    /**
     * The month is zero-based as in Calendar, and both builders add 1 when printing it.
     */
    private int day;

    public void setCallback(TimePickerCallback callback) {
        this.mCallback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final DatePicker datePicker = datePickerDialog.getDatePicker();
                // Copies the picker's values into the fields through onDateSet before the strings
                // are built, so the range follows the displayed date.
                onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                final StringBuilder timeFrom = createFromTimeString();
                final StringBuilder timeTo = addWeek();
                mCallback.onTimePicked(timeFrom.toString(), timeTo.toString());
            }
        });

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.day = dayOfMonth;
    }

    private StringBuilder createFromTimeString() {
        StringBuilder stringBuilder = new StringBuilder("yyyy-mm-ddTHH:mm:ss".length());
        // The pattern "00" pads to at least two digits: month index 0 prints "01" and day 5 prints
        // "05"; the year is printed unpadded.
        DecimalFormat df = new DecimalFormat(ZERO);
        stringBuilder.append(year).append(MINUS).append(df.format(month + 1)).append(MINUS).append(df.format(day));
        // The time part is always midnight, written as three "00" fields.
        stringBuilder.append('T').append(ZERO).append(COLON).append(ZERO).append(COLON).append(ZERO);
        return stringBuilder;
    }

    private StringBuilder createToTimeString(int day, int month, int year) {
        StringBuilder stringBuilder = new StringBuilder("yyyy-mm-ddTHH:mm:ss".length());
        DecimalFormat df = new DecimalFormat(ZERO);
        stringBuilder.append(year).append(MINUS).append(df.format(month + 1)).append(MINUS).append(df.format(day));
        stringBuilder.append('T').append(ZERO).append(COLON).append(ZERO).append(COLON).append(ZERO);
        return stringBuilder;
    }

    private StringBuilder addWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // WEEK * 2 adds 14 days, and Calendar carries any overflow into the month and year: day 25
        // of a 31-day month becomes day 8 of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, WEEK * 2);
        return createToTimeString(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }
}
