// Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), whose 3.x API no registry
// serves: a chart that joins each series' points with lines.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, float[] xs, float[] ys, Paint paint) {
        for (int i = 1; i < xs.length; i++) {
            canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
        }
    }
}
