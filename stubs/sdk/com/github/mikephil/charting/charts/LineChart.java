// Stand-in for the chart library (not served by any registry here): a View that keeps the LineData
// it is given and draws each data set as a line, x from 0 to the largest x, y within the left axis.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        setClickable(enabled);
    }

    /**
     * Dragging and scaling switches are ignored here; in the library they turn those touch
     * gestures on or off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    /** The stand-in neither zooms nor drags, so the whole series is always in view. */
    public void fitScreen() {
    }

    /**
     * Only stores the data, while the library's setData also recomputes the chart's value ranges
     * from it.
     */
    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setStrokeWidth(2f);
        paint.setColor(0xFF9E9E9E);
        canvas.drawLine(0, h - 1, w, h - 1, paint);
        canvas.drawLine(0, 0, 0, h, paint);
        if (data == null) return;
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            // x spans 0 to the largest x, at least 1, whereas the library's x axis by default
            // spans the smallest to the largest x.
            float maxX = 1f;
            for (int i = 0; i < set.getEntryCount(); i++) maxX = Math.max(maxX, set.getEntryForIndex(i).getX());
            float px = 0, py = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = e.getX() / maxX * w;
                float y = h - (e.getY() - axisLeft.getAxisMinimum()) / range * h;
                paint.setColor(set.getColor());
                paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
                if (i > 0) canvas.drawLine(px, py, x, y, paint);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, set.getCircleRadius(), paint);
                }
                px = x;
                py = y;
            }
        }
    }
}
