/*
 * Shows one of three consent pages (personalized ads, automatic bug reporting or data sharing)
 * with the same layout. The caller picks the page with one of the as... methods before the view is
 * created. onCreateView then restores the type from the saved state if there is one. It calls
 * establishType to choose the title and summary strings and to toggle the views for that type, and
 * sets the texts. onSaveInstanceState stores the type so a rebuilt fragment shows the same page.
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

public class PrivacyConsentFragment extends Fragment {
    public enum ConsentViewType {
        PERSONALIZED_ADS,
        AUTOMATIC_BUG_REPORTING,
        SHARE_DATA
    }

    private TextView mTitleTextView;
    private TextView mSummaryTextView;

    /**
     * Read only in onCreateView, so changing it later doesn't alter a view that already exists.
     * It is kept in the saved state, so a fragment the system rebuilds shows the same page.
     */
    private ConsentViewType mConsentViewType;
    /**
     * Bundle key under which the consent type is saved and restored as a Serializable enum.
     */
    private static final String KEY_CONSENT_VIEW_TYPE = "consentViewType";

    // Views whose visibility depends on the consent type; each use checks them for null.
    private Button mButtonUnderstandConsent;
    private TextView mConsentChangeTextView;
    private RelativeLayout mConsentButtonsRelativeLayout;

    /**
     * Zero means no string was chosen; onCreateView then leaves the layout's own text in place.
     */
    private int mTitleStringId = 0;
    private int mSummaryStringId = 0;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =
                inflater.inflate(R.layout.fragment_privacy_consent, container, false);

        mTitleTextView = view.findViewById(R.id.consentTitleTextView);
        mSummaryTextView = view.findViewById(R.id.consentSummaryTextView);

        mButtonUnderstandConsent = view.findViewById(R.id.buttonUnderstandConsent);
        mConsentChangeTextView = view.findViewById(R.id.consentChangeTextView);
        mConsentButtonsRelativeLayout = view.findViewById(R.id.consentButtonsRelativeLayout);

        // A saved type replaces any type set by the as... methods, so a fragment the system
        // rebuilds keeps its page.
        if (savedInstanceState != null) {
            mConsentViewType = (ConsentViewType) savedInstanceState.getSerializable(KEY_CONSENT_VIEW_TYPE);
        }
        // Must run after the findViewById calls above, because it changes the visibility of those
        // views, and before the setText calls, because it picks the string ids they use.
        establishType();

        if ((mTitleTextView != null)
                && (mTitleStringId > 0)) {
            mTitleTextView.setText(mTitleStringId);
        }

        if ((mSummaryTextView != null)
                && (mSummaryStringId > 0)) {
            mSummaryTextView.setText(mSummaryStringId);
        }

        return view;
    } // onCreateView

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when it is null, in which case a restored fragment gets null back.
        outState.putSerializable(KEY_CONSENT_VIEW_TYPE, mConsentViewType);
    }

    /**
     * Precondition: mConsentViewType must be set, by an as... method or from the saved state,
     * before this runs, because the switch needs a value. The two toggle cases show the change
     * text and the buttons and hide the understand button; SHARE_DATA does the opposite.
     */
    private void establishType() {
        switch (mConsentViewType) {
            case PERSONALIZED_ADS:
                mTitleStringId = R.string.title_consent_ads;
                mSummaryStringId = R.string.summary_consent_ads;

                // buttonUnderstandConsent is only used for sharing data
                if (mButtonUnderstandConsent != null) {
                    mButtonUnderstandConsent.setVisibility(View.GONE);
                }

                // These aren't used for sharing data
                if (mConsentChangeTextView != null) {
                    mConsentChangeTextView.setVisibility(View.VISIBLE);
                }

                if (mConsentButtonsRelativeLayout != null) {
                    mConsentButtonsRelativeLayout.setVisibility(View.VISIBLE);
                }

                break;
            case AUTOMATIC_BUG_REPORTING:
                mTitleStringId = R.string.title_consent_automatic_bug_reporting;
                mSummaryStringId = R.string.summary_consent_automatic_bug_reporting;

                // buttonUnderstandConsent is only used for sharing data
                if (mButtonUnderstandConsent != null) {
                    mButtonUnderstandConsent.setVisibility(View.GONE);
                }

                // These aren't used for sharing data
                if (mConsentChangeTextView != null) {
                    mConsentChangeTextView.setVisibility(View.VISIBLE);
                }

                if (mConsentButtonsRelativeLayout != null) {
                    mConsentButtonsRelativeLayout.setVisibility(View.VISIBLE);
                }

                break;
            // The data-sharing page shows only the understand button, in place of the change text
            // and the button group.
            case SHARE_DATA:
                mTitleStringId = R.string.title_consent_share_data;
                mSummaryStringId = R.string.summary_consent_share_data;

                // buttonUnderstandConsent is only used for sharing data
                if (mButtonUnderstandConsent != null) {
                    mButtonUnderstandConsent.setVisibility(View.VISIBLE);
                }

                // These aren't used for sharing data
                if (mConsentChangeTextView != null) {
                    mConsentChangeTextView.setVisibility(View.GONE);
                }

                if (mConsentButtonsRelativeLayout != null) {
                    mConsentButtonsRelativeLayout.setVisibility(View.GONE);
                }

                break;
        }
    } // establishType

    /**
     * Must be called before the view is created; a later call only takes effect the next time
     * onCreateView runs.
     */
    public void asAdConsent() {
        mConsentViewType = ConsentViewType.PERSONALIZED_ADS;
    }

    public void asAutomaticBugReportingConsent() {
        mConsentViewType = ConsentViewType.AUTOMATIC_BUG_REPORTING;
    }

    public void asShareDataConsent() {
        mConsentViewType = ConsentViewType.SHARE_DATA;
    }
}
