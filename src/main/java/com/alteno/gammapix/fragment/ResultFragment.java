/*
 * Base class for the result screens that turns a Result into three string resource ids: a caption,
 * an action text and an instruction text. setResult chooses each id from the presented state,
 * whether the reading is calibrated, whether the result is a limit and whether an old record is
 * being viewed. Subclasses override setResult, call this version first, and read the ids through
 * the getters when they build their views. Each id stays 0 until a non-null result arrives, and
 * subclasses treat 0 as nothing to show.
 */
package com.alteno.gammapix.fragment;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.alteno.gammapix.DoseRateUnit;
import com.alteno.gammapix.R;
import com.alteno.magnesium.Result;

/**
 * The parent shared by all result fragments.
 */
public abstract class ResultFragment extends Fragment {

    /**
     * Zero is never a valid resource id, so it marks a text that has not been chosen.
     */
    private int mInstructionsStringId = 0;
    private int mCaptionStringId = 0;
    private int mActionStringId = 0;

    protected int getInstructionsId() {
        return mInstructionsStringId;
    }

    protected int getCaptionId() {
        return mCaptionStringId;
    }

    protected int getActionId() {
        return mActionStringId;
    }

    /**
     * Sets the result and associated text
     *
     * @param result         The result dto containing the radiation reading
     * @param isCalibrated   Flag indicating whether the result is calibrated
     * @param viewingOldView Flag indicating viewing old results or not
     */
    public void setResult(@Nullable Result result, boolean isCalibrated, boolean viewingOldView) {

        // A null result leaves all three ids as they were.
        if (null != result) {
            boolean isLimit = result.isLimit();
            switch (result.getResultPresented()) {
                // Old and fresh records get separate wording; for a fresh clear result the caption
                // stresses that no immediate action is needed.
                case CLEAR:
                    mActionStringId = (viewingOldView ?
                            R.string.instructions_no_immediate_action_required_viewed_later :
                            R.string.instructions_no_immediate_action_required);
                    mCaptionStringId = (viewingOldView ?
                            R.string.caption_all_clear :
                            R.string.caption_no_immediate_action_required);
                    mInstructionsStringId = (viewingOldView ?
                            R.string.instructions_no_radiation_viewed_later :
                            R.string.instructions_no_radiation);
                    break;

                case ALARM:
                    // An uncalibrated reading gets the no-calibration text; a calibrated limit
                    // result gets the wording without a minimum, any other calibrated alarm the
                    // full elevated-radiation text.
                    if (isCalibrated) {
                        if (isLimit) {
                            mActionStringId = (viewingOldView ?
                                    R.string.instructions_elevated_radiation_no_minimum_viewed_later :
                                    R.string.instructions_elevated_radiation_no_minimum);
                        } else {
                            mActionStringId = (viewingOldView ?
                                    R.string.instructions_elevated_radiation_viewed_later :
                                    R.string.instructions_elevated_radiation);
                        }
                    } else {
                        mActionStringId = (viewingOldView ?
                                R.string.instructions_no_calibration_viewed_later :
                                R.string.instructions_no_calibration);
                    }
                    // The caption is the same whether the record is old or fresh.
                    mCaptionStringId = R.string.caption_radiation_detected;
                    if (viewingOldView) {
                        mInstructionsStringId = R.string.instructions_dangerous_location_viewed_later;
                    } else {
                        // The mode is compared in millisieverts: a reading below what DoseRateUnit
                        // converts 1 millirad to gets the low-danger instruction, anything at or
                        // above it the full one.
                        if (result.getRadiationMode() < DoseRateUnit.MILLIRADS.toMilliSieverts(1.0f)) {
                            mInstructionsStringId = R.string.instructions_dangerous_location_low;
                        } else {
                            mInstructionsStringId = R.string.instructions_dangerous_location;
                        }
                    }
                    break;

                // Covers UNCLEAR and any other state, all asking for a repeat measurement.
                default:
                    mActionStringId = (viewingOldView ?
                            R.string.instructions_repeat_measurement_viewed_later :
                            R.string.instructions_repeat_measurement);
                    mCaptionStringId = R.string.caption_reading_unclear;
                    mInstructionsStringId = (viewingOldView ?
                            R.string.instructions_reading_unclear_viewed_later :
                            R.string.instructions_reading_unclear);
                    break;
            }
        }
    }

}
