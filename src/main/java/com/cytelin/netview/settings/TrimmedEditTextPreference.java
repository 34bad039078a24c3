/*
 * An EditTextPreference that strips leading and trailing whitespace from its text both when
 * storing it and when returning it. Because getText trims too, text that was stored untrimmed also
 * comes back trimmed.
 */
package com.cytelin.netview.settings;

import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;

public class TrimmedEditTextPreference extends EditTextPreference {
    /**
     * This four-argument constructor exists only on API 21 and above, matching the superclass
     * constructor it calls.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TrimmedEditTextPreference(Context context, AttributeSet attrs,
                                     int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimmedEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void setText(String text) {
        super.setText(text != null ? text.trim() : null);
    }

    @Override
    public String getText() {
        String text = super.getText();
        // Null passes through unchanged, and an all-space value becomes the empty string.
        return (text != null) ? text.trim() : null;
    }
}
