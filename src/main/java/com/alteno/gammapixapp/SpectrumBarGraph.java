/*
 * Draws a horizontal dose-rate scale on a logarithmic axis: a green-to-red gradient bar, tick
 * labels at powers of ten from 0.0001 to 1000 (the first labelled "0"), and a marker for the
 * reading. Callers pass the range and mode through setRadiation and the unit through
 * setRadiationUnit, and may pass a scroll view to centre once. Each onDraw renders into an
 * off-screen bitmap and copies it to the canvas. A value x sits at width*(ln x - ln 0.0001)/(ln
 * 1000 - ln 0.0001) along the bar. The view's width comes from the screen size, not from the
 * parent's measure spec.
 */
package com.alteno.gammapixapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.core.content.ContextCompat;

import com.alteno.AppConfig;
import com.alteno.gammapix.DoseRateUnit;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.ResultPresented;

import java.text.DecimalFormat;

public class SpectrumBarGraph extends View {

    /**
     * Seven decades separate the first and last tick, so each decade takes one seventh of the bar.
     */
    private static final float[] tickValues = {.0001f, .001f, .01f, .1f, 1, 10, 100, 1000};
    /**
     * The bar is inset this many pixels from each side so the edge labels have room.
     */
    private static final int HORIZONTAL_PADDING = 90;
    private static final int MINIMUM_WIDTH = 900;
    private static final int PREFERED_HEIGHT = 100;
    private static final int GREEN = 0xFF008000;
    private static final int LIME = 0xFFADFF2F;
    private static final int ORANGE = 0xFFFFA500;

    private final Rect mColorBarRect = new Rect();
    private Paint mTextPaint;
    private Paint mPaint;
    private Paint mColorBarShaderPaint;
    private Paint mTickMarkPaint;
    private float mRadiationMin = 0.01f;
    private float mRadiationMax = .1f;
    /**
     * A mode of -1 is treated as "no mode" by onDraw and drawResultRectangle.
     */
    private float mRadiationMode = 0.0015f;
    private float mLogRadiationMin;
    private float mLogRadiationMax;
    private float mLogRadiationMode;
    /**
     * These hold natural logs of the first and last tick, about -9.21 and 6.91, which span about
     * 16.12.
     */
    private float mScaleMinimum;
    private float mScaleMaximum;
    private RadiationUnit mRadiationUnit;
    private Bitmap mTriangleBitmap;
    private HorizontalScrollView mHorizontalScrollView;
    private ResultPresented mResultPresented;

    public SpectrumBarGraph(Context context) {
        super(context);
        initialize();
    }

    public SpectrumBarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SpectrumBarGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mTriangleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.scale_pointer);
        mTextPaint = new Paint();
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setColor(Color.WHITE);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mPaint = new Paint();
        mPaint.setColor(Color.rgb(0, 0, 0));
        mPaint.setStrokeWidth(10);
        mColorBarShaderPaint = new Paint();
        mTickMarkPaint = new Paint();
        mTickMarkPaint.setStrokeWidth(1);
        mScaleMinimum = (float) Math.log(tickValues[0]);
        mScaleMaximum = (float) Math.log(tickValues[tickValues.length - 1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode())
            return;

        // The minimum and maximum are clamped to the scale ends in log space. The mode is clamped
        // only from below here; its pixel position is clamped later.
        mLogRadiationMin = (float) Math.max(mScaleMinimum, Math.log(mRadiationMin));
        mLogRadiationMax = (float) Math.min(mScaleMaximum, Math.log(mRadiationMax));

        if (mRadiationMode != -1) {
            mLogRadiationMode = Math.max(mScaleMinimum, (float) Math.log(mRadiationMode));
        } else {
            // With no mode, the marker falls back to the range minimum.
            mLogRadiationMode = mLogRadiationMin;
        }

        int height = getHeight();
        int width = getWidth();

        // The bar is a sixth of the view's height and centred vertically. For example, height 100
        // gives a bar height of 16, top 42 and bottom 58.
        int colorBarHeight = height / 6;
        mColorBarRect.top = height / 2 - colorBarHeight / 2;
        mColorBarRect.bottom = height / 2 + colorBarHeight / 2;
        mColorBarRect.left = HORIZONTAL_PADDING;
        mColorBarRect.right = width - HORIZONTAL_PADDING;

        System.gc();

        // A new bitmap is built on every draw and recycled once it has been copied onto the real
        // canvas.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);

        drawColorBar(canvasTemp, mColorBarRect);
        drawScale(canvasTemp, mPaint, mColorBarRect);
        int centerPos = drawResultRectangle(canvasTemp, mPaint, mColorBarRect);

        // The scroll request is used once: it is cleared after the first scroll so later redraws
        // leave the user's scroll position alone. Subtracting half the scroll view's width puts
        // the marker in its middle.
        if (mHorizontalScrollView != null) {
            int scrollTo = centerPos - mHorizontalScrollView.getWidth() / 2;
            mHorizontalScrollView.scrollTo(scrollTo, 0);
            mHorizontalScrollView = null;
        }
        canvas.drawBitmap(bitmap, 0, 0, null);

        // cleanup
        bitmap.recycle();
    }

    private void drawColorBar(Canvas canvas, Rect bounds) {

        // Eight colours give seven equal sections, one per decade between ticks. Each section gets
        // its own gradient that spans only that section, and some colour pairs get extra stops.
        int[] colors = {GREEN, GREEN, LIME, Color.YELLOW, Color.RED, Color.RED, Color.RED, Color.RED};

        RectF section = new RectF(bounds);
        // For example, a bar 720 px wide gives sections of about 102.9 px.
        float width = section.width() / (colors.length - 1);
        section.right = section.left + width;

        // The section rectangle slides right by one width per step, so any temporary edge change
        // must be undone before the loop moves on.
        for (int i = 0; i < colors.length - 1; i++, section.left += width, section.right += width) {
            int firstColor = colors[i];
            int secondColor = colors[i + 1];
            if (firstColor == GREEN && secondColor == LIME) {
                int[] shaderColors = {GREEN, GREEN, LIME};
                mColorBarShaderPaint.setShader(new LinearGradient(section.left, 0, section.right, 0, shaderColors,
                        null, Shader.TileMode.MIRROR));
            } else if (firstColor == LIME && secondColor == Color.YELLOW) {
                int[] shaderColors = {LIME, Color.YELLOW, Color.YELLOW};
                mColorBarShaderPaint.setShader(new LinearGradient(section.left, 0, section.right, 0, shaderColors,
                        null, Shader.TileMode.MIRROR));
            } else if (firstColor == Color.YELLOW && secondColor == Color.RED) {
                int[] shaderColors = {Color.YELLOW, Color.YELLOW, ORANGE, ORANGE, Color.RED};
                mColorBarShaderPaint.setShader(new LinearGradient(section.left, 0, section.right, 0, shaderColors,
                        null, Shader.TileMode.MIRROR));
            } else {
                mColorBarShaderPaint.setShader(
                        new LinearGradient(section.left, 0, section.right, 0, firstColor, secondColor,
                                Shader.TileMode.MIRROR));
            }
            // the end sections get a slightly wider outer edge
            if (i == 0) {
                // The first section is drawn 2 px wider on its left. Its right half is then
                // redrawn as a plain rectangle, and left is restored so the next section stays
                // aligned.
                section.left -= 2;
                canvas.drawRoundRect(section, 0, 0, mColorBarShaderPaint);

                section.left += 2;
                section.left += width / 2;
                canvas.drawRect(section, mColorBarShaderPaint);
                section.left -= width / 2;
            } else if (i == colors.length - 2) {
                // The last section gets the mirror treatment: 2 px wider on its right, with right
                // restored afterwards.
                section.right += 2;
                canvas.drawRoundRect(section, 0, 0, mColorBarShaderPaint);

                section.right -= 2;
                section.right -= width / 2;
                canvas.drawRect(section, mColorBarShaderPaint);
                section.right += width / 2;
            } else {
                canvas.drawRect(section, mColorBarShaderPaint);
            }
        }
    }

    private void drawScale(Canvas canvas, Paint paint, Rect bounds) {

        // ascent is negative, so this pushes label baselines below the bar by five quarters of the
        // text's ascent.
        int spacingOffset = -(int) mTextPaint.ascent() * 5 / 4;

        for (int i = 0; i < tickValues.length; i++) {

            float tickValue = tickValues[i];
            float logTickValue = (float) Math.log(tickValue);
            // For example, tick 1 has ln 1 = 0, which gives 9.21/16.12 ≈ 4/7 of the width. On a
            // 720 px bar that is 411 px.
            int xPos = (int) (bounds.width() * (logTickValue - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
            float rad = tickValue;
            if (i == 0) {
                // The first tick is labelled "0" rather than its value.
                rad = 0;
            }

            mTextPaint.setTextAlign(Align.CENTER);
            String divText = rad > 0 ? Utilities.doseRateText(getContext(), rad, mRadiationUnit) : "0";
            canvas.drawText(divText, bounds.left + xPos, bounds.bottom + spacingOffset, mTextPaint);

            // Converted to an absolute x only after the label, which added bounds.left itself.
            xPos += bounds.left;

            // The black line is offset 1 px and shorter than the white one, so it acts as a
            // shadow.
            mTickMarkPaint.setColor(Color.BLACK);
            canvas.drawLine(xPos + 1, bounds.bottom, xPos + 1, bounds.bottom - 8, mTickMarkPaint);
            mTickMarkPaint.setColor(Color.WHITE);
            canvas.drawLine(xPos, bounds.bottom, xPos, bounds.bottom - 10f, mTickMarkPaint);
        }
    }

    private int drawResultRectangle(Canvas canvas, Paint paint, Rect bounds) {

        // These pixel offsets are relative to the bar and not yet clamped; the box branch clamps
        // them.
        int xPos = (int) (bounds.width() * (mLogRadiationMin - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
        int xPos1 = (int) (bounds.width() * (mLogRadiationMax - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
        int modePos;
        if (mRadiationMode != -1) {
            modePos = (int) (bounds.width() * (mLogRadiationMode - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
            // Clamped to 0..width and then shifted by bounds.left, so the marker never leaves the
            // bar.
            modePos = Math.min(bounds.width(), Math.max(modePos, 0)) + bounds.left;
        } else {
            modePos = Math.min(bounds.width(), Math.max(xPos, 0)) + bounds.left;
        }
        // Shows a single mode line when the error box is disabled and the result is not UNCLEAR.
        // Otherwise it draws a min-to-max box, light blue when UNCLEAR.
        if (!AppConfig.get().SHOW_ERROR_BOX && (mResultPresented) != ResultPresented.UNCLEAR) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.gammapix_shadow));
            paint.setStrokeWidth(8);
            canvas.drawLine(modePos, bounds.top, modePos, bounds.bottom, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(6);
            canvas.drawLine(modePos, bounds.top, modePos, bounds.bottom, paint);
        } else {
            xPos = Math.min(bounds.width(), Math.max(xPos, 0)) + bounds.left;
            xPos1 = Math.min(bounds.width(), Math.max(xPos1, 0)) + bounds.left;

            if ((mResultPresented) != ResultPresented.UNCLEAR) {
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.gammapix_light_blue));
            }
            // The STROKE style stays set on the shared paint for later draws.
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(8);
            // The box is inset 4 px from the bar's top and bottom.
            Rect rect = new Rect(xPos, bounds.top + 4, xPos1, bounds.bottom - 4);
            canvas.drawRect(rect, paint);
        }

        if ((mResultPresented) != ResultPresented.UNCLEAR) {
            // The pointer is centred on the mode, with its bottom edge resting on the bar's top.
            xPos = modePos - mTriangleBitmap.getWidth() / 2;
            int yPos = bounds.top - mTriangleBitmap.getHeight();
            canvas.drawBitmap(mTriangleBitmap, xPos, yPos, paint);
            if (mRadiationMode != -1) {
                // The error shown is a quarter of the range. For example, min 0.08 and max 0.12
                // give 0.01.
                float error = (mRadiationMax - mRadiationMin) / 4;
                if (AppConfig.get().SHOW_ERROR_TEXT) {
                    // The text sits above the pointer, raised by the paint's (negative) ascent.
                    drawResultText(canvas, mRadiationMode, error, modePos, yPos + (int) paint.ascent(), Align.CENTER);
                } else {
                    mTextPaint.setTextAlign(Align.CENTER);
                    canvas.drawText(Utilities.doseRateText(getContext(), mRadiationMode, mRadiationUnit),
                            modePos, yPos + (int) paint.ascent(),
                            mTextPaint);
                }
            }
        }
        // onDraw uses this absolute x to centre the scroll view.
        return modePos;
    }

    /**
     * Picks a display unit by magnitude and treats mean and error as millisieverts. For rads it
     * shows rads at 1000 millirads or more, and millirads otherwise. For every other unit,
     * including null, it shows Sv at 1000 or more, mSv at 0.2 or more, µSv above 0, and mSv for
     * zero or negative values. "#.###" keeps at most three decimals and drops trailing zeros.
     */
    private void drawResultText(Canvas canvas, float mean, float error, int x, int y, Align align) {

        mTextPaint.setTextAlign(align);

        DecimalFormat df = new DecimalFormat("#.###");
        if (mRadiationUnit == RadiationUnit.RADS) {
            if (DoseRateUnit.MILLISIEVERTS.toMilliRads(mean) >= 1000) {
                String text = df.format(DoseRateUnit.MILLISIEVERTS.toRads(mean)) + " +/- "
                        + df.format(DoseRateUnit.MILLISIEVERTS.toRads(error));
                text += " " + DoseRateUnit.RADS.toString(getContext());
                canvas.drawText(text, x, y, mTextPaint);
            } else {
                String text = df.format(DoseRateUnit.MILLISIEVERTS.toMilliRads(mean)) + " +/- "
                        + df.format(DoseRateUnit.MILLISIEVERTS.toMilliRads(error));
                text += " " + DoseRateUnit.MILLIRADS.toString(getContext());
                canvas.drawText(text, x, y, mTextPaint);
            }
        } else {
            if (mean >= 1000) {
                String text = df.format(DoseRateUnit.MILLISIEVERTS.toSieverts(mean)) + " +/- "
                        + df.format(DoseRateUnit.MILLISIEVERTS.toSieverts(error));
                text += " " + DoseRateUnit.SIEVERTS.toString(getContext());
                canvas.drawText(text, x, y, mTextPaint);
            } else if (mean >= 0.2) {
                String text = df.format(mean) + " +/- " + df.format(error);
                text += " " + DoseRateUnit.MILLISIEVERTS.toString(getContext());
                canvas.drawText(text, x, y, mTextPaint);
            } else if (mean > 0) {
                // For example, mean 0.15 and error 0.01 appear as 150 +/- 10 µSv.
                String text = df.format(DoseRateUnit.MILLISIEVERTS.toMicroSieverts(mean)) + " +/- "
                        + df.format(DoseRateUnit.MILLISIEVERTS.toMicroSieverts(error));
                text += " " + DoseRateUnit.MICROSIEVERTS.toString(getContext());
                canvas.drawText(text, x, y, mTextPaint);
            } else {
                String text = df.format(mean) + " +/- " + df.format(error);
                text += " " + DoseRateUnit.MILLISIEVERTS.toString(getContext());
                canvas.drawText(text, x, y, mTextPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * The measure spec is ignored. Width is the larger screen dimension minus twice the padding,
     * at least 900, so it is the same in either orientation. For example, 1920x1080 gives 1740.
     */
    private int measureWidth(int measureSpec) {
        int result;
        int sz = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        result = sz - 180;

        if (result < MINIMUM_WIDTH) {
            result = MINIMUM_WIDTH;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Uses the parent's size for EXACTLY and AT_MOST, and 100 px only when unconstrained.
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = PREFERED_HEIGHT;
        }
        return result;
    }

    @SuppressWarnings("unused")
    private double drawText(Canvas canvas, float values, int x, int y, Align align) {

        mTextPaint.setTextAlign(align);

        String denominator = Utilities.doseRateText(getContext(), values, mRadiationUnit);

        canvas.drawText(denominator, x, y, mTextPaint);

        return values;
    }

    @SuppressWarnings("unused")
    private void drawLine(Canvas canvas, Paint paint, Rect bounds, float values) {

        double logvalues = Math.log(values);

        // Values below the scale are clamped in log space, then the pixel position is clamped to
        // the bar.
        int xPos = (int) (bounds.width() * (Math.max(mScaleMinimum, logvalues) - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
        xPos = Math.min(bounds.width(), Math.max(xPos, 0)) + bounds.left;

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);

        canvas.drawLine(xPos, bounds.top, xPos, bounds.bottom, paint);
    }

    /**
     * No redraw is requested here; the new values appear on the next onDraw. Pass -1 as mode when
     * there is none.
     */
    public void setRadiation(float min, float mode, float max, ResultPresented displayResult) {
        mRadiationMin = min;
        mRadiationMode = mode;
        mRadiationMax = max;
        this.mResultPresented = displayResult;
    }

    /**
     * Stores the scroll view for a single centring on the next onDraw.
     */
    public void centerHorizontalScrollOnReading(HorizontalScrollView scrollView) {
        mHorizontalScrollView = scrollView;
    }

    public void setRadiationUnit(RadiationUnit radiationUnit) {
        mRadiationUnit = radiationUnit;
    }
}
