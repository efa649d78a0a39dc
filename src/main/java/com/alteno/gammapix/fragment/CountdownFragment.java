/*
 * Displays a seconds countdown and, optionally, a calibration title and instructions pair. Callers
 * push the remaining seconds with setCountdownSec and choose the calibration message with
 * asBackgroundReading. Both store their value in fields, so calls made before onCreateView still
 * take effect once the view is inflated, and calls made afterwards update the live views.
 * setupView turns the current State into visibility and string ids for the two calibration views.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.Utilities;

import java.util.Locale;

/**
 * Shows the countdown timer and ion reading initialization text.
 */

public class CountdownFragment extends Fragment {

    /**
     * Chooses which title and instructions pair setupView shows; of these, the shown code sets
     * only CALIBRATION and DEFAULT_CALIBRATION, through asBackgroundReading.
     */
    private enum State {
        HIDE_CALIBRATION, // calibration text hidden
        DEFAULT_CALIBRATION, // default calibration
        CALIBRATION, // background calibration
        CALIBRATION_UPDATED,
        DEFAULT_CALIBRATION_UPDATED,
        NEW_CALIBRATION
    }

    private TextView mTimeRemainingTextView;
    private TextView mCalibrationInfoTitleTextView;
    private TextView mCalibrationInstructionsTextView;
    /**
     * Last value passed to setCountdownSec, 0 until then; kept so onCreateView can display it.
     */
    private int mDurationSec;
    /**
     * The calibration views stay hidden until asBackgroundReading is called.
     */
    @NonNull
    private State mState = State.HIDE_CALIBRATION;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countdown_initialization, container, false);

        mTimeRemainingTextView = view.findViewById(R.id.timeRemainingTextView);
        if (mTimeRemainingTextView != null) {
            // Formats the stored seconds as a plain integer in the default locale, for example 30
            // as "30".
            mTimeRemainingTextView.setText(String.format(Locale.getDefault(),"%d", mDurationSec));
        }

        mCalibrationInfoTitleTextView = view.findViewById(R.id.calibrationInfoTitleTextView);
        mCalibrationInstructionsTextView = view.findViewById(R.id.calibrationInstructionsTextView);
        // Runs after both calibration views are looked up; otherwise its null checks would skip
        // them and the state would not be shown.
        setupView();
        return view;
    }

    private void setupView() {
        // The title defaults to the "available" caption, and only the default-calibration cases
        // switch it to "unavailable". The value -1 marks no instructions, so the positive-id check
        // below skips setText.
        int titleId = R.string.caption_registration_available;
        int instructionsId = -1;
        if (State.HIDE_CALIBRATION != mState) {
            if (mCalibrationInfoTitleTextView != null) mCalibrationInfoTitleTextView.setVisibility(View.VISIBLE);
            if (mCalibrationInstructionsTextView != null) mCalibrationInstructionsTextView.setVisibility(View.VISIBLE);
            switch (mState) {
                case CALIBRATION_UPDATED:
                    instructionsId = R.string.calibration_updated;
                    break;

                case CALIBRATION:
                    instructionsId = R.string.instructions_registration_available;
                    break;

                case NEW_CALIBRATION:
                    instructionsId = R.string.you_now_have_a_calibration;
                    break;

                case DEFAULT_CALIBRATION_UPDATED:
                    titleId = R.string.caption_registration_unavailable;
                    instructionsId = R.string.still_using_default_calibration;
                    break;

                // Any unlisted state is handled like DEFAULT_CALIBRATION.
                default:
                case DEFAULT_CALIBRATION:
                    titleId = R.string.caption_registration_unavailable;
                    instructionsId = R.string.instructions_registration_unavailable;
                    break;
            }
            if ((mCalibrationInfoTitleTextView != null) && (titleId > 0)) mCalibrationInfoTitleTextView.setText(titleId);
            if ((mCalibrationInstructionsTextView != null) && (instructionsId > 0)) mCalibrationInstructionsTextView.setText(instructionsId);
        } else {
            // GONE rather than INVISIBLE, so the hidden views take no layout space.
            if (mCalibrationInfoTitleTextView != null) mCalibrationInfoTitleTextView.setVisibility(View.GONE);
            if (mCalibrationInstructionsTextView != null) mCalibrationInstructionsTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Utilities.Log("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }


    /*
     * Updates the displayed number of remaining seconds.
     */
    public void setCountdownSec(int sec) {
        // Stored even when no view exists yet, so a later onCreateView shows it.
        this.mDurationSec = sec;
        if (mTimeRemainingTextView != null)
            mTimeRemainingTextView.setText(String.format(Locale.getDefault(), "%d", mDurationSec));
    }

    /**
     * true selects CALIBRATION (the "available" caption with registration instructions) and false
     * selects DEFAULT_CALIBRATION (the "unavailable" caption); either makes both calibration views
     * visible.
     */
    public void asBackgroundReading(boolean yes) {
        if (yes) {
            setState(State.CALIBRATION);
        } else {
            setState(State.DEFAULT_CALIBRATION);
        }
    }

    /**
     * Reapplies the view at once. Before onCreateView the null checks make this a no-op, and
     * onCreateView applies the stored state later.
     */
    private void setState(State state) {
        mState = state;
        setupView();
    }
}
