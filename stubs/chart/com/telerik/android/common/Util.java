/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.android.common;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public final class Util {
    private Util() {
    }

    public static <T> T getLayoutPart(View parent, int id, Class<T> type) {
        return type.cast(parent.findViewById(id));
    }

    public static float getDimen(int unit, float value) {
        return TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }
}
