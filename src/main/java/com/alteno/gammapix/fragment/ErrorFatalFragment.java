/*
 * Shows one fatal error screen chosen by a state, and for the missing-camera case also drives the
 * camera permission request. A caller picks the error with one of the as... methods before the
 * view is created. onCreateView restores the state from the saved bundle when there is one,
 * establishState maps it to a title and summary string id, and those ids are set on the two text
 * views. onStart requests the camera permission while the state is NO_CAMERA, sometimes after a
 * rationale dialog. If that permission is refused, onRequestPermissionsResult offers a button that
 * opens this app's system settings page.
 */
package com.alteno.gammapix.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.Utilities;

/**
 * Shows the following errors:
 * 1. user has disabled the camera
 */

public class ErrorFatalFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 10;
    /**
     * Request code used when this app's settings page is opened from the denial dialog.
     */
    private static final int REQUEST_APP_SETTINGS = 168;
    /**
     * Bundle key for the serialized State.
     */
    private static final String KEY_STATE = "state";

    private enum State {
        NO_CAMERA,
        NO_NETWORK,
        LICENSE_EXPIRED,
        BAD_DATE,
        LICENSE_INVALID,
        INSUFFICIENT_DATA,
        ANALYSIS_FAILED,
        BAD_MOMENTS
    }

    /**
     * Must be set by one of the as... methods before onCreateView. establishState switches on it,
     * and a null state throws NullPointerException. It is kept in the saved state, so a fragment
     * the system rebuilds shows the same error.
     */
    private State mState;
    /**
     * 0 means no string chosen; both ids are applied only when positive.
     */
    private int mTitleStringId = 0;
    private int mSummaryStringId = 0;
    private TextView mErrorFatalTitleTextView;
    private TextView mErrorFatalInstructionsTextView;

    /**
     * Acts only on REQUEST_CAMERA with exactly one result, and only when that result is a denial;
     * a grant needs no action here. The dialog is built on the UI thread through runOnUiThread.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length == 1  && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setMessage(getString(R.string.permission_camera_needed)).setIcon(R.drawable.icon);
                        builder.setPositiveButton(getText(R.string.menu_settings), new DialogInterface.OnClickListener() {
                            public void onClick(@NonNull DialogInterface dialog, int which) {
                                // The "package:" URI points the system settings screen at this
                                // app's details page; it opens in a new task.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + requireActivity().getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, REQUEST_APP_SETTINGS);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_fatal, container, false);

        mErrorFatalTitleTextView = view.findViewById(R.id.errorFatalTitleTextView);
        mErrorFatalInstructionsTextView = view.findViewById(R.id.errorFatalInstructionsTextView);

        if (savedInstanceState != null) {
            // Restored before establishState, so the switch has a state when the system recreates
            // the fragment.
            mState = (State) savedInstanceState.getSerializable(KEY_STATE);
        }
        // Must run before the setText calls below, because it fills both string ids.
        establishState();
        if ((mErrorFatalTitleTextView != null) && (mTitleStringId > 0))
            mErrorFatalTitleTextView.setText(mTitleStringId);
        if ((mErrorFatalInstructionsTextView != null) && (mSummaryStringId > 0))
            mErrorFatalInstructionsTextView.setText(mSummaryStringId);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is stored as Serializable and read back in onCreateView.
        outState.putSerializable(KEY_STATE, mState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (State.NO_CAMERA == mState) {
            requestCameraPermission();
        }
    }

    /**
     * Does nothing if the camera permission is already granted. When the system says a rationale
     * should be shown, an OK dialog explains the need first and requests on click; otherwise it
     * requests directly. The fragment's own requestPermissions routes the result to this
     * fragment's onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        String permission = Manifest.permission.CAMERA;

        if (ContextCompat.checkSelfPermission(requireActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {

            Utilities.Log("CAMERA permission has NOT been granted. Requesting permission.");

            // If we should give explanation of requested permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setMessage(getString(R.string.permission_camera_rationale)).setIcon(R.drawable.icon);
                        builder.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(@NonNull DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }

    }
    /**
     * Every State value has a case that sets both ids. The three license cases share
     * caption_invalid_license and differ only in their summary.
     */
    private void establishState() {
        switch (mState) {
            case NO_CAMERA:
                mTitleStringId = R.string.camera_error_caption;
                mSummaryStringId = R.string.camera_error_message;
                break;

            case NO_NETWORK:
                mTitleStringId = R.string.result_network_unavailable;
                mSummaryStringId = R.string.network_unavailable;
                break;

            case LICENSE_EXPIRED:
                mTitleStringId = R.string.caption_invalid_license;
                mSummaryStringId = R.string.instructions_license_expired;
                break;

            case BAD_DATE:
                mTitleStringId = R.string.caption_invalid_license;
                mSummaryStringId = R.string.instructions_check_date;
                break;

            case LICENSE_INVALID:
                mTitleStringId = R.string.caption_invalid_license;
                mSummaryStringId = R.string.instructions_license_invalid;
                break;

            case INSUFFICIENT_DATA:
                // Same title and summary ids as LOW_QUALITY in ErrorMoreFragment.
                mTitleStringId = R.string.caption_error;
                mSummaryStringId = R.string.dialog_noisy_device;
                break;

            case ANALYSIS_FAILED:
                mTitleStringId = R.string.caption_analysis_failed;
                mSummaryStringId = R.string.dialog_analysis_failed;
                break;

            case BAD_MOMENTS:
                mTitleStringId = R.string.caption_false_positive;
                mSummaryStringId = R.string.instructions_false_positive;
                break;
        }
    }

    /**
     * These setters only record the state and do not refresh a view that already exists, so they
     * are called before onCreateView.
     */
    public void asNoCamera() {
        mState = State.NO_CAMERA;
    }

    public void asNoNetwork() {
        mState = State.NO_NETWORK;
    }

    public void asLicenseExpired() {
        mState = State.LICENSE_EXPIRED;
    }

    public void asBadDate() {
        mState = State.BAD_DATE;
    }

    public void asLicenseInvalid() {
        mState = State.LICENSE_INVALID;
    }

    public void asInsufficientData() {
        mState = State.INSUFFICIENT_DATA;
    }

    public void asAnalysisFailed() {
        mState = State.ANALYSIS_FAILED;
    }

    public void asBadMoments() {
        mState = State.BAD_MOMENTS;
    }

}
