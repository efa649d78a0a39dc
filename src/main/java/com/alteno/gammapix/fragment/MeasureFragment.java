/*
 * Inflates the measurement screen and chooses between the single-stage and three-stage measure
 * buttons from the user's Settings, always showing the real-time button. onCreateView only makes
 * the chosen button visible, while onResume re-reads the setting and shows one button and hides
 * the other, so a change made while the fragment was paused takes effect. Callers can show or hide
 * the progress bar with startProgressBar and stopProgressBar.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.alteno.gammapix.R;
import com.alteno.gammapix.Settings;

/**
 * Fragment for displaying the button to start a new Measurement.
 */
public class MeasureFragment extends Fragment {

    private ProgressBar mMeasureProgressBar;

    private Button mMeasureSingleStageButton;
    private Button mMeasureThreeStageButton;
    private Button mRealTimeButton;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view =
                inflater.inflate(R.layout.fragment_measure, container, false);

        mMeasureProgressBar = view.findViewById(R.id.measureProgressBar);

        // Read once here and again in onResume, because the setting can change while this fragment
        // is not in front.
        final boolean singleStage =
                Settings.isSingleStageEnabled(
                        requireContext());

        mMeasureSingleStageButton =
                view.findViewById(R.id.measureSingleStageButton);

        mMeasureThreeStageButton =
                view.findViewById(R.id.measureThreeStageButton);

        // Only makes buttons visible and never hides them, so the layout's own visibility applies
        // to the button not chosen until onResume sets both.
        if (singleStage) {
            if (null != mMeasureSingleStageButton) {
                mMeasureSingleStageButton.setVisibility(View.VISIBLE);
            }
        }

        // The real-time button is shown whatever the single-stage setting is.
        mRealTimeButton = view.findViewById(R.id.realTimeButton);

        if (null != mRealTimeButton) {
            mRealTimeButton.setVisibility(View.VISIBLE);
        }

        if (!singleStage) {
            if (null != mMeasureThreeStageButton) {
                mMeasureThreeStageButton.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets both buttons on every resume so that exactly one measure button is visible,
        // whichever value the setting had before.
        final boolean singleStage = Settings.isSingleStageEnabled(requireContext());

        if (singleStage) {
            if (null != mMeasureSingleStageButton) {
                mMeasureSingleStageButton.setVisibility(View.VISIBLE);
            }

            if (null != mMeasureThreeStageButton) {
                mMeasureThreeStageButton.setVisibility(View.GONE);
            }
        } else {
            if (null != mMeasureSingleStageButton) {
                mMeasureSingleStageButton.setVisibility(View.GONE);
            }

            if (null != mMeasureThreeStageButton) {
                mMeasureThreeStageButton.setVisibility(View.VISIBLE);
            }
        }
    } // onResume

    /**
     * Does nothing before onCreateView has found the progress bar, or when the layout has no view
     * with that id.
     */
    public void startProgressBar() {
        if (null != mMeasureProgressBar) {
            mMeasureProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void stopProgressBar() {
        if (null != mMeasureProgressBar) {
            mMeasureProgressBar.setVisibility(View.GONE);
        }
    }
} // MeasureFragment
