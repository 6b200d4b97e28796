/*
 * Keeps its own list of results, filled in one by one or replaced as a whole, and redraws whenever
 * the list changes. Each onDraw rescales every bar to the current largest mode, so earlier bars
 * shrink when a larger result arrives.
 */
package com.alteno.gammapixapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alteno.magnesium.Result;

import java.util.ArrayList;

/**
 * Bar plot of successive real-time results: one bar per result, its height the result's mode
 * scaled to the largest mode so far.
 */
public class RealTimeGraph extends View {

    private final ArrayList<Result> mResults = new ArrayList<>();
    private final Paint mBarPaint = new Paint();
    private final Paint mAxisPaint = new Paint();

    public RealTimeGraph(Context context) {
        super(context);
        initialize();
    }

    public RealTimeGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        mBarPaint.setColor(Color.rgb(0, 128, 0));
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(2);
    }

    /**
     * Null results are ignored and do not trigger a redraw.
     */
    public void addRealTimeResults(Result result) {
        if (result != null) {
            mResults.add(result);
            invalidate();
        }
    }

    /**
     * Copies the list, so results added later through addRealTimeResults are not added twice.
     */
    public void setRealTimeResults(ArrayList<Result> results) {
        mResults.clear();
        if (results != null) {
            mResults.addAll(results);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The baseline is drawn even when there are no results.
        canvas.drawLine(0, height - 1, width, height - 1, mAxisPaint);
        if (mResults.isEmpty()) {
            return;
        }

        // Starting at 0 keeps negative modes from becoming the maximum.
        double max = 0;
        for (Result result : mResults) {
            max = Math.max(max, result.getRadiationMode());
        }
        // The width is split evenly; with 10 results on a 500 px view, each bar slot is 50 px.
        float barWidth = (float) width / mResults.size();
        for (int i = 0; i < mResults.size(); i++) {
            // Negative modes draw as empty bars.
            double mode = Math.max(0, mResults.get(i).getRadiationMode());
            // For example, with height 102, max 4 and mode 2, the bar is 2 / 4 * 100 = 50 px tall.
            // When max is 0, all bars are 0 tall and there is no division by zero.
            float barHeight = max > 0 ? (float) (mode / max * (height - 2)) : 0;
            // A 1 px inset on each side leaves a 2 px gap between neighbouring bars.
            canvas.drawRect(i * barWidth + 1, height - 1 - barHeight, (i + 1) * barWidth - 1, height - 1, mBarPaint);
        }
    }
}
