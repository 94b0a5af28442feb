// Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), whose 3.x API no registry
// serves: the colours of a chart's labels and grid.
package com.jjoe64.graphview;

public class GraphViewStyle {
    private final int verticalLabelsColor;
    private final int horizontalLabelsColor;
    private final int gridColor;

    public GraphViewStyle(int verticalLabelsColor, int horizontalLabelsColor, int gridColor) {
        this.verticalLabelsColor = verticalLabelsColor;
        this.horizontalLabelsColor = horizontalLabelsColor;
        this.gridColor = gridColor;
    }

    public int getVerticalLabelsColor() {
        return verticalLabelsColor;
    }

    public int getHorizontalLabelsColor() {
        return horizontalLabelsColor;
    }

    public int getGridColor() {
        return gridColor;
    }
}
