/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;

import java.text.DateFormat;

public class DateTimeContinuousAxis {
    private AxisLabelFitMode labelFitMode;
    private int maximumTicks;
    private DateFormat dateTimeFormat;

    public void setLabelFitMode(AxisLabelFitMode mode) {
        labelFitMode = mode;
    }

    public void setMaximumTicks(int ticks) {
        maximumTicks = ticks;
    }

    public void setDateTimeFormat(DateFormat format) {
        dateTimeFormat = format;
    }
}
