/*
 * Shows live measurement results on a RealTimeGraph beside a stage-weighted progress bar, and
 * switches among processing, paused and finished panels. The screen state lives in the private
 * State enum. setAsProcessing, pauseProgressBar, resumeProgressBar and setAsFinished all go
 * through setState, which stores the state and reapplies setupView. Incoming results are kept in a
 * list, so onCreateView can replay them onto a newly inflated graph. setProgressBar scales by the
 * counts stored by setStageText, so stages must be reported before per-stage progress.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.RealTimeGraph;
import com.alteno.magnesium.Result;

import java.util.ArrayList;

public class RealTimeFragment extends ResultFragment {
	private LinearLayout mInterruptLinearLayout, mProgressLinearLayout, mDoneLinearLayout;
	private TextView     mProgressTitleTextView, mDoneTitleTextView;
	private Button       mRealTimeCancelButton, mInterruptRealTimeDoneButton, mInterruptRealTimeResumeButton;
	private ProgressBar  mProgressBar, mRealtimeCircleProgressBar;
	private RelativeLayout mRealTimeRelativeLayout;
	private RealTimeGraph mRealTimeGraph;
	/**
	 * Stages are 1-based; both counts are zero until setStageText is called.
	 */
	private int            mTotalStages = 0, mCurrentStage = 0;
	/**
	 * Starts in PROCESSING, so the first inflated view shows the measuring panel.
	 */
	private State          mState  = State.PROCESSING;
	/**
	 * Holds every result received, so the graph can be rebuilt whenever the view is inflated
	 * again.
	 */
	private ArrayList<Result> mRealTimeResults = new ArrayList<>();
	private String           mLocationString;
	@Nullable
	private String           mTitle = null;

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_realtime, container, false);
		mRealTimeGraph = rootView.findViewById(R.id.realTimeGraph);
		mInterruptLinearLayout = rootView.findViewById(R.id.interuptRealTimeLinearLayout);
		mProgressLinearLayout = rootView.findViewById(R.id.realTimeLinearLayout);
		mProgressTitleTextView = rootView.findViewById(R.id.realTimeTitleTextView);
		mProgressBar = rootView.findViewById(R.id.realTimeProgressBar);
		mDoneLinearLayout = rootView.findViewById(R.id.realTimeDoneLinearLayout);
		mDoneTitleTextView = rootView.findViewById(R.id.realTimeDoneTextView);
		mRealTimeRelativeLayout = rootView.findViewById(R.id.realTimeRelativeLayout);
		mRealtimeCircleProgressBar = rootView.findViewById(R.id.realtimeCircleProgressBar);
		mRealTimeCancelButton = rootView.findViewById(R.id.realTimeCancelButton);
		mInterruptRealTimeResumeButton = rootView.findViewById(R.id.interuptRealTimeResumeButton);
		mInterruptRealTimeDoneButton = rootView.findViewById(R.id.interuptRealTimeDoneButton);
		setupView();
		// Each inflation creates a new graph, so the stored results are replayed, including any
		// that arrived while no view existed.
		if (mRealTimeResults != null && !mRealTimeResults.isEmpty()) {
			for(final Result result : mRealTimeResults) {
				if (mRealTimeGraph != null) {
					mRealTimeGraph.addRealTimeResults(result);
				}
			}
		}
		return rootView;
	}

	private void setupView() {
		switch (mState) {
		case PAUSED:
			if (mProgressTitleTextView != null) {
				mProgressTitleTextView.setText(R.string.caption_data_collection_interrupted);
			}
			if (mProgressLinearLayout != null) {
				mProgressLinearLayout.setVisibility(View.GONE);
			}
			if (mInterruptLinearLayout != null) {
				if (mInterruptRealTimeResumeButton != null) {
					mInterruptRealTimeResumeButton.setEnabled(true);
				}
				if (mInterruptRealTimeDoneButton != null) {
					mInterruptRealTimeDoneButton.setEnabled(true);
				}
				mInterruptLinearLayout.setVisibility(View.VISIBLE);
			}
			if (mDoneLinearLayout != null) {
				mDoneLinearLayout.setVisibility(View.GONE);
			}
			if (mRealtimeCircleProgressBar != null) {
				mRealtimeCircleProgressBar.setVisibility(View.GONE);
			}
			break;
		case FINISHED:
			if (mDoneLinearLayout != null) {
				mDoneLinearLayout.setVisibility(View.VISIBLE);
			}
			if (mInterruptLinearLayout != null) {
				mInterruptLinearLayout.setVisibility(View.GONE);
			}
			if (mProgressLinearLayout != null) {
				mProgressLinearLayout.setVisibility(View.GONE);
			}
			if (mProgressTitleTextView != null && mTitle != null) {
				mProgressTitleTextView.setText(mTitle);
			}
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
			if (mRealtimeCircleProgressBar != null) {
				mRealtimeCircleProgressBar.setVisibility(View.GONE);
			}
			// Only a positive resource id is applied; otherwise the done text keeps its layout
			// value.
			final int instructions = getInstructionsId();
			if (mDoneTitleTextView != null && instructions > 0) {
				mDoneTitleTextView.setText(instructions);
			}
			break;
		case PROCESSING:
		default:
			if (mProgressTitleTextView != null) {
				mProgressTitleTextView.setText(R.string.caption_measuring_radiation);
			}
			if (mInterruptLinearLayout != null) {
				mInterruptLinearLayout.setVisibility(View.GONE);
			}
			if (mProgressLinearLayout != null) {
				if (mRealTimeCancelButton != null) {
					mRealTimeCancelButton.setEnabled(true);
				}
				mProgressLinearLayout.setVisibility(View.VISIBLE);
			}
			if (mDoneLinearLayout != null) {
				mDoneLinearLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	public void addRealTimeResults(final Result result) {
		mRealTimeResults.add(result);
		if (mRealTimeGraph != null) {
			mRealTimeGraph.addRealTimeResults(result);
		}
	}

	/**
	 * The list is stored as given, not copied, so later addRealTimeResults calls append to the
	 * caller's list.
	 */
	public void setRealTimeResults(final ArrayList<Result> results) {
		this.mRealTimeResults = results;
		if (mRealTimeGraph != null) {
			mRealTimeGraph.setRealTimeResults(results);
		}
	}

	public void setAsFinished() {
		setState(State.FINISHED);
	}

	/**
	 * Every state change passes through here, so the panels match mState whenever the view exists.
	 */
	private void setState(final State state) {
		this.mState = state;
		setupView();
	}

	public void setAsProcessing() {
		setState(State.PROCESSING);
	}

	public void pauseProgressBar() {
		setState(State.PAUSED);
	}

	public void setProgressBar(final int progress) {
		// Completed stages give the base, and progress within the current stage adds its share:
		// stage 2 of 4 at 50 gives 1/4 × 100 = 25, plus round(50/4 = 12.5) = 13, for 38.
		int value = (int)Math.round((float)(mCurrentStage-1) / mTotalStages * 100.0);
		value += Math.round((float) progress / mTotalStages);
		if (mProgressBar != null) {
			mProgressBar.setProgress(value);
		}
	}

	public void resumeProgressBar() {
		setState(State.PROCESSING);
	}

	/**
	 * Only stores the counts for setProgressBar and hides the spinner; unlike the other fragment,
	 * it shows no stage text.
	 */
	public void setStageText(final int stage, final int totalStages) {
		if (mRealtimeCircleProgressBar != null) {
			mRealtimeCircleProgressBar.setVisibility(View.GONE);
		}
		this.mCurrentStage = stage;
		this.mTotalStages = totalStages;
	}

	public void setLocationString(final String location) {
		this.mLocationString = location;
	}

	/**
	 * Visible until setStageText, pausing or finishing hides it.
	 */
	public void startProgressBar() {
		if (mRealtimeCircleProgressBar != null) {
			mRealtimeCircleProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes effect only at the next setupView in the FINISHED state, so it should be called before
	 * setAsFinished.
	 */
	public void setTitle(@Nullable final String title) {
		this.mTitle = title;
	}

	private enum State {
		PAUSED,
		PROCESSING,
		FINISHED
	}
}
