/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.visualization.cartesianChart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.AreaSeries;

import java.util.ArrayList;
import java.util.List;

public class RadCartesianChartView extends View {
    private final List<AreaSeries> series = new ArrayList<>();
    private final List<Object> behaviors = new ArrayList<>();
    private LinearAxis verticalAxis;
    private DateTimeContinuousAxis horizontalAxis;
    private CartesianChartGrid grid;

    public RadCartesianChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The axis is only stored here and never drawn, whereas the library's chart view lays out and
     * renders the axes it is given.
     */
    public void setVerticalAxis(LinearAxis axis) {
        verticalAxis = axis;
    }

    public void setHorizontalAxis(DateTimeContinuousAxis axis) {
        horizontalAxis = axis;
    }

    public List<AreaSeries> getSeries() {
        return series;
    }

    public void setGrid(CartesianChartGrid grid) {
        this.grid = grid;
    }

    public List<Object> getBehaviors() {
        return behaviors;
    }
}
