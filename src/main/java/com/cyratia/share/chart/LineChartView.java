/*
 * Each series keeps its points in growable parallel float arrays. addPoint, clear and onDraw
 * synchronize on the view, so a draw sees consistent arrays while points arrive from another
 * thread. Each draw takes the x range from the first and last point of every visible series and
 * narrows it by the zoom level; the y range comes from the active series alone. It then draws the
 * grid, each series' path with optional fill and the x labels. Last, it pushes the y labels to the
 * attached ChartViewVerticalLabels.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Line chart of series over a common x axis (e.g. distance). The y axis runs from the lowest value
 * to the highest (at least to the max value), with grid lines every y step and labelCount labels in
 * the vertical labels view. The factors convert x and y for the labels (e.g. km to miles). Zoom
 * shows the last 1/2^n of the x range.
 */
public class LineChartView extends View {

    /**
     * Only the first count entries of xs and ys are valid, and points must come in rising x, since
     * the x range reads only the first and last point.
     */
    static final class Series {
        final String name;
        final int color, fillColor;
        final float width;
        boolean visible = true;
        float[] xs = new float[64], ys = new float[64];
        int count;

        Series(String name, int color, int fillColor, float width) {
            this.name = name;
            this.color = color;
            this.fillColor = fillColor;
            this.width = width;
        }
    }

    final ArrayList<Series> series = new ArrayList<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ChartViewVerticalLabels verticalLabels;
    /**
     * zoomLevel runs from 0 to 6; each level halves the visible x span.
     */
    int activeSeries, gridColor = 0xff888888, xGridLines = 10, yGridStep = 10, labelCount = 11, zoomLevel;
    float margin = 0.1F;
    /**
     * maxValue is a floor for the top of the y axis; xFactor and yFactor change only the label
     * text, never the plotted positions.
     */
    double maxValue, xFactor = 1, yFactor = 1;
    boolean zoomEnabled;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void addSeries(String name, int color, int fillColor, float lineWidth) {
        series.add(new Series(name, color, fillColor, lineWidth));
    }

    public final void setSeriesVisible(int index, boolean visible) {
        series.get(index).visible = visible;
        postInvalidate();
    }

    /** The series whose values set the y range. */
    public final void setActiveSeries(int index) {
        activeSeries = index;
        postInvalidate();
    }

    /** Adds a point to a series; x grows from point to point. */
    public final synchronized void addPoint(int index, double x, double y) {
        Series s = series.get(index);
        // Full arrays double, 64 to 128 to 256, together so they stay parallel.
        if (s.count == s.xs.length) {
            s.xs = Arrays.copyOf(s.xs, 2 * s.count);
            s.ys = Arrays.copyOf(s.ys, 2 * s.count);
        }
        s.xs[s.count] = (float) x;
        s.ys[s.count++] = (float) y;
        postInvalidate();
    }

    /** Empties every series. */
    public final synchronized void clear() {
        // Only the counts reset; capacity is kept and later points overwrite the old values.
        for (Series s : series) s.count = 0;
        postInvalidate();
    }

    public final void setVerticalLabels(ChartViewVerticalLabels labels) {
        verticalLabels = labels;
    }

    /** The share of the height left free above and below the values. */
    public final void setMargin(float margin) {
        this.margin = margin;
    }

    public final void setGridColor(int color) {
        gridColor = color;
    }

    /** xLines vertical grid lines, and a horizontal one every yStep. */
    public final void setGridLines(int xLines, int yStep) {
        xGridLines = xLines;
        yGridStep = yStep;
    }

    public final void setLabelCount(int count) {
        labelCount = count;
    }

    /** The y axis reaches at least this value. */
    public final void setMaxValue(double value) {
        maxValue = value;
    }

    public final void setXFactor(double factor) {
        xFactor = factor;
    }

    public final void setYFactor(double factor) {
        yFactor = factor;
    }

    public final void enableZoom() {
        zoomEnabled = true;
    }

    public final void zoomIn() {
        // Zooming in stops at level 6, the last 1/64 of the x range, and needs enableZoom; zooming
        // out works without it.
        if (zoomEnabled && zoomLevel < 6) zoomLevel++;
        invalidate();
    }

    public final void zoomOut() {
        if (zoomLevel > 0) zoomLevel--;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), top = h * margin, span = h * (1 - 2 * margin);
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0, yMax = (float) maxValue;
        for (Series s : series) {
            if (!s.visible || s.count == 0) continue;
            xMin = Math.min(xMin, s.xs[0]);
            xMax = Math.max(xMax, s.xs[s.count - 1]);
        }
        // No visible points leave xMin above xMax, so 0 to 1 keeps the scales finite.
        if (xMin > xMax) {
            xMin = 0;
            xMax = 1;
        }
        // Keeps the right end, e.g. x from 0 to 40 at level 2 gives xMin = 40 - 40/4 = 30.
        xMin = Math.max(xMin, xMax - (xMax - xMin) / (1 << zoomLevel));
        // The y range uses every point of the active series, even those zoomed out of view or
        // hidden.
        if (activeSeries < series.size() && series.get(activeSeries).count > 0) {
            Series s = series.get(activeSeries);
            yMin = Float.MAX_VALUE;
            for (int i = 0; i < s.count; i++) {
                yMin = Math.min(yMin, s.ys[i]);
                yMax = Math.max(yMax, s.ys[i]);
            }
            // Rounded down to a grid step, e.g. 37 with step 10 gives 30; yMax is not rounded.
            yMin = (float) (Math.floor(yMin / yGridStep) * yGridStep);
        }
        // A flat range would make yScale divide by zero, so the axis gets one grid step of height.
        if (yMax <= yMin) yMax = yMin + yGridStep;
        // The 1e-6 floor keeps a single x value from dividing by zero.
        float xScale = w / Math.max(xMax - xMin, 1e-6F), yScale = span / (yMax - yMin);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(gridColor);
        for (int i = 0; i <= xGridLines; i++) canvas.drawLine(w * i / xGridLines, top, w * i / xGridLines, top + span, paint);
        double step = yGridStep;
        while ((yMax - yMin) / step > 50) step *= 2;
        for (double y = Math.ceil(yMin / step) * step; y <= yMax; y += step) {
            float py = top + span - (float) (y - yMin) * yScale;
            canvas.drawLine(0, py, w, py, paint);
        }

        for (Series s : series) {
            if (!s.visible || s.count == 0) continue;
            Path path = new Path();
            boolean started = false;
            float firstX = 0, lastX = 0;
            for (int i = 0; i < s.count; i++) {
                // Points left of the zoomed range are skipped; the path starts at the first point
                // inside it.
                if (s.xs[i] < xMin) continue;
                lastX = (s.xs[i] - xMin) * xScale;
                float py = top + span - (s.ys[i] - yMin) * yScale;
                if (started) path.lineTo(lastX, py);
                else {
                    path.moveTo(lastX, py);
                    firstX = lastX;
                    started = true;
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, s.width));
            paint.setColor(s.color);
            canvas.drawPath(path, paint);
            // The stroked path is reused and closed down to the baseline at top + span between the
            // first and last drawn x.
            if (s.fillColor != 0 && started) {
                path.lineTo(lastX, top + span);
                path.lineTo(firstX, top + span);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(s.fillColor);
                canvas.drawPath(path, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffcccccc);
        paint.setTextSize(top * 0.6F);
        // No label at the last grid line, so the right edge stays free.
        for (int i = 0; i < xGridLines; i++) {
            double x = (xMin + (xMax - xMin) * i / xGridLines) * xFactor;
            canvas.drawText(String.format(Locale.US, "%.1f", x), w * i / xGridLines + 2, h - top * 0.3F, paint);
        }

        // The spacing divides by labelCount - 1, so at least two labels are needed.
        if (verticalLabels != null && labelCount > 1) {
            String[] labels = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                // Top first, e.g. 0 to 100 with 11 labels gives 100, 90, down to 0.
                double y = yMax - (yMax - yMin) * i / (labelCount - 1);
                labels[i] = String.format(Locale.US, "%.0f", y * yFactor);
            }
            // Sent on every draw so the label view follows each change of the y range.
            verticalLabels.setLabels(labels, margin);
        }
    }
}
