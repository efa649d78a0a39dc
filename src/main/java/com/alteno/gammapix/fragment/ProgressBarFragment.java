/*
 * Shows progress for a multi-step task in one of two modes taken from the arguments bundle written
 * by newInstance: a stage view with a horizontal bar, a percentage and a "stage x of y" line, or,
 * for the upgrade and update types, an "updating records" summary with the progress and interrupt
 * panels hidden. onCreateView reads the mode, looks up the views and applies it through setupView.
 * Callers push state through setTitle, setStageText, setUpdateText and setProgressBar, which store
 * values in fields and write to a view only when it exists. As a result, a title and stage counts
 * given before the view is created are redrawn by setupView. pauseProgressBar and
 * resumeProgressBar swap the interrupt panel and the progress panel, and startProgressBar shows a
 * spinner that the stage and update setters hide again.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alteno.gammapix.R;

import java.text.NumberFormat;

public class ProgressBarFragment extends Fragment {
	/**
	 * Bundle key under which newInstance stores the type and processArguments reads it back.
	 */
	public final static String PROGRESS_BAR_TYPE_KEY = "ProgressBarFragmentType";
	public final static int PROGRESS_BAR_STAGE = 0;
	/**
	 * setupView treats the upgrade and update types the same way.
	 */
	public final static int PROGRESS_BAR_UPGRADE = 1;
	public final static int PROGRESS_BAR_UPDATE = 5;
	private ProgressBar mProgressBar, mCircleProgressBar;
	private LinearLayout mInterruptLinearLayout, mProgressLinearLayout;
	private TextView mProgressTitleTextView, mPercentageTextView, mUpgradeSummaryTextView,
	                 mStageTextView;
	private Button mProgressCancelButton, mInterruptResumeButton, mInterruptDoneButton;
	/**
	 * Stays the stage type when no arguments or no type key were given.
	 */
	private int mType = PROGRESS_BAR_STAGE;
	/**
	 * Empty means setupView leaves the title text from the layout as it is.
	 */
	private String mProgressTitle = "";
	private int mProgress = 0;
	/**
	 * Holds a stage count or, after setUpdateText, a record count, so setupView can redraw the
	 * counter.
	 */
	private int mTotalStages = 0;
	private int mStage = 0;
	/**
	 * Set when setStageText receives the same stage twice in a row, and cleared once the
	 * "repeating" wording has been shown.
	 */
	private boolean mRepeatingText = false;

	/**
	 * Create ProgressBar
	 * @param type int Create ProgressBarFragment Type
	 * @return the new fragment.
	 */
	@NonNull
	public static ProgressBarFragment newInstance(final int type) {
		final ProgressBarFragment progressBarFragment = new ProgressBarFragment();
		final Bundle bundle = new Bundle();
		// Fragment arguments are kept by the framework when the fragment is recreated, so the type
		// survives that.
		bundle.putInt(PROGRESS_BAR_TYPE_KEY, type);
		progressBarFragment.setArguments(bundle);
		return progressBarFragment;
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Must run before setupView, which branches on mType.
		processArguments();
		final View rootView = inflater.inflate(R.layout.fragment_progress, container, false);
		mInterruptLinearLayout = rootView.findViewById(R.id.interruptLinearLayout);
		mProgressLinearLayout = rootView.findViewById(R.id.progressLinearLayout);
		mProgressTitleTextView = rootView.findViewById(R.id.progressTitleTextView);
		mProgressBar = rootView.findViewById(R.id.progressBar);
		mCircleProgressBar = rootView.findViewById(R.id.circleProgressBar);
		mPercentageTextView = rootView.findViewById(R.id.percentageTextView);
		mStageTextView = rootView.findViewById(R.id.stageTextView);
		mUpgradeSummaryTextView = rootView.findViewById(R.id.upgradeSummaryTextView);
		mProgressCancelButton = rootView.findViewById(R.id.progressCancelButton);
		mInterruptResumeButton = rootView.findViewById(R.id.interruptResumeButton);
		mInterruptDoneButton = rootView.findViewById(R.id.interruptDoneButton);
		// Runs after every lookup, because setupView skips any view that is still null.
		setupView();
		return rootView;
	}


	public void processArguments() {
		if (getArguments() != null) {
			final Bundle bundle = getArguments();
			if (bundle.containsKey(PROGRESS_BAR_TYPE_KEY)) {
				mType = bundle.getInt(PROGRESS_BAR_TYPE_KEY);
			}
		}
	}

	private void setupView() {
		if (mType == PROGRESS_BAR_UPGRADE || mType == PROGRESS_BAR_UPDATE) {
			if (mProgressTitleTextView != null) {
				mProgressTitleTextView.setText(R.string.updating);
			}
			if (mProgressLinearLayout != null) {
				mProgressLinearLayout.setVisibility(View.GONE);
			}
			if (mInterruptLinearLayout != null) {
				mInterruptLinearLayout.setVisibility(View.GONE);
			}
			if (mUpgradeSummaryTextView != null) {
				mUpgradeSummaryTextView.setVisibility(View.VISIBLE);
				mUpgradeSummaryTextView.setText(R.string.updating_records);
			}
			// A single stage shows no counter; for example, with totalStages 1 the stage line
			// keeps its layout text.
			if (mStageTextView != null && mTotalStages > 1) {
				mStageTextView.setText(String.format(getString(R.string.updating_x_of_y),
				                                     mStage,
				                                     mTotalStages));
			}
		} else {
			if (mUpgradeSummaryTextView != null) {
				mUpgradeSummaryTextView.setVisibility(View.GONE);
			}
			// An empty title leaves the layout's title text in place instead of blanking it.
			if (!mProgressTitle.isEmpty()) {
				if (mProgressTitleTextView != null) {
					mProgressTitleTextView.setText(mProgressTitle);
				}
			}
			if (mStageTextView != null && mTotalStages > 1) {
				// Consumes the flag set by setStageText so that only one redraw uses the
				// "repeating" wording.
				if (mRepeatingText) {
					mStageTextView.setText(String.format(getString(R.string.repeating_stage_x_of_y),
					                                     mStage, mTotalStages));
					mRepeatingText = false;
				} else {
					mStageTextView.setText(String.format(getString(R.string.stage_x_of_y),
					                                     mStage,
					                                     mTotalStages));
				}
			}
		}
	}

	/**
	 * Replaces the progress panel and spinner with the interrupt panel, and re-enables its two
	 * buttons before it is shown.
	 */
	public void pauseProgressBar() {
		if (mProgressTitleTextView != null) {
			mProgressTitleTextView.setText(R.string.caption_data_collection_interrupted);
		}
		if (mProgressLinearLayout != null) {
			mProgressLinearLayout.setVisibility(View.GONE);
		}
		if (mCircleProgressBar != null) {
			mCircleProgressBar.setVisibility(View.GONE);
		}
		if (mInterruptLinearLayout != null) {
			if (mInterruptDoneButton != null) {
				mInterruptDoneButton.setEnabled(true);
			}
			if (mInterruptResumeButton != null) {
				mInterruptResumeButton.setEnabled(true);
			}
			mInterruptLinearLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expects a 0–100 value: 45 becomes 0.45, which the locale's percent format renders, for
	 * example, as "45%".
	 */
	public void setProgressBar(final int progress) {
		this.mProgress = progress;
		if (mProgressBar != null) {
			mProgressBar.setProgress(mProgress);
		}
		if (mPercentageTextView != null) {
			mPercentageTextView.setText(NumberFormat.getPercentInstance()
			                            .format(progress / 100.));
		}
	}

	public void setStageText(final int stage, final int totalStages) {
		// Comparing with the previous stage before overwriting it marks a repeat; calling with
		// stage 2 and then stage 2 again shows the "repeating" text on the second call.
		if (this.mStage == stage) {
			mRepeatingText = true;
		}
		this.mStage = stage;
		this.mTotalStages = totalStages;
		if (mStageTextView != null && totalStages > 1) {
			if (mRepeatingText) {
				mStageTextView.setText(String.format(getString(R.string.repeating_stage_x_of_y),
				                                     this.mStage, this.mTotalStages));
				// Reset here so that a following call with a new stage uses the normal wording.
				mRepeatingText = false;
			} else {
				mStageTextView.setText(String.format(getString(R.string.stage_x_of_y),
				                                     this.mStage,
				                                     this.mTotalStages));
			}
		}
		// The spinner shown by startProgressBar is hidden once stage information arrives.
		if (mCircleProgressBar != null) {
			mCircleProgressBar.setVisibility(View.GONE);
		}
	}

	public void setUpdateText(final int record, final int totalRecords) {
		this.mStage = record;
		this.mTotalStages = totalRecords;
		// Derives the percentage from the record counts: record 3 of 12 gives 3/12 × 100 = 25.
		this.mProgress = (int)Math.round(mStage / (float)mTotalStages * 100.0);
		// The counter needs more than one record, but the percentage and the bar below are always
		// updated.
		if (mStageTextView != null && totalRecords > 1) {
			mStageTextView.setText(String.format(getString(R.string.updating_x_of_y),
			                                     this.mStage,
			                                     this.mTotalStages));
		}
		if (mPercentageTextView != null) {
			mPercentageTextView.setText(NumberFormat.getPercentInstance()
			                            .format(mProgress / 100.));
		}
		if (mProgressBar != null) {
			mProgressBar.setProgress(mProgress);
		}
		if (mCircleProgressBar != null) {
			mCircleProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the title stored by setTitle, which is an empty string if none was set, and shows
	 * the progress panel with Cancel enabled.
	 */
	public void resumeProgressBar() {
		if (mProgressTitleTextView != null) {
			mProgressTitleTextView.setText(mProgressTitle);
		}
		if (mInterruptLinearLayout != null) {
			mInterruptLinearLayout.setVisibility(View.GONE);
		}
		if (mProgressLinearLayout != null) {
			if (mProgressCancelButton != null) {
				mProgressCancelButton.setEnabled(true);
			}
			mProgressLinearLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stored so that setupView and resumeProgressBar can reapply the title later.
	 */
	public void setTitle(final String title) {
		mProgressTitle = title;
		if (mProgressTitleTextView != null) {
			mProgressTitleTextView.setText(mProgressTitle);
		}
	}

	/**
	 * The spinner stays visible until pauseProgressBar, setStageText or setUpdateText hides it.
	 */
	public void startProgressBar() {
		if (mCircleProgressBar != null) {
			mCircleProgressBar.setVisibility(View.VISIBLE);
		}
	}
}
