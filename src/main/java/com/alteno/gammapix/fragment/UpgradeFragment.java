/*
 * Shows or hides an upgrade notice panel, based on an integer type passed through the fragment's
 * arguments. newInstance stores the type in the argument bundle. onCreateView reads it back
 * through processArguments before inflating the layout, then setupView uses it to set the panel's
 * visibility and text.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteno.gammapix.R;

public class UpgradeFragment extends Fragment {

	public static final int UPGRADE_FRAGMENT_DEFAULT = 0;
	public static final int UPGRADE_FRAGMENT_SETTINGS = 1;

	private static final String UPGRADE_FRAGMENT_TYPE_KEY = "UpgradeFragmentType";

	/**
	 * Starting at the default type keeps the panel hidden when no type is supplied.
	 */
	private int mType = UPGRADE_FRAGMENT_DEFAULT;

	private RelativeLayout mUpgradeRelativeLayout;
	private TextView mUpgradeTitleTextView;
	private TextView mUpgradeDescriptionTextView;

	@NonNull
	public static UpgradeFragment newInstance(final int type) {
		final UpgradeFragment fragment = new UpgradeFragment();

		final Bundle args = new Bundle();
		args.putInt(UPGRADE_FRAGMENT_TYPE_KEY, type);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		processArguments();

		final View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

		mUpgradeRelativeLayout = view.findViewById(R.id.upgradeRelativeLayout);
		mUpgradeTitleTextView = view.findViewById(R.id.upgradeTitleTextView);
		mUpgradeDescriptionTextView = view.findViewById(R.id.upgradeDescriptionTextView);

		setupView();

		return view;
	}

	public void processArguments() {
		final Bundle args;
		// A missing bundle or key leaves mType at its current value.
		if ((args = getArguments()) != null) {
			if (args.containsKey(UPGRADE_FRAGMENT_TYPE_KEY)) {
				mType = args.getInt(UPGRADE_FRAGMENT_TYPE_KEY);
			}
		}
	}

	private void setupView() {

		// 0 means no text to set; the checks after the switch skip setText then, so the layout's
		// own text remains.
		int title = 0;
		int description = 0;
		// Any type other than the two constants falls into the default branch and hides the panel.
		switch (mType) {
			case UPGRADE_FRAGMENT_DEFAULT:
			default:
				if (mUpgradeRelativeLayout != null) {
					mUpgradeRelativeLayout.setVisibility(View.GONE);
				}
				break;
			case UPGRADE_FRAGMENT_SETTINGS:
				title = R.string.updating;
				description = R.string.updating_settings;
				if (mUpgradeRelativeLayout != null) {
					mUpgradeRelativeLayout.setVisibility(View.VISIBLE);
				}
				break;
		}

		if (mUpgradeTitleTextView != null && title > 0) {
			mUpgradeTitleTextView.setText(title);
		}

		if (mUpgradeDescriptionTextView != null && description > 0) {
			mUpgradeDescriptionTextView.setText(description);
		}
	}
}
