/*
 * Shows one of three error messages with a matching button arrangement. A caller selects the
 * message with asLowQuality, asChanged or asMoreCameraUncovered before the view is created.
 * onCreateView finds the views, then setupView maps the state to title and summary ids and
 * switches between a lone done button and a back-button layout. The state is not saved, and the
 * setters do not refresh a view that already exists.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteno.gammapix.R;

/**
 * Shows user an error title and summary with the matching buttons.
 */

public class ErrorMoreFragment extends Fragment {

    private enum State {
        LOW_QUALITY,
        GAIN_CHANGED,
        UNCOVERED
    }
    /**
     * Set through the as... methods and switched on by setupView.
     */
    private State mState;

    private int mTitleStringId = 0;
    private int mSummaryStringId = 0;
    private TextView mErrorTitleTextView;
    private TextView mErrorSummaryTextView;
    private Button mDoneAloneButton;
    private RelativeLayout mButtonBackRelativeLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_more, container, false);

        mErrorTitleTextView = view.findViewById(R.id.moreErrorTitleTextView);
        mErrorSummaryTextView = view.findViewById(R.id.moreErrorSummaryTextView);
        mDoneAloneButton = view.findViewById(R.id.doneAloneButton);
        mButtonBackRelativeLayout = view.findViewById(R.id.buttonBackRelativeLayout);

        // Runs after all four views are looked up, so its visibility and text changes reach them.
        setupView();
        return view;
    }


    /**
     * LOW_QUALITY and GAIN_CHANGED share caption_error and show only the done button. UNCOVERED
     * shows how-to-cover text with the back layout instead. Hidden controls use GONE, so they take
     * no layout space.
     */
    private void setupView() {

        switch (mState) {

            case LOW_QUALITY:
                mTitleStringId = R.string.caption_error;
                mSummaryStringId = R.string.dialog_noisy_device;
                if (mDoneAloneButton != null) mDoneAloneButton.setVisibility(View.VISIBLE);
                if (mButtonBackRelativeLayout != null) mButtonBackRelativeLayout.setVisibility(View.GONE);
                break;

            case GAIN_CHANGED:
                mTitleStringId = R.string.caption_error;
                mSummaryStringId = R.string.dialog_gain_changed;
                if (mDoneAloneButton != null) mDoneAloneButton.setVisibility(View.VISIBLE);
                if (mButtonBackRelativeLayout != null) mButtonBackRelativeLayout.setVisibility(View.GONE);
                break;

            case UNCOVERED:
                mTitleStringId = R.string.caption_how_to_cover;
                mSummaryStringId = R.string.instruction_how_to_cover;
                if (mDoneAloneButton != null) mDoneAloneButton.setVisibility(View.GONE);
                if (mButtonBackRelativeLayout != null) mButtonBackRelativeLayout.setVisibility(View.VISIBLE);
                break;
        }

        // Guarded, so a missing view or an id left at 0 keeps the layout's own text.
        if ((mErrorTitleTextView != null) && (mTitleStringId > 0)) {
            mErrorTitleTextView.setText(mTitleStringId);
        }
        if ((mErrorSummaryTextView != null) && (mSummaryStringId > 0)) {
            mErrorSummaryTextView.setText(mSummaryStringId);
        }
    }

    /**
     * Records the state only; it takes effect at the next onCreateView.
     */
    public void asLowQuality() {
        mState = State.LOW_QUALITY;
    }

    public void asMoreCameraUncovered() {
        mState = State.UNCOVERED;
    }

    public void asChanged() {
        mState = State.GAIN_CHANGED;
    }
}
