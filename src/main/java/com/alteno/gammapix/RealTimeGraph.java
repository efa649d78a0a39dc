/*
 * Plots a list of real-time Result readings on a custom View as a white line joining coloured
 * dots, with a time axis along the bottom and dose labels on the left. Results arrive through
 * setRealTimeResults or addRealTimeResults, and each call schedules a redraw. onDraw hands the
 * list to DrawRapidFireResults, which converts doses to the chosen unit family, rounds the axis
 * maximum and draws. The unit family is read from Settings at construction and reloaded when the
 * "pref_radiation_units" preference changes, through a listener registered only while the view is
 * attached to a window.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.alteno.magnesium.Result;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RealTimeGraph extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The list read by onDraw; setRealTimeResults stores the caller's list itself, so later
     * addRealTimeResults calls append to that same list.
     */
    private ArrayList<Result> mRealTimeResults;
    private final float LEFT_EDGE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    private Paint mTextPaint;
    /**
     * Dot radius in pixels; 5 holds only until initialize recomputes it from the screen density.
     */
    private int mDotSize = 5;
    private Paint mPaint;
    /**
     * Selects mrad/hr or mSv/hr for conversion, axis scaling and every label drawn.
     */
    private RadiationUnit mRadiationUnit;


    public RealTimeGraph(Context context) {
        super(context);
        initialize();
    }

    public RealTimeGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RealTimeGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mRealTimeResults = new ArrayList<>();
        mTextPaint = new Paint();
        // 12sp in pixels; this text size sets every margin and label offset computed in
        // DrawRapidFireResults.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        float dpi = getResources().getDisplayMetrics().xdpi;

        final float value_for_160_dpi = 4;

        // Scales 4 px at 160 dpi to the screen's horizontal dpi, e.g. xdpi 320 gives round(4 * 320
        // / 160) = 8 px.
        mDotSize = Math.round(value_for_160_dpi * dpi / 160);

        mRadiationUnit = Settings.getRadiationUnits(getContext());
    }

    public void setRealTimeResults(ArrayList<Result> results) {
        mRealTimeResults = results;
        this.postInvalidate();
    }

    public void addRealTimeResults(Result result) {
        mRealTimeResults.add(result);
        this.postInvalidate();
    }


    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Layout-editor previews draw nothing beyond the base view.
        if (isInEditMode())
            return;

        if (mRealTimeResults == null || mRealTimeResults.isEmpty())
            return;

        // Any exception while plotting is reported instead of thrown, so a bad reading leaves a
        // partly drawn graph rather than failing the draw pass.
        try {
            DrawRapidFireResults(canvas);
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
    }

    private void DrawRapidFireResults(@NonNull Canvas canvas) {
        if (mRealTimeResults == null || mRealTimeResults.isEmpty())
            return;

        ArrayList<Integer> ColorValues = new ArrayList<>();
        ArrayList<Float> DoseValues = new ArrayList<>();
        // Floor for the axis maximum in display units (3 mrad/hr or 0.03 mSv/hr), so small
        // readings do not stretch to the full height; it also keeps the scaling loop finite.
        float maxOfMax = mRadiationUnit == RadiationUnit.RADS ? 3.0f : 0.03f;

        int fontSizeInPixels = (int) mTextPaint.getTextSize();

        int min_t_sec = 0;
        int max_t_sec = 0;

        // convert results to arraylists of colors and values
        for (Result rapidreading : mRealTimeResults) {
            // get values and convert to user-chosen units
            float avg = (float) rapidreading.getRadiationMode();
            float min = (float) rapidreading.getRadiationMin();
            float max = (float) rapidreading.getRadiationMax();

            // The colour comes from the unconverted mSv/hr average, so it does not depend on the
            // display unit.
            int color = Utilities.getColor(avg);

            if (mRadiationUnit == RadiationUnit.RADS) {
                // values
                min = DoseRateUnit.MILLISIEVERTS.toMilliRads(min);
                max = DoseRateUnit.MILLISIEVERTS.toMilliRads(max);
                avg = DoseRateUnit.MILLISIEVERTS.toMilliRads(avg);
            }

            ColorValues.add(color);
            DoseValues.add(avg);

            // Times are parsed as integer seconds; max_t_sec ends as the last result's time and
            // min_t_sec as the first non-zero one, so the span assumes the list is in time order.
            max_t_sec = Integer.parseInt(rapidreading.getReading().getTime());

            if (min_t_sec == 0) {
                min_t_sec = max_t_sec;
            }

            maxOfMax = Math.max(maxOfMax, avg);
        }

        // Rounds the largest value up to a clean figure, which becomes the top of the plot.
        maxOfMax = ScaleVerticalAxisMaximumForRapidFire(maxOfMax);

        // set up graph bounds
        float graphTop = fontSizeInPixels * 2f * 1.25f;
        // The top leaves 2.5 text heights for the unit and maximum labels, the bottom 2 for time
        // labels, the left 3 for value labels; with 36 px text that is 90 px, height minus 72, and
        // 108 px.
        float graphBottom = getHeight() - (fontSizeInPixels * 2);
        float graphHeight = graphBottom - graphTop;
        float graphLeft = 3 * fontSizeInPixels;

        // measure width of "sec" so it won't draw over data points
        String secText = getContext().getString(R.string.secs);
        float secTextWidth = mTextPaint.measureText(secText);

        // Width comes from the grandparent view, less an equal margin on each side.
        float graphWidth = ((View) getParent().getParent()).getWidth() - (2 * graphLeft);

        // horizontal spacing between data points
        float dx = graphWidth / ColorValues.size();

        // width of the time axis, leaving room for "sec"
        float axisWidth = ColorValues.size() * dx - secTextWidth;
        float y = 0;
        float x = 0;
        float last_y = 0;
        float last_x = 0;

        // draw line connecting points
        for (int i = 0; i < ColorValues.size(); ++i) {
            // Maps 0 to graphBottom and maxOfMax to graphTop; since maxOfMax is at least every
            // value, points stay inside the plot.
            y = graphBottom - ((int) (DoseValues.get(i) / maxOfMax * graphHeight));
            x = graphLeft + (i * dx);
            if (i > 0) {
                mPaint.setColor(Color.WHITE);
                canvas.drawLine(last_x, last_y, x, y, mPaint);
            }
            last_y = y;
            last_x = x;
        }

        // Dots are drawn after all lines so they cover the line ends.
        for (int i = 0; i < ColorValues.size(); ++i) {
            // plot data points
            y = graphBottom - ((int) (DoseValues.get(i) / maxOfMax * graphHeight));
            x = graphLeft + (i * dx);
            // draw white outline circle and then color
            mPaint.setColor(Color.WHITE);
            // A white circle one pixel larger than the coloured dot forms its outline.
            canvas.drawCircle(x, y, mDotSize + 1, mPaint);
            mPaint.setColor(ColorValues.get(i));
            canvas.drawCircle(x, y, mDotSize, mPaint);
        }


        int deltaT = max_t_sec - min_t_sec;

        int FUDGE_FACTOR = 20;
        // The step is a multiple of 5 near a twentieth of the span, e.g. 120 s gives 120 / 20 * 5
        // = 30 (labels 0, 30, 60, 90); spans under 20 s give 0, raised to 1.
        int step = Math.max(1, (deltaT / FUDGE_FACTOR) * 5);
        // If the labels, allowing 1.5 text heights each, would overflow the axis, the step grows
        // by one; e.g. 19 s, step 1, 36 px text needs 1026 px, so 800 px of axis forces step 2.
        if (deltaT / step * fontSizeInPixels * 1.5 > axisWidth) {
            ++step;
        }

        // A span of 0 (one reading, or equal times) skips this loop, which also avoids dividing by
        // deltaT; the last tick shows the seconds label instead of a number.
        for (int t = 0; t < deltaT; t += step) {
            x = graphLeft + ((axisWidth) * t / deltaT);
            if (t < deltaT - step) {
                DrawText(
                        canvas,
                        t,
                        "#",
                        x,
                        graphBottom + (fontSizeInPixels * 2f),
                        Paint.Align.CENTER);
            } else {
                // "sec" for last tick
                canvas.drawText(
                        secText,
                        axisWidth + secTextWidth,
                        graphBottom + (fontSizeInPixels * 2f),
                        mTextPaint);
            }
        }

        // draw axis labels

        mPaint.setColor(Color.WHITE);

        // units over max value
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // The unit name over the axis comes from getUnits with the same thresholds used below, so
        // label and number agree.
        canvas.drawText(getUnits(maxOfMax),
                0,
                fontSizeInPixels,
                mTextPaint);

        float graph_max_value = maxOfMax;

        // normalize by user-chosen units
        if (mRadiationUnit == RadiationUnit.RADS) {
            // E.g. a sievert-family maximum of 0.04 is under 0.2, so it is shown in micro units
            // alongside the micro unit name.
            if (graph_max_value >= 1000) {
                graph_max_value = DoseRateUnit.MILLIRADS.toRads(graph_max_value);
            }
        } else // mRadiationUnit == Sieverts
        {
            if (graph_max_value >= 1000) {
                graph_max_value = DoseRateUnit.MILLISIEVERTS.toSieverts(graph_max_value);
            } else if (graph_max_value >= 0.2) {
                // no change
            } else if (graph_max_value > 0) {
                graph_max_value = DoseRateUnit.MILLISIEVERTS.toMicroSieverts(graph_max_value);
            }
        }

        // Right justify and add fontSizeInPixels/4 to y (rather than draw text centered on specified y)
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        // "#.##" prints at most two decimals and drops trailing zeros.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        // Maximum, half and zero labels are right-aligned at two text heights from the left edge,
        // nudged down by a quarter text height to sit on their gridline height.
        canvas.drawText(
                decimalFormat.format(graph_max_value),
                (fontSizeInPixels * 2f),
                graphTop + fontSizeInPixels / 4.0f,
                mTextPaint);

        canvas.drawText(
                decimalFormat.format(graph_max_value / 2.0f),
                (fontSizeInPixels * 2f),
                (graphBottom + graphTop + fontSizeInPixels / 4.0f) / 2,
                mTextPaint);

        canvas.drawText(
                decimalFormat.format(0),
                (fontSizeInPixels * 2f),
                graphBottom + fontSizeInPixels / 4.0f,
                mTextPaint);
    }

    /*
     * Calculate the nice round number to use for the maximum value of the vertical axis
     */
    private float ScaleVerticalAxisMaximumForRapidFire(float original_max_value) {
        // Works on the mSv/hr scale: mrad/hr values are first divided by 100, then multiplied by
        // 10 until at least 1, then ceiled and scaled back. E.g. 0.037 becomes 3.7 with multip
        // 0.01, ceiled to 4, giving 0.04; 3.5 mrad/hr becomes 0.035, then 3.5 with multip 1,
        // giving 4. Zero or negative input would never reach 1.
        float maxOfMax = original_max_value;
        float multip = 1;

        // put mrad/hr on the mSv/hr scale
        if (mRadiationUnit == RadiationUnit.RADS) {
            multip = 100.0f;
            maxOfMax /= multip;
        }

        while (maxOfMax < 1) {
            multip = multip / 10;
            maxOfMax *= 10;
        }

        maxOfMax = (float) Math.ceil(maxOfMax) * multip;
        return maxOfMax;
    }

    private void DrawText(@NonNull Canvas canvas, float val, @NonNull String pattern, float x, float y, Paint.Align align) {
        // The alignment stays on the shared mTextPaint, so later draws set their own alignment
        // first.
        mTextPaint.setTextAlign(align);
        DecimalFormat timeFormat = new DecimalFormat(pattern);
        canvas.drawText(
                timeFormat.format(val),
                x,
                y,
                mTextPaint);
    }


    /**
     * Picks the unit name for the axis maximum: rads for 1000 or more in the rads family, else
     * millirads; in the sievert family sieverts, millisieverts at 0.2 or more, microsieverts above
     * 0, and an empty string otherwise.
     */
    private String getUnits(float value) {
        String units;

        if (mRadiationUnit == RadiationUnit.RADS) {
            if (value >= 1000) {
                units = DoseRateUnit.RADS.toString(getContext());
            } else {
                units = DoseRateUnit.MILLIRADS.toString(getContext());
            }
        } else {
            if (value >= 1000) {
                units = DoseRateUnit.SIEVERTS.toString(getContext());
            } else if (value >= 0.2) {
                units = DoseRateUnit.MILLISIEVERTS.toString(getContext());
            } else if (value > 0.0) {
                units = DoseRateUnit.MICROSIEVERTS.toString(getContext());
            } else {
                units = "";
            }
        }

        return units;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with onDetachedFromWindow so the preference listener lives only while the view is
        // attached.
        Settings.registerListener(getContext(), this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Settings.unregisterListener(getContext(), this);
    }

    /**
     * Converts an mSv/hr value to the display family, picks the matching unit, optionally appends
     * its name, draws the text and returns the number shown. In the sievert family, values of 0 or
     * less keep millisieverts and are drawn unchanged.
     */
    private float DrawText(@NonNull Canvas canvas, float val, @NonNull String pattern, float x, float y, Paint.Align align, boolean show_units) {
        mTextPaint.setTextAlign(align);
        DecimalFormat format = new DecimalFormat(pattern);

        float val2 = val; // normalized value
        DoseRateUnit from = DoseRateUnit.MILLISIEVERTS;

        // convert to desired units
        if (mRadiationUnit == RadiationUnit.RADS) {
            // The rads threshold is tested on the converted millirad value, not on the mSv/hr
            // input.
            if (DoseRateUnit.MILLISIEVERTS.toMilliRads(val) >= 1000) {
                from = DoseRateUnit.RADS;
                val2 = DoseRateUnit.MILLISIEVERTS.toRads(val);
            } else {
                from = DoseRateUnit.MILLIRADS;
                val2 = DoseRateUnit.MILLISIEVERTS.toMilliRads(val);
            }
        } else // mRadiationUnit == RadiationUnit.SIEVERTS
        {
            if (val >= 1000) {
                from = DoseRateUnit.SIEVERTS;
                val2 = DoseRateUnit.MILLISIEVERTS.toSieverts(val);
            } else if (val >= 0.2) {
                // no change
                from = DoseRateUnit.MILLISIEVERTS;
            } else if (val > 0) {
                from = DoseRateUnit.MICROSIEVERTS;
                val2 = DoseRateUnit.MILLISIEVERTS.toMicroSieverts(val);
            }
        }

        String text;

        if (show_units) {
            text = format.format(val2) + " " + from.toString(getContext());
        } else {
            text = format.format(val2);
        }

        canvas.drawText(text, x, y, mTextPaint);

        return val2;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
        // Other preference keys are ignored; only a unit change reloads the setting and redraws.
        if (key.equals("pref_radiation_units")) {
            mRadiationUnit = Settings.getRadiationUnits(getContext());
            this.postInvalidate();
        }
    }

}
