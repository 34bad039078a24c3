/* Stand-in for the com.telerik chart library, which no registry here serves: only the members NetView calls, no drawing. */
package com.telerik.widget.chart.visualization.cartesianChart;

public class CartesianChartGrid {
    private int majorYLinesRenderMode;
    private int majorXLinesRenderMode;
    private int majorLinesVisibility;
    private boolean canApplyPalette;

    public void setMajorYLinesRenderMode(int mode) {
        majorYLinesRenderMode = mode;
    }

    public void setMajorXLinesRenderMode(int mode) {
        majorXLinesRenderMode = mode;
    }

    public void setMajorLinesVisibility(int visibility) {
        majorLinesVisibility = visibility;
    }

    public void setCanApplyPalette(boolean canApply) {
        canApplyPalette = canApply;
    }
}
