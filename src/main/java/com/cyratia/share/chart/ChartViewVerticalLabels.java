package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The value labels beside a chart, spread evenly from top to bottom. */
public class ChartViewVerticalLabels extends View {

    String[] labels = new String[0];
    float margin;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartViewVerticalLabels(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffcccccc);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The labels, top first, and the chart's margin (a share of the height above and below). */
    public final void setLabels(String[] labels, float margin) {
        this.labels = labels;
        this.margin = margin;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = labels.length;
        float top = getHeight() * margin, span = getHeight() * (1 - 2 * margin);
        for (int i = 0; i < n; i++) {
            float y = top + (n > 1 ? span * i / (n - 1) : 0);
            canvas.drawText(labels[i], getWidth() - 2, y + paint.getTextSize() / 3, paint);
        }
    }
}
