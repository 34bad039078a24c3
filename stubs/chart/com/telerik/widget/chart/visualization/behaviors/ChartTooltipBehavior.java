/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.visualization.behaviors;

import android.content.Context;

import com.telerik.android.common.Function;

public class ChartTooltipBehavior {
    private final ContentAdapter contentAdapter = new ContentAdapter();

    public ChartTooltipBehavior(Context context) {
    }

    public ContentAdapter contentAdapter() {
        return contentAdapter;
    }

    public static class ContentAdapter {
        private Function<Object, String> categoryToString;
        private Function<Object, String> valueToString;

        public void setCategoryToStringConverter(Function<Object, String> converter) {
            categoryToString = converter;
        }

        public void setValueToStringConverter(Function<Object, String> converter) {
            valueToString = converter;
        }
    }
}
