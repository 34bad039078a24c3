/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.engine.axes;

public class AxisTickModel {
    private final double value;

    public AxisTickModel(double value) {
        this.value = value;
    }

    public double value() {
        return value;
    }
}
