/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.engine.axes.common;

public enum AxisLabelFitMode {
    ROTATE
}
