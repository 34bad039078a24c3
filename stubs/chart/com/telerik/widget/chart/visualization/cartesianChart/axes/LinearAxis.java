/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.android.common.Function;

public class LinearAxis {
    private float labelMargin;
    private Function<Object, String> labelToString;

    public void setLabelMargin(float margin) {
        labelMargin = margin;
    }

    public void setLabelValueToStringConverter(Function<Object, String> converter) {
        labelToString = converter;
    }
}
