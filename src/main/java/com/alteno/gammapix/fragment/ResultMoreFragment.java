/*
 * Shows the detailed text for one reading: the caption, an action paragraph filled with the
 * reading's numbers, the location and the camera description. Callers store data through
 * setResult, setType, setLocationString and setCameraDescription before the view is created;
 * onCreateView looks up the views and setupView applies the stored values once. The action
 * paragraph is a string resource chosen by ResultFragment whose marker tokens are replaced here,
 * with the values used depending on whether the reading is an alarm, a limit or unclear.
 * Visibility of the location, the done button and the repeat-measurement block then follows the
 * presented state and reading type.
 */
package com.alteno.gammapix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

/**
 * Shows the details of the reading result
 */
public class ResultMoreFragment extends ResultFragment {

    private TextView mMoreResultsTitleTextView;
    private TextView mMoreResultsInstructionsTextView;
    private TextView mLocationTextView;

    private Button mClearDoneButton;
    private ReadingType mReadingType;
    private ResultPresented mResultPresented;
    private String mTimesBackgroundMin;
    private String mTimesBackgroundMax;
    private String mAnnualMin;
    private String mAnnualMax;
    private String mAnnualUnit;
    private String mCameraDescription;
    /**
     * -1 marks a value setResult has not filled; setupView substitutes the mode only when it is
     * non-negative.
     */
    private float mRadiationMin = -1;
    private float mRadiationMode = -1;
    private float mRadiationMax = -1;
    /**
     * Copied from the result; true makes setupView skip the minimum markers.
     */
    private boolean mIsLimit = false;
    private RelativeLayout mResultMoreRelativeLayout;
    private RelativeLayout mButtonDoneRelativeLayout;
    private LinearLayout mRepeatMeasurementLinearLayout;
    private TextView mReadingInfoTextView;

    /**
     * Shown only for clear readings that are not rapid-fire.
     */
    @Nullable
    private String mLocationString = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_more, container, false);

        mMoreResultsTitleTextView = view.findViewById(R.id.moreResultsTitleTextView);
        mMoreResultsInstructionsTextView = view.findViewById(R.id.moreResultsSummaryTextView);
        mResultMoreRelativeLayout = view.findViewById(R.id.resultMoreRelativeLayout);
        mButtonDoneRelativeLayout = view.findViewById(R.id.buttonDoneRelativeLayout);
        mClearDoneButton = view.findViewById(R.id.clearDoneButton);
        mLocationTextView = view.findViewById(R.id.resultsMoreLocationTextView);
        mRepeatMeasurementLinearLayout = view.findViewById(R.id.repeatMeasurementLayout);
        mReadingInfoTextView = view.findViewById(R.id.readingInfoTextView);

        setupView(view);

        return view;
    }

    private void setupView(@NonNull View view) {
        // A caption id of 0 leaves the title as the layout sets it.
        int captionStringId = getCaptionId();

        if (mMoreResultsTitleTextView != null) {
            if (captionStringId > 0) {
                mMoreResultsTitleTextView.setText(captionStringId);
            }
        }

        if (mMoreResultsInstructionsTextView != null) {
            int instrStringId = getActionId();
            if (instrStringId > 0) {
                String instr = view.getResources().getString(instrStringId);
                if (instr != null) {
                    // For alarms each marker is replaced only when its value was stored; a marker
                    // whose value is null stays in the text unchanged.
                    if (mResultPresented == ResultPresented.ALARM) {
                        // A limit result has no minimum, so the minimum markers are skipped.
                        if(!mIsLimit) {

                            if (mTimesBackgroundMin != null) {
                                instr = instr.replace("***timesBackgroundMin***", mTimesBackgroundMin);
                            }
                            if (mAnnualMin != null) {
                                instr = instr.replace("***annualMin***", mAnnualMin);
                            }
                        }

                        if (mTimesBackgroundMax != null) {
                            instr = instr.replace("***timesBackgroundMax***", mTimesBackgroundMax);
                        }
                        if (mAnnualMax != null) {
                            instr = instr.replace("***annualMax***", mAnnualMax);
                        }
                        if (mAnnualUnit != null) {
                            instr = instr.replace("***annualUnit***", mAnnualUnit);
                        }
                        // The dose rate is formatted in the unit currently in Settings, read here
                        // rather than cached.
                        if (mRadiationMode >= 0) {
                            instr = instr.replace("***radiationMode***",
                                    getFormatedDoseRate(requireContext(), mRadiationMode, Settings.getRadiationUnits(requireContext())));
                        }
                    } else if (mResultPresented == ResultPresented.UNCLEAR) {
                        // For unclear readings the maximum dose rate fills ***upperLimit***,
                        // formatted the same way.
                        instr = instr.replace("***upperLimit***",
                                getFormatedDoseRate(requireContext(), mRadiationMax, Settings.getRadiationUnits(requireContext())));
                    }
                }
                if (instr != null) {
                    mMoreResultsInstructionsTextView.setText(instr);
                }
            }
        }

        // A clear reading needs no repeat-measurement block.
        if (mResultPresented == ResultPresented.CLEAR) {
            mRepeatMeasurementLinearLayout.setVisibility(View.GONE);
            // Rapid-fire readings hide the location and done button; other clear readings show the
            // location only when a string was set.
            if (mReadingType == ReadingType.RAPID_FIRE) {
                if (mLocationTextView != null) {
                    mLocationTextView.setVisibility(View.GONE);
                }

                if (mClearDoneButton != null) {
                    mClearDoneButton.setVisibility(View.GONE);
                }
            } else {
                if (mLocationTextView != null && mLocationString != null) {
                    mLocationTextView.setText(mLocationString);
                    mLocationTextView.setVisibility(View.VISIBLE);
                }
            }

        } else {

            // Any state other than clear, including no stored result, hides the done button and
            // location.
            if (mClearDoneButton != null) {
                mClearDoneButton.setVisibility(View.GONE);
            }

            if (mLocationTextView != null) {
                mLocationTextView.setVisibility(View.GONE);
            }
        }

        // Without a description the layout's own text remains.
        if (mCameraDescription != null) {
            mReadingInfoTextView.setText(mCameraDescription);
        }
    }

    /**
     * Thin wrapper over Utilities.doseRateText.
     */
    private static String getFormatedDoseRate(Context context, float value, RadiationUnit units) {
        return Utilities.doseRateText(context, value, units);
    }

    /**
     * Read at setup time, where RAPID_FIRE changes the layout for clear readings.
     */
    public void setType(ReadingType readingType) {
        mReadingType = readingType;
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
     * Sets the camera description to show to the user
     *
     * @param description Camera description
     */
    public void setCameraDescription(String description) {
        mCameraDescription = description;
    }

    @Override
    public void setResult(@Nullable Result result, boolean isCalibrated, boolean viewingOldView) {
        // The base class picks the string ids first; this override then stores the numbers the
        // markers need.
        super.setResult(result, isCalibrated, viewingOldView);

        if (null != result) {
            mResultPresented = result.getResultPresented();
            // Both calls take the maximum as their second argument; the first argument is the
            // minimum here and the maximum for mTimesBackgroundMax.
            mTimesBackgroundMin = Utilities.formatTimesString((float) result.getTimesBackgroundMin(), (float) result.getTimesBackgroundMax());
            mTimesBackgroundMax = Utilities.formatTimesString((float) result.getTimesBackgroundMax(), (float) result.getTimesBackgroundMax());
            mRadiationMin = (float) result.getRadiationMin();
            mRadiationMode = (float) result.getRadiationMode();
            mRadiationMax = (float) result.getRadiationMax();
            // Annual values are also formatted through formatTimesString, again with the maximum
            // as the second argument.
            mAnnualMin = Utilities.formatTimesString((float) result.getAnnualMin(), (float) result.getAnnualMax());
            mAnnualMax = Utilities.formatTimesString((float) result.getAnnualMax(), (float) result.getAnnualMax());
            // The unit's toString text is what replaces ***annualUnit***.
            mAnnualUnit = result.getAnnualUnit().toString();
            mIsLimit = result.isLimit();
        }
    }
}
