package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Bar chart of the latest values, newest on the right, from 0 up to the max value. The labels
 * (top first) sit at the left; a horizontal chart draws a grid line at each label.
 */
public class BarChartView extends View {

    final ArrayList<String> labels = new ArrayList<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float[] values = new float[60];
    int count, color = 0xffcc0077, gridColor = 0xff888888;
    float margin = 0.1F;
    double maxValue = 1;
    boolean horizontal;

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bars' colour; name, fill colour and width are not used. */
    public final void addSeries(String name, int color, int fillColor, float width) {
        this.color = color;
    }

    public final void setMaxValue(double value) {
        maxValue = value;
    }

    public final void setHorizontal() {
        horizontal = true;
    }

    public final void setMargin(float margin) {
        this.margin = margin;
    }

    public final void setGridColor(int color) {
        gridColor = color;
    }

    public final void addLabel(String label) {
        labels.add(label);
    }

    /** Adds the newest value; the oldest drops out once the chart is full. */
    public final synchronized void addValue(double value) {
        if (count == values.length) System.arraycopy(values, 1, values, 0, --count);
        values[count++] = (float) value;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), top = h * margin, span = h * (1 - 2 * margin);
        float left = w * margin, right = w - w * margin / 2;
        int n = labels.size();
        paint.setTextSize(top * 0.8F + 1);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < n; i++) {
            float y = top + (n > 1 ? span * i / (n - 1) : 0);
            if (horizontal) {
                paint.setColor(gridColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(0xffcccccc);
            canvas.drawText(labels.get(i), left - 4, y + paint.getTextSize() / 3, paint);
        }
        paint.setColor(color);
        float slot = (right - left) / values.length;
        for (int i = 0; i < count; i++) {
            float x = right - (count - i) * slot;
            float v = (float) Math.min(Math.max(values[i] / maxValue, 0), 1);
            canvas.drawRect(x + slot * 0.1F, top + span * (1 - v), x + slot * 0.9F, top + span, paint);
        }
    }
}
