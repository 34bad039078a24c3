/*
 * Receives the start and end strings of a picked date range.
 */
package com.cytelin.netview;

interface TimePickerCallback {
    void onTimePicked(String from, String to);
}
