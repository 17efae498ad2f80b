// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by JitPack, not Maven
// Central). Only the members the app calls, under the library's own names.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/**
 * A pie (or ring, with a hole) of the slices of its data, each slice as large as its share of the
 * total, with an optional text in the centre.
 */
public class PieChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private PieData data;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private int holeColor = Color.WHITE;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    private float centerTextSizeDp = 12f;
    private String noDataText = "No chart data available.";

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * This stub stores the flag but onDraw never reads it and draws no slice values; the library
     * uses it to show each slice's value as a percentage of the total.
     */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    /** Size of the centre text, in dp. */
    public void setCenterTextSize(float size) {
        centerTextSizeDp = size;
    }

    /** Text drawn while there is no data; null draws nothing. */
    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Unlike the library's chart, this stub draws only the slices, the hole and the centre text:
     * no slice values, legend, description, highlight on touch or animation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (data == null) {
            if (noDataText != null && !noDataText.isEmpty()) {
                drawText(canvas, noDataText, Color.GRAY, 12f * density, cx, cy);
            }
            return;
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        PieDataSet dataSet = data.getDataSet();
        float total = 0f;
        for (int i = 0; i < dataSet.getEntries().size(); i++) {
            total += dataSet.getEntries().get(i).getValue();
        }
        paint.setStyle(Paint.Style.FILL);
        float start = -90f;
        for (int i = 0; i < dataSet.getEntries().size() && total > 0f; i++) {
            float sweep = 360f * dataSet.getEntries().get(i).getValue() / total;
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, paint);
        }
        if (drawCenterText && centerText.length() > 0) {
            drawText(canvas, centerText.toString(), centerTextColor, centerTextSizeDp * density, cx, cy);
        }
    }

    private void drawText(Canvas canvas, String text, int color, float size, float cx, float cy) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
