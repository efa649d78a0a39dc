/*
 * Shows one reading as a coloured donut with its dose rate, an annual-dose card and a
 * times-background card. The caller stores data first through setResult, setRadiationUnit and
 * setLocationString; onCreateView then reads these fields once to choose the donut drawable, the
 * centre text and the card texts, so values set after the view exists appear only when it is
 * recreated. setResult also lets ResultFragment choose the instruction string id that setupView
 * writes into the summary. For alarms the colour comes from Utilities.getLevel on the most likely
 * dose rate, and resource templates are filled by replacing their marker tokens.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

/**
 * Shows the reading result with a donut meter
 */
public class ResultDonutFragment extends ResultFragment {

    private TextView mResultsLocationTextView;
    private TextView mResultsSummaryTextView;

    private TextView mDoseRateUnitsText;

    private CardView mLeftCardView;
    private CardView mRightCardView;

    private ProgressBar mProgressBar;
    private TextView mCircleText;

    private TextView mAnnualDoseText;
    private TextView mAnnualDoseTitleText;
    private TextView mBackgroundSeaLevelText;
    private TextView mAnnualDoseUnitsText;

    /**
     * Null until setLocationString is called; in that case setupView leaves the location text as
     * the layout defines it.
     */
    @Nullable
    private String mLocationString = null;
    @Nullable
    private String mTitle = null;

    /**
     * Null until setResult receives a non-null result; while null, onCreateView skips its whole
     * switch.
     */
    private ResultPresented mResultPresented;
    private RadiationUnit mRadiationUnit;
    private float mRadiationMin;
    /**
     * Most likely dose rate; it drives both the donut colour level and the centre text.
     */
    private float mRadiationMode;
    private float mRadiationMax;

    /**
     * Pre-formatted strings that replace the markers in the times-background template.
     */
    private String mTimesBackgroundMin;
    private String mTimesBackgroundMax;

    private AnnualUnit mAnnualUnit;
    /**
     * Pre-formatted strings that replace the markers in the annual-dose template, with mAnnualUnit
     * supplying the unit label.
     */
    private String mAnnualMin;
    private String mAnnualMax;

    @NonNull
    private State mState = State.DETECT;

    private enum State {
        DETECT, REALTIME
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_donut, container, false);

        mResultsSummaryTextView = view.findViewById(R.id.resultsSummaryTextView);
        mResultsLocationTextView = view.findViewById(R.id.resultsLocationTextView);
        mDoseRateUnitsText = view.findViewById(R.id.circle_text_units);

        mLeftCardView = view.findViewById(R.id.left_cardview);
        mRightCardView = view.findViewById(R.id.right_cardview);

        mProgressBar = view.findViewById(R.id.circle_progress_bar);
        mCircleText = view.findViewById(R.id.circle_text);

        mAnnualDoseText = view.findViewById(R.id.annual_dose_card_text);
        mAnnualDoseTitleText = view.findViewById(R.id.annual_dose_title_card_text);
        mBackgroundSeaLevelText = view.findViewById(R.id.times_background_card_text);
        mAnnualDoseUnitsText = view.findViewById(R.id.annual_dose_unit_text);

        // Without a stored result no branch runs, so the drawable, texts and card visibility stay
        // as the layout defines them.
        if (mResultPresented != null) {
            switch (mResultPresented) {
                // An all-clear result has no dose to show, so both cards and the unit text are
                // hidden and only the caption remains.
                case CLEAR:
                    mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.clear_donut));
                    mCircleText.setText(R.string.caption_all_clear);
                    mLeftCardView.setVisibility(View.GONE);
                    mRightCardView.setVisibility(View.GONE);
                    mDoseRateUnitsText.setVisibility(View.GONE);
                    break;
                case ALARM:

                    // Levels 1 to 5 map to the clear, lime, yellow, orange and red donuts; any
                    // other value from getLevel falls back to the unclear donut.
                    int level = Utilities.getLevel(mRadiationMode);

                    switch (level) {
                        case 1:
                            mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.clear_donut));
                            break;
                        case 2:
                            mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.lime_donut));
                            break;
                        case 3:
                            mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.yellow_donut));
                            break;
                        case 4:
                            mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.orange_donut));
                            break;
                        case 5:
                            mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_donut));
                            break;
                        default:
                            mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.unclear_donut));
                            break;
                    }

                    // Number and unit go into separate views, both formatted in the unit set
                    // through setRadiationUnit.
                    mCircleText.setText(Utilities.doseRateTextValue(requireContext(), mRadiationMode, mRadiationUnit));
                    mDoseRateUnitsText.setText(Utilities.doseRateTextUnits(requireContext(), mRadiationMode, mRadiationUnit));

                    String annualDoseTitle = view.getResources().getString(R.string.annual_dose_rate);

                    String annualDoseText = view.getResources().getString(R.string.annual_dose_rate_value);
                    String timesBackgroundText = view.getResources().getString(R.string.times_background_value);

                    // The template holds the markers ***annualMin*** and ***annualMax***, each
                    // replaced by a string that setResult assigns in the same step as
                    // mResultPresented.
                    annualDoseText = annualDoseText
                            .replace("***annualMax***", this.mAnnualMax)
                            .replace("***annualMin***", this.mAnnualMin);

                    String annualDoseUnits = Utilities.AnnualUnitToString(view.getContext(), mAnnualUnit);

                    // Same marker substitution for the times-background card.
                    timesBackgroundText = timesBackgroundText
                            .replace("***timesBackgroundMin***", this.mTimesBackgroundMin)
                            .replace("***timesBackgroundMax***", this.mTimesBackgroundMax);

                    mAnnualDoseUnitsText.setText(annualDoseUnits);
                    mAnnualDoseText.setText(annualDoseText);
                    mAnnualDoseTitleText.setText(annualDoseTitle);
                    mBackgroundSeaLevelText.setText(timesBackgroundText);

                    break;
                // Any other presented state is shown as unclear: unclear donut and caption, with
                // the cards and unit text hidden.
                default:
                    mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.unclear_donut));
                    mCircleText.setText(R.string.caption_unclear);
                    mLeftCardView.setVisibility(View.GONE);
                    mRightCardView.setVisibility(View.GONE);
                    mDoseRateUnitsText.setVisibility(View.GONE);
                    break;
            }
        }

        // The donut is drawn full every time; its drawable colour, not the fill, carries the
        // meaning.
        mProgressBar.setProgress(100);

        setupView();

        return view;
    }

    private void setupView() {

        // The id is 0 until setResult has run with a result, and then the summary is left alone.
        int instructionsStringId = getInstructionsId();

        // Update the location
        if (mResultsLocationTextView != null) {
            if (mLocationString != null) {
                mResultsLocationTextView.setText(mLocationString);
            }
        }

        // Update the summary
        if (mResultsSummaryTextView != null) {
            if (instructionsStringId > 0) {
                mResultsSummaryTextView.setText(instructionsStringId);
            }
        }
    }

    public void setRadiationUnit(RadiationUnit radiationUnit) {
        // Must be set before the view is created, because onCreateView formats the dose rate with
        // it.
        mRadiationUnit = radiationUnit;
    }

    public void setAsDetect() {
        mState = State.DETECT;
    }

    public void setAsRealtime() {
        mState = State.REALTIME;
    }

    @Override
    public void setResult(@Nullable Result result, boolean isCalibrated, boolean showingOldResults) {
        super.setResult(result, isCalibrated, showingOldResults);

        // A null result keeps whatever values were stored before.
        if (null != result) {

            // Get radiation data from the result
            mRadiationMin = (float) result.getRadiationMin();
            // The result's values are narrowed to float for storage.
            mRadiationMode = (float) result.getRadiationMode();
            mRadiationMax = (float) result.getRadiationMax();
            mResultPresented = result.getResultPresented();

            //Get the times background data from the result
            mTimesBackgroundMin = Utilities.formatTimesString((float) result.getTimesBackgroundMin(), (float) result.getTimesBackgroundMax());
            // Both formatting calls take the maximum as their second argument; the first argument
            // is the minimum for mTimesBackgroundMin and the maximum for mTimesBackgroundMax.
            mTimesBackgroundMax = Utilities.formatTimesString((float) result.getTimesBackgroundMax(), (float) result.getTimesBackgroundMax());

            // Get the annual data from the result
            mAnnualMin = Utilities.formatLimitString((float) result.getAnnualMin(), (float) result.getAnnualMax());
            // Annual values follow the same pattern through formatLimitString.
            mAnnualMax = Utilities.formatLimitString((float) result.getAnnualMax(), (float) result.getAnnualMax());

            // Turned into a label only when the view is built.
            mAnnualUnit = result.getAnnualUnit();
        }
    }

    /**
     * Sets the location string.
     *
     * @param locationString A descriptive string of the current location
     */
    public void setLocationString(String locationString) {
        mLocationString = locationString;
    }

    /**
     * Sets the title text.
     *
     * @param title The title text
     */
    public void setTitle(String title) {
        mTitle = title;
    }
}
