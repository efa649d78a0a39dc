/*
 * Draws a horizontal dose-rate scale on a natural-log axis that runs from the first to the last
 * tick value. A colored bar is split into one segment per decade, with tick labels below it and a
 * marker for the reading. The setters only store values. Each onDraw converts them to clamped
 * logs, then renders through drawColorBar, drawScale and drawResultRectangle onto an offscreen
 * bitmap and copies that bitmap to the view canvas. The x position that drawResultRectangle
 * returns is used once to center a registered HorizontalScrollView on the reading.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.alteno.magnesium.ResultPresented;

import java.text.DecimalFormat;

public class SpectrumBarGraph extends View {
    /**
     * Lower bound in pixels for the width that measureWidth returns.
     */
    private static final int MINIMUM_WIDTH = 900;
    /**
     * Height used only when the parent passes an UNSPECIFIED height spec.
     */
    private static final int PREFERED_HEIGHT = 100;

    private static final int ORANGE = 0xFFFFA500;
    private static final int GREEN = 0xFF008000;
    private static final int LIME = 0xFFADFF2F;

    /**
     * Pixels left empty on each side of the color bar, so the labels centered on the first and
     * last ticks are not cut off.
     */
    private static final int HORIZONTAL_PADDING = 90;

    /**
     * Ticks are whole decades, so on the log axis they are evenly spaced: eight ticks make seven
     * gaps. The first and last values set mScaleMinimum and mScaleMaximum, and drawScale labels
     * the first tick "0".
     */
    private static final float[] tickValues = new float[]{ 0.0001f, 0.001f, 0.01f, 0.1f, 1.0f, 10f, 100f, 1000f };


    /** Pointer drawn above the result on the scale. */
    private Bitmap mTriangleBitmap;
    private Paint mTextPaint;
    private Paint mPaint;
    private Paint mColorBarShaderPaint;
    private Paint mTickMarkPaint;

    private RadiationUnit mRadiationUnit;


    /**
     * These defaults apply until setRadiation is called. A mode of -1 means there is no single
     * reading, and the min value stands in for it.
     */
    private float mRadiationMin = .01f;
    private float mRadiationMax = .1f;
    private float mRadiationMode = .0015f;
    private ResultPresented mResultPresented;

    /**
     * Recomputed at the start of every onDraw and read by drawResultRectangle, so they must be set
     * before that call.
     */
    private float mLogRadiationMax;
    private float mLogRadiationMin;
    private float mLogRadiationMode;

    /**
     * Natural logs of the end ticks, about -9.21 and 6.91, giving a log span of about 16.12 that
     * maps onto the bar width.
     */
    private float mScaleMinimum;
    private float mScaleMaximum;

    /** Bounds of the color bar, vertically centered in the view */
    private final Rect mColorBarRect = new Rect();

    /**
     * One-shot target: onDraw scrolls it once and then clears it.
     */
    @Nullable
    private HorizontalScrollView mHorizontalScrollView;

    /** Center of result for scrolling in a larger layout */
    private int mCenterOfReading;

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

    /**
     * Runs from every constructor, so all paints and the scale bounds exist before the first
     * measure or draw.
     */
    private void initialize() {
        mTriangleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.scale_pointer);

        // Converts 12 sp to pixels, so labels follow the user's font-size setting.
        float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, this.getResources().getDisplayMetrics());
        mTextPaint = new Paint();
        mTextPaint.setTextSize(fontSize);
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
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // In the layout editor only the base View drawing happens.
        if (isInEditMode()) {
            return;
        }

        // The min is raised to the scale floor and the max is lowered to the scale ceiling. For
        // example, a min of 0.00001 gives ln ≈ -11.51, which is clamped to -9.21. A min of 0 gives
        // negative infinity, which also ends at the floor.
        mLogRadiationMin = (float) Math.max(mScaleMinimum, Math.log(mRadiationMin));
        mLogRadiationMax = (float) Math.min(mScaleMaximum, Math.log(mRadiationMax));
        if (mRadiationMode != -1) {
            // The mode is clamped only from below here; its upper bound is enforced in pixels in
            // drawResultRectangle.
            mLogRadiationMode = (float) Math.max(mScaleMinimum, Math.log(mRadiationMode));
        } else {
            mLogRadiationMode = mLogRadiationMin;
        }

        int height = getHeight();
        int width = getWidth();
        // The bar is one sixth of the view height, vertically centered. With a height of 100 that
        // gives barHeight 16, top 42 and bottom 58.
        int barHeight = height / 6;

        mColorBarRect.top = height / 2 - barHeight / 2;
        mColorBarRect.bottom = height / 2 + barHeight / 2;
        mColorBarRect.left = HORIZONTAL_PADDING;
        mColorBarRect.right = width - HORIZONTAL_PADDING;

        System.gc();
        // A full-size ARGB bitmap is allocated on every draw and recycled at the end, after it has
        // been copied to the real canvas.
        Bitmap offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);

        drawColorBar(offscreenCanvas, mColorBarRect);
        drawScale(offscreenCanvas, mPaint, mColorBarRect);
        // Depends on the mLog* values computed above in this same pass.
        mCenterOfReading = drawResultRectangle(offscreenCanvas, mPaint, mColorBarRect);
        // Scrolls so the reading sits mid-viewport. The field is then cleared, so later redraws do
        // not override the user's own scrolling.
        if(mHorizontalScrollView != null) {
            int center = mHorizontalScrollView.getWidth() / 2;
            mHorizontalScrollView.scrollTo(mCenterOfReading - center, 0);
            mHorizontalScrollView = null;
        }

        canvas.drawBitmap(offscreenBitmap, 0, 0, null);
        offscreenBitmap.recycle();
    }

    private void drawColorBar(@NonNull Canvas canvas, Rect colorBarRect) {
        // Eight stops give seven segments, one for each decade between adjacent ticks, so segment
        // borders line up with the tick marks.
        int[] colorStops = new int[]{ GREEN, GREEN, LIME, Color.YELLOW, Color.RED, Color.RED, Color.RED, Color.RED };

        int segmentCount = colorStops.length - 1;
        // Starts as the first segment's rectangle and is slid right by one segment width per
        // iteration.
        RectF colors = new RectF(colorBarRect);
        float segmentWidth = colors.width() / segmentCount;
        colors.right = colors.left + segmentWidth;
        float edgePadding = 2;
        for(int i = 0; i < segmentCount; i++) {
            int start = colorStops[i];
            int end = colorStops[i + 1];
            // The three transition segments get multi-stop gradients. The rest have identical
            // start and end colors (green-green or red-red), so the two-color gradient at the else
            // branch paints a flat color.
            if(start == GREEN && end == LIME) {
                //linear gradient going from green to light green then back to green again
                mColorBarShaderPaint.setShader(new LinearGradient(colors.left, 0, colors.right, 0, new int[]{ GREEN, GREEN, LIME }, null, Shader.TileMode.MIRROR));
            } else if(start == LIME && end == Color.YELLOW) {
                //linear gradient going from light green to yellow back to yellow again
                mColorBarShaderPaint.setShader(new LinearGradient(colors.left, 0, colors.right, 0, new int[]{ LIME, Color.YELLOW, Color.YELLOW }, null, Shader.TileMode.MIRROR));
            } else if(start == Color.YELLOW && end == Color.RED) {
                //moves the switch from orange to red much closer to the start of the red
                mColorBarShaderPaint.setShader(new LinearGradient(colors.left, 0, colors.right, 0, new int[]{ Color.YELLOW, Color.YELLOW, ORANGE, ORANGE, Color.RED }, null, Shader.TileMode.MIRROR));
            } else {
                mColorBarShaderPaint.setShader(new LinearGradient(colors.left, 0, colors.right, 0, start, end, Shader.TileMode.MIRROR));
            }

            // The first segment is drawn widened 2 px to the left, and its right half is then
            // repainted. The left edge is restored each time, so the shift at the bottom of the
            // loop keeps segments contiguous.
            if(i == 0) {
                colors.left -= edgePadding;
                canvas.drawRoundRect(colors, 0, 0, mColorBarShaderPaint); //draw round rect for color bar
                colors.left += edgePadding;
                colors.left += segmentWidth / 2;
                canvas.drawRect(colors, mColorBarShaderPaint); //draw rectangle for color bar
                colors.left -= segmentWidth / 2;
            } else if(i == segmentCount - 1) {
                colors.right += edgePadding;
                canvas.drawRoundRect(colors, 0, 0, mColorBarShaderPaint); //draw round rect for color bar
                colors.right -= edgePadding;
                colors.right -= segmentWidth / 2;
                canvas.drawRect(colors, mColorBarShaderPaint); //draw rectangle for color bar
                colors.right += segmentWidth / 2;
            } else {
                canvas.drawRect(colors, mColorBarShaderPaint); //draw rectangle for color bar
            }

            colors.left += segmentWidth;
            colors.right += segmentWidth;
        }
    }

    private void drawScale(@NonNull Canvas canvas, Paint paint, @NonNull Rect colorBarRect) {
        // Distance from the bar bottom to the label baseline is 1.25 times the text ascent,
        // negated because ascent is negative. An ascent of -30 gives an offset of 37.
        int offset = -(int) mTextPaint.ascent() * 5 / 4;
        for(int i = 0; i < tickValues.length; ++i) {
            final float tickValue = tickValues[i];
            final float logTickValue = (float) Math.log(tickValue);
            // Linear interpolation in log space. For tick 1.0, ln 1 = 0 gives (0 + 9.21) / 16.12 ≈
            // 4/7, so on a 720 px bar the tick lands at 411 px.
            final int position = (int) (colorBarRect.width() * (logTickValue - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));

            // The lowest tick is labelled "0" rather than its own value.
            final float text = i == 0 ? 0.f : tickValue;
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text > 0.f ? Utilities.doseRateText(getContext(), text, mRadiationUnit) : "0", colorBarRect.left + position, colorBarRect.bottom + offset, mTextPaint);

            final int tickX = colorBarRect.left + position;
            mTickMarkPaint.setColor(Color.BLACK); //draw tick marks shadow
            canvas.drawLine(tickX + 1, colorBarRect.bottom, tickX + 1, colorBarRect.bottom - 8, mTickMarkPaint);
            mTickMarkPaint.setColor(Color.WHITE); //actual tick marks
            canvas.drawLine(tickX, colorBarRect.bottom, tickX, colorBarRect.bottom - 10, mTickMarkPaint);
        }
    }

    /**
     * Draws the result range or line, and the pointer with the dose text above it.
     * @return center of drawn result
     */
    private int drawResultRectangle(@NonNull Canvas canvas, @NonNull Paint paint, @NonNull Rect colorBarRect) {
        // These offsets are relative to the bar's left edge and are not yet clamped to the bar
        // width.
        int rLeft = (int) (colorBarRect.width() * (mLogRadiationMin - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
        int rRight = (int) (colorBarRect.width() * (mLogRadiationMax - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
        int center;
        if(mRadiationMode != -1) {
            int rCenter = (int) (colorBarRect.width() * (mLogRadiationMode - mScaleMinimum) / (mScaleMaximum - mScaleMinimum));
            // Clamps the marker x into [left, left + width]. Values above the scale maximum were
            // not clamped in onDraw, so they end up here at the right end.
            center = colorBarRect.left + Math.min(colorBarRect.width(), Math.max(rCenter, 0));
        } else {
            center = colorBarRect.left + Math.min(colorBarRect.width(), Math.max(rLeft, 0));
        }

        // An UNCLEAR result draws an outlined box across the min-to-max range. Any other result
        // draws a single vertical line at the center.
        if(mResultPresented == ResultPresented.UNCLEAR) {
            // Turns the offsets into absolute x coordinates clamped to the bar.
            rLeft = colorBarRect.left + Math.min(colorBarRect.width(), Math.max(rLeft, 0));
            rRight = colorBarRect.left + Math.min(colorBarRect.width(), Math.max(rRight, 0));

            if(mResultPresented == ResultPresented.UNCLEAR) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.gammapix_light_blue));
            } else {
                paint.setColor(Color.WHITE);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            // The outline is inset 4 px from the bar's top and bottom.
            canvas.drawRect(new Rect(rLeft, colorBarRect.top + 4, rRight, colorBarRect.bottom - 4), paint); //result rect
        } else {
            // The 8 px shadow drawn under the 6 px white line leaves a 1 px dark edge on each
            // side.
            paint.setColor(ContextCompat.getColor(getContext(), R.color.gammapix_shadow));
            paint.setStrokeWidth(8);
            canvas.drawLine(center, colorBarRect.top, center, colorBarRect.bottom, paint); //result shadow
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(6);
            canvas.drawLine(center, colorBarRect.top, center, colorBarRect.bottom, paint); //result line
        }

        if(mResultPresented != ResultPresented.UNCLEAR) {
            // The pointer bitmap is centered horizontally on the marker, with its bottom resting
            // on the top of the bar.
            int textLeft = center - mTriangleBitmap.getWidth() / 2;
            int textY = colorBarRect.top - mTriangleBitmap.getHeight();
            canvas.drawBitmap(mTriangleBitmap, textLeft, textY, paint); //result above scale image

            // draw dose above the pointer
            if(mRadiationMode != -1) {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                // The baseline sits above the pointer by the ascent of the passed-in paint, not of
                // mTextPaint. The label appears only when there is a mode value.
                canvas.drawText(Utilities.doseRateText(getContext(), mRadiationMode, mRadiationUnit), center, textY + (int) paint.ascent(), mTextPaint);
            }
        }

        // The caller stores this x in mCenterOfReading and uses it for scrolling.
        return center;
    }

    /**
     * Takes values in millisieverts and picks a display unit by magnitude. It writes "value +/-
     * value unit" using up to three decimals at the given point and alignment.
     */
    private void drawResultText(@NonNull Canvas canvas, float radiationMin, float radiationMax, final int textLeft, final int textY, Paint.Align align) {
        mTextPaint.setTextAlign(align);
        final DecimalFormat df = new DecimalFormat("#.###");
        String units;
        float sievertsMode = radiationMin;
        float sievertsMin = radiationMax;
        // In rad units, the value switches from millirad to rad once it reaches 1000 millirad.
        if(mRadiationUnit == RadiationUnit.RADS) {
            if(DoseRateUnit.MILLISIEVERTS.toMilliRads(radiationMin) >= 1000) {
                units = " " + DoseRateUnit.RADS.toString(getContext());
                sievertsMode = DoseRateUnit.MILLISIEVERTS.toRads(radiationMin);
                sievertsMin = DoseRateUnit.MILLISIEVERTS.toRads(radiationMax);
            } else {
                units = " " + DoseRateUnit.MILLIRADS.toString(getContext());
                sievertsMode = DoseRateUnit.MILLISIEVERTS.toMilliRads(radiationMin);
                sievertsMin = DoseRateUnit.MILLISIEVERTS.toMilliRads(radiationMax);
            }
        } else {
            // In sievert units, values of at least 1000 show as Sv and values from 0.2 up show
            // unchanged as mSv. Values above zero but below 0.2 show as µSv, and zero or below
            // stays mSv.
            if(radiationMin >= 1000) {
                units = " " + DoseRateUnit.SIEVERTS.toString(getContext());
                sievertsMode = DoseRateUnit.MILLISIEVERTS.toSieverts(radiationMin);
                sievertsMin = DoseRateUnit.MILLISIEVERTS.toSieverts(radiationMax);
            } else if(radiationMin >= 0.2) {
                units = " " + DoseRateUnit.MILLISIEVERTS.toString(getContext());
            } else {
                if(radiationMin > 0) {
                    units = " " + DoseRateUnit.MICROSIEVERTS.toString(getContext());
                    sievertsMode = DoseRateUnit.MILLISIEVERTS.toMicroSieverts(radiationMin);
                    sievertsMin = DoseRateUnit.MILLISIEVERTS.toMicroSieverts(radiationMax);
                } else {
                    units = " " + DoseRateUnit.MILLISIEVERTS.toString(getContext());
                }
            }
        }

        String mainText = df.format(sievertsMode) + " +/- " + df.format(sievertsMin) + units;
        canvas.drawText(mainText, textLeft, textY, mTextPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        // Width ignores the parent's spec and comes from the display size; height honors the spec.
        width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        // Uses the larger screen dimension, so the result is the same in portrait and landscape. A
        // 1920×1080 display gives 1920 − 180 = 1740, and any result under 900 is raised to 900.
        final int maxWidth = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) - 180;
        int width = maxWidth;
        if(width < MINIMUM_WIDTH) {
            width = MINIMUM_WIDTH;
        }
        return width;
    }

    private int measureHeight(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int height = View.MeasureSpec.getSize(measureSpec);
        // EXACTLY and AT_MOST both take the offered size as is; only UNSPECIFIED falls back to the
        // preferred height.
        switch(mode) {
            case View.MeasureSpec.EXACTLY:
            case View.MeasureSpec.AT_MOST:
                break;
            case View.MeasureSpec.UNSPECIFIED:
            default:
                height = PREFERED_HEIGHT;
                break;
        }
        return height;
    }

    /**
     * Draws the dose rate text for {@code value} and returns the value.
     */
    private double drawText(@NonNull Canvas canvas, float value, final int x, final int y, Paint.Align alignment) {
        // The alignment is set on the shared text paint, so it carries over to later text drawn
        // with mTextPaint.
        mTextPaint.setTextAlign(alignment);
        final String text;
        text = Utilities.doseRateText(getContext(), value, mRadiationUnit);

        canvas.drawText(text, x, y, mTextPaint);
        return value;
    }

    private void drawLine(@NonNull Canvas canvas, @NonNull Paint paint, @NonNull Rect lineRect, float lineValue) {
        // Uses the same log-to-pixel mapping as the ticks. The log value is clamped from below,
        // and the pixel offset is clamped to [0, width] before the white 4 px line is drawn across
        // the rectangle's height.
        double percentageLogValue = Math.log(lineValue);
        percentageLogValue = Math.max(mScaleMinimum, percentageLogValue);

        percentageLogValue = (lineRect.width() * (percentageLogValue - mScaleMinimum)) / (mScaleMaximum - mScaleMinimum);
        int rLeft = Math.min(lineRect.width(), Math.max((int) percentageLogValue, 0));
        rLeft = lineRect.left + rLeft;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
        canvas.drawLine(rLeft, lineRect.top, rLeft, lineRect.bottom, paint);
    }

    /**
     * Only stores the values, which are converted and drawn on the next onDraw; this method does
     * not request a redraw itself.
     */
    public void setRadiation(float radiationMin, float radiationMode, float radiationMax, ResultPresented resultPresented) {
        mRadiationMin = radiationMin;
        mRadiationMode = radiationMode;
        mRadiationMax = radiationMax;
        mResultPresented = resultPresented;
    }

    /**
     * Centers the given scroll view on the reading the next time the graph is drawn.
     * @param horizontalScrollView The parent scrollview containing the view.
     */
    public void centerHorizontalScrollOnReading(HorizontalScrollView horizontalScrollView) {
        // Takes effect on the next draw, which scrolls once and then drops the reference.
        mHorizontalScrollView = horizontalScrollView;
    }

    /**
     * The unit is passed to every dose-rate label drawn by drawScale and drawResultRectangle.
     */
    public void setRadiationUnit(RadiationUnit radiationUnit) {
        this.mRadiationUnit = radiationUnit;
    }
}
