// Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), whose 3.x API no registry
// serves: a small chart view that scales its series to their data and draws them with labels.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a title, three labels per axis with grid lines, and each series scaled into the area
 * beside and below the labels; drawSeries receives points already scaled to pixels, unlike the
 * real GraphView 3.x, whose drawSeries gets the raw values with the ranges and sizes needed to
 * scale them itself.
 */
public abstract class GraphView extends LinearLayout {

    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    private static final int LABEL_COUNT = 3;
    private final String mTitle;
    private final List<GraphViewSeries> mSeries = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GraphViewStyle mStyle = new GraphViewStyle(0xFF000000, 0xFF000000, 0xFF808080);
    private String[] mVerticalLabels;

    public GraphView(Context context, String title) {
        super(context);
        mTitle = title;
        setWillNotDraw(false);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void addSeries(GraphViewSeries series) {
        mSeries.add(series);
        invalidate();
    }

    public void setGraphViewStyle(GraphViewStyle style) {
        mStyle = style;
        invalidate();
    }

    /**
     * Fixed y-axis labels, highest first; null lets formatLabel make them from the data.
     */
    public void setVerticalLabels(String[] verticalLabels) {
        mVerticalLabels = verticalLabels;
        invalidate();
    }

    protected String formatLabel(double value, boolean isValueX) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * The x-axis labels, from the lowest x to the highest.
     */
    public String[] getHorizontalLabels() {
        double[] range = getRange();
        return makeLabels(range[0], range[1], true);
    }

    /**
     * The y-axis labels, from the highest y to the lowest.
     */
    public String[] getVerticalLabels() {
        if (mVerticalLabels != null) {
            return mVerticalLabels;
        }
        double[] range = getRange();
        return makeLabels(range[3], range[2], false);
    }

    private String[] makeLabels(double from, double to, boolean isValueX) {
        String[] labels = new String[LABEL_COUNT];
        for (int i = 0; i < LABEL_COUNT; i++) {
            labels[i] = formatLabel(from + (to - from) * i / (LABEL_COUNT - 1), isValueX);
        }
        return labels;
    }

    // minX, maxX, minY, maxY over every series.
    private double[] getRange() {
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (GraphViewSeries series : mSeries) {
            for (GraphViewData point : series.values) {
                range[0] = Math.min(range[0], point.valueX);
                range[1] = Math.max(range[1], point.valueX);
                range[2] = Math.min(range[2], point.valueY);
                range[3] = Math.max(range[3], point.valueY);
            }
        }
        if (range[0] > range[1]) {
            return new double[]{0, 1, 0, 1};
        }
        return range;
    }

    /**
     * Draws one series' points, already scaled to the plot area, in the paint's colour.
     */
    protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys, Paint paint);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = mPaint.getTextSize();
        float left = mPaint.measureText("00000");
        float top = textHeight;
        float width = getWidth() - left - textHeight;
        float height = getHeight() - top - 2 * textHeight;
        if (width <= 0 || height <= 0) {
            return;
        }

        mPaint.setStrokeWidth(1);
        mPaint.setColor(mStyle.getVerticalLabelsColor());
        canvas.drawText(mTitle, left, textHeight, mPaint);
        String[] verticalLabels = getVerticalLabels();
        for (int i = 0; i < verticalLabels.length; i++) {
            float y = top + height * i / Math.max(1, verticalLabels.length - 1);
            mPaint.setColor(mStyle.getGridColor());
            canvas.drawLine(left, y, left + width, y, mPaint);
            mPaint.setColor(mStyle.getVerticalLabelsColor());
            canvas.drawText(verticalLabels[i], 0, y, mPaint);
        }
        String[] horizontalLabels = getHorizontalLabels();
        mPaint.setColor(mStyle.getHorizontalLabelsColor());
        for (int i = 0; i < horizontalLabels.length; i++) {
            float x = left + width * i / (horizontalLabels.length - 1) - mPaint.measureText(horizontalLabels[i]) * i / (horizontalLabels.length - 1);
            canvas.drawText(horizontalLabels[i], x, top + height + textHeight * 1.5f, mPaint);
        }

        double[] range = getRange();
        double spanX = range[1] > range[0] ? range[1] - range[0] : 1;
        double spanY = range[3] > range[2] ? range[3] - range[2] : 1;
        for (GraphViewSeries series : mSeries) {
            float[] xs = new float[series.values.length];
            float[] ys = new float[series.values.length];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = (float) (left + (series.values[i].valueX - range[0]) / spanX * width);
                ys[i] = (float) (top + height - (series.values[i].valueY - range[2]) / spanY * height);
            }
            mPaint.setColor(series.style.color);
            mPaint.setStrokeWidth(series.style.thickness);
            drawSeries(canvas, xs, ys, mPaint);
        }
    }
}
