/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

import com.telerik.widget.chart.engine.databinding.GenericDataPointBinding;

public class AreaSeries {
    private GenericDataPointBinding<?, ?> categoryBinding;
    private GenericDataPointBinding<?, ?> valueBinding;
    private Iterable<?> data;
    private int strokeColor;
    private int fillColor;

    public void setCategoryBinding(GenericDataPointBinding<?, ?> binding) {
        categoryBinding = binding;
    }

    public void setValueBinding(GenericDataPointBinding<?, ?> binding) {
        valueBinding = binding;
    }

    /** Keeps the very collection it is given, so points added to it later are the series' points. */
    public void setData(Iterable<?> data) {
        this.data = data;
    }

    public Iterable<?> getData() {
        return data;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }
}
