/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.visualization.behaviors;

public class ChartPanAndZoomBehavior {
    private int panMode;
    private int zoomMode;

    public void setPanMode(int panMode) {
        this.panMode = panMode;
    }

    public void setZoomMode(int zoomMode) {
        this.zoomMode = zoomMode;
    }
}
