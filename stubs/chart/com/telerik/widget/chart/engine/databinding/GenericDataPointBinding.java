/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.engine.databinding;

import com.telerik.android.common.Function;

public class GenericDataPointBinding<T, V> {
    private final Function<T, V> selector;

    public GenericDataPointBinding(Function<T, V> selector) {
        this.selector = selector;
    }
}
