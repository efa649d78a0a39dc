/*
 * Acts as the measurement screen for a controller-driven state machine, keeping one child fragment
 * at a time in the detectRelativeLayout container and swapping it as states change. setController
 * wires the two sides: it registers this object as the model callback, builds a GuiModel and a
 * main-looper Handler that dispatches to it, then announces REGISTERED_UI. State changes arrive as
 * Messages carrying state and event ordinals and are reposted to that Handler. GuiModel then picks
 * the screen from the state, the event and the shared reading type. Progress, countdown and result
 * callbacks are moved onto the UI thread and routed to whichever child screen was last created,
 * while sound, vibration and dialogs give feedback.
 */
package com.alteno.gammapix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GammaPixControllerCallback;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.GammaPixModel;
import com.alteno.gammapix.LicenseUpdateResult;
import com.alteno.gammapix.R;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.activity.RegistrationActivity;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;
import java.util.Locale;

/** This fragment presents the 'measurement' views,
 * replacing them as the controller transitions
 * from one state to another.
 */
@SuppressWarnings( { "UseSparseArrays", "MissingPermission", "unused" })
public class DetectFragment extends Fragment implements GammaPixModel {

    // Sound pool created in the constructor and used from the short-lived threads that beep
    // starts; released in onDestroy.
    private final SoundPool mSoundPool;
    // Sample id returned by SoundPool.load in onCreateView; it stays 0 until then, and beep plays
    // nothing while it is not positive.
    private int mBellSound;
    // Set by the load-complete listener; beep plays only once this is true, so nothing is played
    // before the pool reports a finished load.
    private boolean mIsSoundLoaded = false;
    // Controller that receives events such as REGISTERED_UI, START_MEASUREMENT, DISMISS_BUTTON and
    // GOTO_START; setController must have run before any path here triggers an event.
    private GammaPixControllerCallback mController;
    // Handler on the main looper with mUIModel as its callback, so state messages end up handled
    // on the UI thread; null until setController, and handleMessage drops messages while it is
    // null.
    private Handler mHandler;
    // Null until setController; most model callbacks test it and skip their update before then.
    private GuiModel mUIModel;
    // Indeterminate dialog shown while the camera recovers from a gain change; set back to null
    // when dismissed, so repeated dismiss requests do nothing.
    @Nullable
    private ProgressDialog mResetCameraProgressDialog;
    // Horizontal dialog for camera prewarm; it exists between PREWARM_START and PREWARM_STOP, and
    // setPrewarmProgressBar updates it only while it is non-null.
    private ProgressDialog mPrewarmCameraProgressDialog;
    // Reading type that decides which child screen gets progress and stage updates. Set by the
    // three mode-button events and by START when no background is stored; it is null before
    // either, and null matches none of the named types in the routing checks.
    private ReadingType mReadingType;
    // Spinner from the fragment layout shown until the first real screen is in place; most screen
    // changes hide it and FINISH_EARLY shows it again.
    private ProgressBar mStartProgressBar;
    // Vibration length in milliseconds used by vibrate.
    private static final int VIBRATE_MSEC = 500;
    // Receives the result id when showResults fires; if it is unset, the controller still gets
    // DISMISS_BUTTON but nothing is displayed.
    private ShowResultListener mShowResultListener;

    /**
     * Interface definition for a callback to be invoked when result to be shown.
     */
    public interface ShowResultListener {
        /**
         * Called when result ready to show.
         */
        void onResult(long resultId);
    }

    // The SoundPool belongs to this fragment instance and is created before any view exists. The
    // sample itself is loaded in onCreateView, and the pool is released in onDestroy.
    public DetectFragment() {
        //noinspection deprecation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and later use the builder, so the bell is tagged with sonification audio
            // attributes rather than a raw stream type.
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build());
            mSoundPool = builder.build();
        } else {
            // Older releases use the deprecated constructor: at most one simultaneous stream,
            // played on the notification stream, with quality argument 0.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        }
        // The listener runs for each finished load; its status argument is not examined, so any
        // completion marks the bell as loaded.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(
                SoundPool soundPool,
                int sampleId,
                int status) {
                mIsSoundLoaded = true;
            }
        });
    }

    // GammaPixModel

    public void setController(final GammaPixControllerCallback controller) {
        this.mController = controller;
        // Registration comes first so the controller already knows this model when it receives
        // REGISTERED_UI.
        this.mController.registerModelCallback(this);
        this.mUIModel = new GuiModel();
        // The Handler is bound to the main looper whatever thread calls setController, so
        // GuiModel.handleMessage runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper(), mUIModel);
        // Triggered last: mUIModel and mHandler already exist, so any message produced in response
        // is reposted rather than dropped by handleMessage's null check.
        this.mController.triggerEvent(Event.REGISTERED_UI);
    }

    @NonNull
    @Override
    public String getName() {
        return "DetectFragment";
    }

    // Fragment

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detect, container, false);
        view.setBackgroundResource(R.drawable.background_detect);
        mStartProgressBar = view.findViewById(R.id.startProgressBar);
        // A new sample is loaded each time the view is created, at priority 1; its id lands in
        // mBellSound and the listener sets mIsSoundLoaded when loading ends.
        mBellSound = mSoundPool.load(requireContext(), R.raw.done, 1);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pool built in the constructor is released after super.onDestroy and is not recreated
        // for this instance.
        mSoundPool.release();
    }

    // User-event handlers

    /**
     * Handle fatal error that invalidates the measurement attempt.
     *
     * @param gammaPixError   GammaPix error
     * @param gammaPixLicenseError   License error
     */
    @Override
    public void handleReadingError(@Nullable GammaPixError gammaPixError, @NonNull GammaPixLicenseError gammaPixLicenseError) {
        // Only the three licence-related errors get a fatal licence screen; any other error,
        // including a null one, sends the controller back with GOTO_START.
        if (gammaPixError == GammaPixError.LICENSE_UNAVAILABLE ||
            gammaPixError == GammaPixError.INVALID_LICENSE ||
            gammaPixError == GammaPixError.SLF_MISSING) {
            ErrorFatalFragment errorFatalFragment = new ErrorFatalFragment();
            // The licence detail picks the message: the two clock checks show a bad-date screen,
            // an expired end date shows the expired screen, the two network-related cases show
            // no-network, and anything else shows an invalid licence.
            switch (gammaPixLicenseError) {
                case NOW_BEFORE_START_DATE:
                case NOW_BEFORE_LAST_ACCESS:
                    errorFatalFragment.asBadDate();
                    break;
                case NOW_AFTER_END_DATE:
                    errorFatalFragment.asLicenseExpired();
                    break;
                case TOO_MANY_SLFLESS:
                case NETWORK_LICENSE_MISMATCH:
                    errorFatalFragment.asNoNetwork();
                    break;
                default:
                    errorFatalFragment.asLicenseInvalid();
            }
            final FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // commitAllowingStateLoss lets the swap happen even after the host has saved its
            // state, at the cost of the change not being kept in that saved state; every screen
            // swap here uses it.
            ft.replace(R.id.detectRelativeLayout, errorFatalFragment).commitAllowingStateLoss();
        } else {
            if (gammaPixError != null) {
                gammaPixError.toString();
            }
            if (gammaPixLicenseError != null) {
                gammaPixLicenseError.toString();
            }
            mController.triggerEvent(Event.GOTO_START);
        }
    }

    @Override
    public void handleStateMachineError(String activeClass, @NonNull StateImpl stateImpl, @NonNull Event event) {
        // Only reports the class name, state and event, wrapped in an Exception; the screen is
        // left unchanged.
        AutomaticErrorReporting.reportError(new Exception("handleStateMachineError:  " + activeClass + " Current State:  " + stateImpl.toString() + " event:  " + event.toString()));
    }

    /**
     * Setup a progress bar with a specific percentage completed.
     *
     * @param percentage   Percentage of progress completed for a single measurement stage
     */
    @Override
    public void setProgressBar(final int percentage) {
        // Calls before setController are dropped; otherwise the update moves to the UI thread,
        // where GuiModel routes it by reading type.
        if (mUIModel != null) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mUIModel.setProgressBar(percentage);
                }
            });
        }
    }

    @Override
    public void setPrewarmProgressBar(final int percentage) {
        // The dialog field is read on the UI thread, so an update before PREWARM_START or after
        // PREWARM_STOP does nothing; a ProgressDialog's default maximum is 100, so the percentage
        // is applied as given.
        if (mUIModel != null) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mPrewarmCameraProgressDialog != null) {
                        mPrewarmCameraProgressDialog.setProgress(percentage);
                    }
                }
            });
        }
    }

    @Override
    public void setCountdown(final int seconds) {
        // Forwards the seconds to the current CountdownFragment, if one exists, on the UI thread.
        if (mUIModel != null) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mUIModel.setCountdown(seconds);
                }
            });
        }
    }

    @Override
    public void setStageText(final int stageComplete, final int totalStages) {
        // Stage counts, for example 2 of 3, go to the progress-bar screen for staged and
        // initialization readings and to the real-time screen for other types.
        if (mUIModel != null) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mUIModel.setStageText(stageComplete, totalStages);
                }
            });
        }
    }

    /**
     * Add measurement results to view as these results complete
     *
     * @param result   Single result
     */
    @Override
    public void addResults(final Result result) {
        // Each partial result is appended only when a real-time screen exists; without one it is
        // ignored.
        if (mUIModel != null) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mUIModel.addResults(result);
                }
            });
        }
    }

    @Override
    public void showResults(final long resultId) {
        // Negative ids are ignored. Sound, vibration, the listener and the DISMISS_BUTTON event
        // run together on the UI thread, so the controller is told only after the listener has
        // received the id.
        if (mUIModel != null && resultId >= 0) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    beep();
                    vibrate();
                    Utilities.Log("showResults:  " + resultId);
                    mUIModel.showResults(resultId);
                    // Sent even when no listener is set, so the controller moves on whether or not
                    // anything was displayed.
                    mController.triggerEvent(Event.DISMISS_BUTTON);
                }
            });
        }
    }

    @Override
    public void showErrorResults(ResultPresented resultPresented) {
        // Calls GuiModel.showErrorResults directly on the calling thread, without the UI-thread
        // hop the other callbacks use.
        if (mUIModel != null) {
            mUIModel.showErrorResults(resultPresented);
        }
    }

    @Override
    public void setUpgradeStage(final int datumComplete, final int totalData) {
        // Passes migration progress, datum N of total, to the upgrade progress screen once
        // upgradeDatabase has created one.
        if (mUIModel != null) {
            requireActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mUIModel.setUpgradeStageText(datumComplete, totalData);
                }
            });
        }
    }

    @Override
    public void upgradeDatabase() {
        // Each of the three maintenance screens replaces the current child on the UI thread and
        // hides the start spinner.
        if (mUIModel != null) {
            requireActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mUIModel.upgradeDatabase();
                        }
                    });
        }
    }

    @Override
    public void updateDatabase() {
        if (mUIModel != null) {
            requireActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mUIModel.updateDatabase();
                        }
                    });
        }
    }

    @Override
    public void upgradeSettings() {
        if (mUIModel != null) {
            requireActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mUIModel.upgradeSettings();
                        }
                    });
        }
    }

    @Override
    public void deactivateDevice() {
        // Not gated on mUIModel, so it can run before setController; the dialog is built and shown
        // on the UI thread.
        requireActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        final AlertDialog.Builder deviceDeactivatedBuilder =
                                new AlertDialog.Builder(requireActivity());
                        deviceDeactivatedBuilder.setTitle(getString(R.string.store_device_deactivated_title))
                                .setMessage(getString(R.string.store_device_deactivated))
                                .setIcon(R.drawable.icon);
                        deviceDeactivatedBuilder.setPositiveButton(getText(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            @NonNull final DialogInterface dialog,
                                            final int which) {
                                        // Confirming opens registration with the application
                                        // context, then finishes the host activity and closes the
                                        // dialog; there is no other button.
                                        startActivity(new Intent(requireActivity()
                                                .getApplicationContext(),
                                                RegistrationActivity.class));
                                        requireActivity().finish();
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dlg = deviceDeactivatedBuilder.create();
                        dlg.show();
                    }
                });
    }

    @Override
    public void setNewCalibration(final ArrayList<LicenseUpdateResult> results) {
        // Runs on the UI thread; each camera whose status is updated or newly calibrated gets its
        // own alert, and other statuses are skipped.
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                for (final LicenseUpdateResult result : results) {
                    if (result.getStatus() == LicenseUpdateResult.STATUS_UPDATED ||
                            result.getStatus() == LicenseUpdateResult.STATUS_NEW_CALIBRATION) {
                        // The new-calibration message is the default, and STATUS_UPDATED replaces
                        // it with the updated-calibration message.
                        String message =
                                requireActivity().getString(
                                        R.string.you_now_have_a_calibration);
                        if (result.getStatus() == LicenseUpdateResult.STATUS_UPDATED) {
                            message =
                                    requireActivity().getString(
                                            R.string.calibration_updated);
                        }
                        // Camera numbers are zero-based, so camera 0 is labelled 1, followed by
                        // the front- or rear-facing suffix.
                        String cameraNumber = DetectFragment.this.getString(R.string.camera) + " " +
                                String.format(Locale.getDefault(), "%d",
                                        result.getCameraNumber() + 1);
                        cameraNumber += result.isFrontFacing() ?
                                requireActivity().getString(R.string.camera_front_facing) :
                                requireActivity().getString(R.string.camera_rear_facing);
                        Utilities.showAlert(requireContext(), cameraNumber, message);
                    }
                }
                // Clears the calibration flag after the loop even when no result qualified; this
                // is the flag the REGISTERED branch of handleMessage tests before calling this
                // method.
                Settings.clearCalibrationUpdated(requireContext());
            }
        });
    }

    // Controller helpers

    void beep() {
        final Activity activity = requireActivity();
        // Sound is opt-in through Settings; the volume lookup and playback happen on a short-lived
        // thread.
        if (null != activity && Settings.isUsingSoundNotifications(activity)) {
            new Thread() {
                public void run() {
                    AudioManager audio =
                            (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    // Plays nothing until onCreateView has loaded a sample and the pool has
                    // reported completion.
                    if (audio != null && mSoundPool != null && mBellSound > 0) {
                        // Volume is the notification stream's level as a fraction of its maximum,
                        // for example 5 of 7 gives about 0.71; a level of 0 plays silently.
                        float vol = (float) audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                        if (mIsSoundLoaded) {
                            // Equal left and right volume, priority 1, no loop, normal playback
                            // rate.
                            mSoundPool.play(mBellSound, vol, vol, 1, 0, 1.0f);
                        }
                    }
                }
            }.start();
        }
    }

    void vibrate() {
        final Activity activity = requireActivity();
        // Vibration is also opt-in and runs on its own thread; devices without a vibrator are
        // skipped.
        if (null != activity && Settings.isUsingVibrateNotification(requireContext())) {
            new Thread() {
                public void run() {
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        vibrator.vibrate(VIBRATE_MSEC);
                    }
                }
            }.start();
        }
    }

    // Shows a one-button dialog on the UI thread; a null or empty caption leaves the title unset.
    void Alert(@Nullable final String caption, final String message) {
        final Activity activity = requireActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    final AlertDialog.Builder alertDialogBuilder;
                    //noinspection deprecation
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertDialogBuilder = new AlertDialog.Builder(activity);
                    } else {
                        alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
                    }
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    if (caption != null && caption.length() > 0) {
                        alertDialog.setTitle(caption);
                    }
                    alertDialog.setMessage(message);
                    alertDialog.setIcon(R.drawable.icon);
                    // The neutral button needs no action because an AlertDialog dismisses itself
                    // after a button click.
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                            activity.getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialogInterface,
                                        final int i) {
                                    // Nothing to do here
                                }
                            });
                    alertDialog.show();
                }
            });
        }
    }

    //Handler.Callback
    @Override
    public boolean handleMessage(Message message) {
        // The message is copied with Message.obtain before reposting, since the original belongs
        // to its sender and may be recycled once this call returns; messages arriving before
        // setController are dropped.
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(message));
        }
        // Returning false also lets the sending Handler run its own handleMessage on the original.
        return false;
    }

    // Replaces any previous listener; GuiModel reads it only when a result arrives, so it may be
    // set after setController.
    public void setShowResultListener(ShowResultListener showResultListener) {
        this.mShowResultListener = showResultListener;
    }

    // Keeps references to the child screens it last created so later progress, countdown and
    // result calls reach them. Every screen change replaces the single detectRelativeLayout
    // container, so a kept reference can point at a fragment that is no longer shown.
    private final class GuiModel implements Handler.Callback {
        @Nullable
        private ProgressBarFragment mProgressBarFragment;
        @Nullable
        private ProgressBarFragment mUpgradeDatabaseProgressBarFragment;
        @Nullable
        private ProgressBarFragment mUpdateDatabaseProgressBarFragment;
        @Nullable
        private CountdownFragment mCountdownFragment;
        @Nullable
        private RealTimeFragment mRealTimeFragment;
        @Nullable
        private CameraUncoveredFragment mCameraUncoveredFragment;
        @Nullable
        private InitializationFragment mInitializationFragment;
        @Nullable
        private MeasureFragment mMeasureFragment;

        /**
         * Every reference starts null and is filled only when the matching screen is created in
         * handleMessage or an upgrade method.
         */
        private GuiModel() {
            mProgressBarFragment = null;
            mUpgradeDatabaseProgressBarFragment = null;
            mUpdateDatabaseProgressBarFragment = null;
            mCountdownFragment = null;
            mRealTimeFragment = null;
            mCameraUncoveredFragment = null;
            mInitializationFragment = null;
            mMeasureFragment = null;
        }

        public void setProgressBar(int percentageComplete) {
            // Single-stage, three-stage and initialization readings use the progress-bar screen;
            // every other value, RAPID_FIRE and null included, goes to the real-time screen.
            if (mReadingType == ReadingType.SINGLE_STAGE_SECS ||
                mReadingType == ReadingType.THREE_STAGE ||
                mReadingType == ReadingType.INITIALIZATION) {
                if (mProgressBarFragment != null) {
                    mProgressBarFragment.setProgressBar(percentageComplete);
                }
            } else {
                if (mRealTimeFragment != null) {
                    mRealTimeFragment.setProgressBar(percentageComplete);
                }
            }
        }

        public void upgradeSettings() {
            final FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The settings upgrade screen comes from its factory and is not kept, so no later
            // progress is routed to it.
            ft.replace(R.id.detectRelativeLayout,
                    UpgradeFragment.newInstance(UpgradeFragment.UPGRADE_FRAGMENT_SETTINGS)).commitAllowingStateLoss();
            // done with splash screen?
            if (mStartProgressBar != null) {
                mStartProgressBar.setVisibility(View.GONE);
            }
        }

        public void upgradeDatabase() {
            // Kept in a field so setUpgradeStageText can reach it; the null check guards the
            // factory result before any transaction starts.
            mUpgradeDatabaseProgressBarFragment =
                    ProgressBarFragment.newInstance(ProgressBarFragment.PROGRESS_BAR_UPGRADE);
            if (mUpgradeDatabaseProgressBarFragment != null) {
                final FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.detectRelativeLayout,
                        mUpgradeDatabaseProgressBarFragment).commitAllowingStateLoss();
                // done with splash screen?
                if (mStartProgressBar != null) {
                    mStartProgressBar.setVisibility(View.GONE);
                }
            }
        }

        public void updateDatabase() {
            // Built with the update flavour of the progress screen and kept in its own field.
            mUpdateDatabaseProgressBarFragment =
                    ProgressBarFragment.newInstance(ProgressBarFragment.PROGRESS_BAR_UPDATE);
            if (mUpdateDatabaseProgressBarFragment != null) {
                final FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.detectRelativeLayout,
                        mUpdateDatabaseProgressBarFragment).commitAllowingStateLoss();
                // done with splash screen?
                if (mStartProgressBar != null) {
                    mStartProgressBar.setVisibility(View.GONE);
                }
            }
        }

        public void setStageText(int stageComplete, int totalStages) {
            if (mReadingType == ReadingType.SINGLE_STAGE_SECS ||
                mReadingType == ReadingType.THREE_STAGE ||
                mReadingType == ReadingType.INITIALIZATION) {
                if (mProgressBarFragment != null) {
                    mProgressBarFragment.setStageText(stageComplete, totalStages);
                }
            } else {
                if (mRealTimeFragment != null) {
                    mRealTimeFragment.setStageText(stageComplete, totalStages);
                }
            }
        }

        public void addResults(Result result) {
            if (mRealTimeFragment != null) {
                mRealTimeFragment.addRealTimeResults(result);
            }
        }

        public void showResults(long resultId) {
            // Display of the finished result is left entirely to the listener.
            if (mShowResultListener != null) {
                mShowResultListener.onResult(resultId);
            }
        }

        public void setCountdown(int secondsComplete) {
            if (mCountdownFragment != null) {
                mCountdownFragment.setCountdownSec(secondsComplete);
            }
        }

        public void setUpgradeStageText(int stageComplete, int maxStages) {
            if (mUpgradeDatabaseProgressBarFragment != null) {
                mUpgradeDatabaseProgressBarFragment.setUpdateText(stageComplete, maxStages);
            }
        }

        public void showErrorResults(ResultPresented resultPresented) {
            // Every error result shows the same bad-moments fatal screen.
            ErrorFatalFragment errorFatalFragment = new ErrorFatalFragment();
            errorFatalFragment.asBadMoments();
            final FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.detectRelativeLayout, errorFatalFragment).commitAllowingStateLoss();
        }

        /**
         * The Handler.Callback method implemented by this
         * class for handling all model state changes
         *
         * @param message   State and event generating change
         * @return          True whenever no further handling
         *                  is required
         */
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // what carries the State ordinal and arg1 the Event ordinal; an ordinal outside either
            // enum throws ArrayIndexOutOfBoundsException.
            State state = State.values()[message.what];
            Event event = Event.values()[message.arg1];
            Utilities.LogDetailed("DetectFragment::GuiModel", "handleMessage", state + " from " + event);

            // REGISTERED is handled before the state switch, in any state: pending calibration
            // alerts are shown, spinners on the initial screens stop, and the splash spinner is
            // hidden.
            if (event == Event.REGISTERED) {
                if (Settings.isCalibrationUpdated(requireContext())) {
                    setNewCalibration(Settings.getLicenseUpdateResults(requireContext()));
                }
                if (mInitializationFragment != null) {
                    mInitializationFragment.stopProgressBar();
                }
                if (mMeasureFragment != null) {
                    mMeasureFragment.stopProgressBar();
                }
                // done with splash screen?
                if (mStartProgressBar != null) {
                    mStartProgressBar.setVisibility(View.GONE);
                }
            }
            // The state switch reads mReadingType before the event switch at the end updates it,
            // so a mode button changes routing only from the next message on.
            switch (state) {
                case START:
                    // With a stored background the measure screen is shown and mReadingType is
                    // left unchanged; without one an initialization screen is shown and the type
                    // becomes INITIALIZATION, so the next measurement records background.
                    if (Settings.hasBackground(requireContext())) {
                        mMeasureFragment = new MeasureFragment();
                        if (mMeasureFragment != null) {
                            final FragmentManager fm = getChildFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.detectRelativeLayout, mMeasureFragment).commitAllowingStateLoss();
                        }
                    } else {
                        mInitializationFragment = new InitializationFragment();
                        mReadingType = ReadingType.INITIALIZATION;
                        if (mInitializationFragment != null) {
                            final FragmentManager fm = getChildFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.detectRelativeLayout, mInitializationFragment).commitAllowingStateLoss();
                        }
                    }
                    // done with splash screen?
                    if (mStartProgressBar != null) {
                        mStartProgressBar.setVisibility(View.GONE);
                    }
                    break;
                case GET_LIBRARY:
                    // Only the LOADING event starts a spinner: on the initialization screen in
                    // initialization mode, on the measure screen otherwise.
                    if (event == Event.LOADING) {
                        if (ReadingType.INITIALIZATION == mReadingType) {
                            if (mInitializationFragment != null) {
                                mInitializationFragment.startProgressBar();
                            }
                        } else {
                            if (mMeasureFragment != null) {
                                mMeasureFragment.startProgressBar();
                            }
                        }
                    }
                    break;
                case COUNTDOWN:
                    // Cancel becomes COUNTDOWN_CANCELLED for the controller; any other event
                    // builds a fresh countdown seeded with the configured seconds.
                    if (event == Event.CANCEL_BUTTON) {
                        mController.triggerEvent(Event.COUNTDOWN_CANCELLED);
                    } else {
                        mCountdownFragment = new CountdownFragment();
                        mCountdownFragment.setCountdownSec(Settings.getCountdownSec(requireContext()));
                        // In initialization mode the countdown is marked as a background reading
                        // and told whether a calibration exists.
                        if (ReadingType.INITIALIZATION == mReadingType) {
                            boolean isCalibrated = Settings.isCalibrated(requireContext());
                            mCountdownFragment.asBackgroundReading(isCalibrated);
                        }
                        final FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.detectRelativeLayout, mCountdownFragment).commitAllowingStateLoss();
                    }
                    break;
                case MEASURE:
                    switch (event) {
                        case RESUME:
                            // Resuming first closes any recovery dialog opened by GAIN_CHANGE,
                            // then restarts the paused progress on the screen for the current
                            // type.
                            finishCameraRecovery();
                            if (ReadingType.RAPID_FIRE == mReadingType) {
                                if (mRealTimeFragment != null) {
                                    mRealTimeFragment.resumeProgressBar();
                                }
                            } else {
                                if (mProgressBarFragment != null) {
                                    mProgressBarFragment.resumeProgressBar();
                                }
                            }
                            break;
                        case COUNTDOWN_EXPIRED:
                        case REGISTERED_UI:
                            // A countdown expiry vibrates; REGISTERED_UI takes the same path
                            // without vibrating, so a REGISTERED_UI message in MEASURE also builds
                            // a fresh measuring screen and sends START_MEASUREMENT.
                            if (event == Event.COUNTDOWN_EXPIRED) {
                                vibrate();
                            }
                            if (ReadingType.RAPID_FIRE == mReadingType) {
                                // RAPID_FIRE uses the real-time screen in processing mode; every
                                // other type uses a staged progress bar titled for background or
                                // radiation.
                                mRealTimeFragment = new RealTimeFragment();
                                mRealTimeFragment.setAsProcessing();
                                final FragmentManager fm = getChildFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.detectRelativeLayout, mRealTimeFragment).commitAllowingStateLoss();
                            } else {
                                mProgressBarFragment =
                                        ProgressBarFragment.newInstance(ProgressBarFragment.PROGRESS_BAR_STAGE);
                                if (ReadingType.INITIALIZATION == mReadingType) {
                                    mProgressBarFragment.setTitle(getString(R.string.caption_measuring_background));
                                } else {
                                    mProgressBarFragment.setTitle(getString(R.string.caption_measuring_radiation));
                                }
                                final FragmentManager fm = getChildFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.detectRelativeLayout, mProgressBarFragment).commitAllowingStateLoss();
                            }
                            // Sent after the screen field is set, so progress callbacks that
                            // follow the start find their target.
                            mController.triggerEvent(Event.START_MEASUREMENT);
                            break;
                        case PREWARM_START:
                            // Prewarm events open and close the horizontal prewarm dialog that
                            // setPrewarmProgressBar feeds.
                            showCameraPrewarm();
                            break;
                        case PREWARM_STOP:
                            finishCameraPrewarm();
                            break;
                        default:
                            break;
                    }
                    break;
                case USER_INTERRUPTED:
                    // Interruption pauses progress on the screen for the current type; a
                    // GAIN_CHANGE also opens the recovery dialog.
                    if (mReadingType == ReadingType.RAPID_FIRE) {
                        if (mRealTimeFragment != null) {
                            mRealTimeFragment.pauseProgressBar();
                        }
                    } else {
                        if (mProgressBarFragment != null) {
                            mProgressBarFragment.pauseProgressBar();
                        }
                    }
                    if (event == Event.GAIN_CHANGE) {
                        showCameraRecovery();
                    }
                    break;
                case BAD_FRAMES:
                    switch (event) {
                        // A failed recovery closes the recovery dialog, beeps and vibrates, and
                        // shows the gain-changed message.
                        case GAIN_ERROR:
                            finishCameraRecovery();
                            beep();
                            vibrate();
                            ErrorMoreFragment gainChangedFragment = new ErrorMoreFragment();
                            gainChangedFragment.asChanged();
                            FragmentTransaction gainChangedTransaction = getChildFragmentManager().beginTransaction();
                            gainChangedTransaction.replace(R.id.detectRelativeLayout, gainChangedFragment).commitAllowingStateLoss();
                            break;
                        // Noisy devices and insufficient data share the low-quality message.
                        case NOISY_DEVICE:
                        case INSUFFICIENT_DATA:
                            beep();
                            vibrate();
                            ErrorMoreFragment lowQualityFragment = new ErrorMoreFragment();
                            lowQualityFragment.asLowQuality();
                            FragmentTransaction lowQualityTransaction = getChildFragmentManager().beginTransaction();
                            lowQualityTransaction.replace(R.id.detectRelativeLayout, lowQualityFragment).commitAllowingStateLoss();
                            break;
                        case BAD_FRAME:
                            beep();
                            vibrate();
                            mCameraUncoveredFragment = new CameraUncoveredFragment();
                            FragmentTransaction uncoveredTransaction = getChildFragmentManager().beginTransaction();
                            uncoveredTransaction.replace(R.id.detectRelativeLayout, mCameraUncoveredFragment).commitAllowingStateLoss();
                            break;
                        // The detail screen is added to the back stack, so Back returns to the
                        // screen it replaced.
                        case MORE_BUTTON:
                            ErrorMoreFragment moreUncoveredFragment = new ErrorMoreFragment();
                            moreUncoveredFragment.asMoreCameraUncovered();
                            FragmentTransaction moreUncoveredTransaction = getChildFragmentManager().beginTransaction();
                            moreUncoveredTransaction.addToBackStack(null);
                            moreUncoveredTransaction.replace(R.id.detectRelativeLayout, moreUncoveredFragment).commitAllowingStateLoss();
                            break;
                        default:
                            break;
                    }
                    break;
                case ANALYZING:
                    // Any type other than RAPID_FIRE, null included, restarts the progress-bar
                    // screen here.
                    if (mReadingType == ReadingType.RAPID_FIRE) {
                        if (mRealTimeFragment != null) {
                            mRealTimeFragment.startProgressBar();
                        }
                    } else {
                        if (mProgressBarFragment != null) {
                            mProgressBarFragment.startProgressBar();
                        }
                    }
                    break;
                case COMPLETE:
                    // Only background completions change the screen, to a background-established
                    // screen with sound and vibration; other COMPLETE events change nothing here.
                    if (event == Event.BACKGROUND_READY || event == Event.BACKGROUND_USABLE) {
                        beep();
                        vibrate();
                        final FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.detectRelativeLayout, new BackgroundEstablishedFragment())
                            .commitAllowingStateLoss();
                    }
                    break;
                case MEASURE_ERROR:
                    // Hides the splash spinner in case the error comes before any other screen.
                    if (mStartProgressBar != null) {
                        mStartProgressBar.setVisibility(View.GONE);
                    }
                    ErrorFatalFragment errorFatalFragment = new ErrorFatalFragment();
                    // Insufficient data, a bad camera and a network licence failure have their own
                    // messages; any other event reads as a failed analysis.
                    switch (event)
                    {
                        case INSUFFICIENT_DATA:
                            errorFatalFragment.asInsufficientData();
                            break;
                        case BAD_CAMERA:
                            errorFatalFragment.asNoCamera();
                            break;
                        case NETWORK_LICENSE_FAILED:
                            errorFatalFragment.asNoNetwork();
                            break;
                        default:
                            errorFatalFragment.asAnalysisFailed();
                            break;
                    }
                    final FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.detectRelativeLayout, errorFatalFragment).commitAllowingStateLoss();
                    break;
                case FINISH_EARLY:
                    // Finishing early shows the start spinner again without changing the child
                    // screen.
                    if (mStartProgressBar != null) {
                        mStartProgressBar.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            // Mode buttons record the reading type for later messages, for example
            // THREE_STAGE_BUTTON means the next MEASURE with COUNTDOWN_EXPIRED builds a staged
            // progress bar; other events leave it unchanged.
            switch (event) {
                case SINGLE_STAGE_BUTTON:
                    mReadingType = ReadingType.SINGLE_STAGE_SECS;
                    break;
                case THREE_STAGE_BUTTON:
                    mReadingType = ReadingType.THREE_STAGE;
                    break;
                case REAL_TIME_BUTTON:
                    mReadingType = ReadingType.RAPID_FIRE;
                    break;
                default:
                    break;
            }
            // Returning true stops the Handler from also running its own handleMessage for this
            // message.
            return true;
        }
    }

    private void showCameraRecovery() {
        // The dialog is built on the calling thread, cancelable and indeterminate, and only shown
        // on the UI thread.
        mResetCameraProgressDialog = new ProgressDialog(requireContext());
        mResetCameraProgressDialog.setTitle(R.string.camera);
        mResetCameraProgressDialog.setMessage(getString(R.string.caption_camera_recovery));
        mResetCameraProgressDialog.setCancelable(true);
        mResetCameraProgressDialog.setIndeterminate(true);
        // runOnUiThread runs the action at once on the UI thread, which is where GuiModel's
        // main-looper handler delivers, and posts it from any other thread.
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                mResetCameraProgressDialog.show();
            }
        });
    }

    private void finishCameraRecovery() {
        // Nulling the field after dismissal makes a second call, for example RESUME after
        // GAIN_ERROR, a no-op.
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mResetCameraProgressDialog != null) {
                    mResetCameraProgressDialog.dismiss();
                    mResetCameraProgressDialog = null;
                }
            }
        });
    }

    private void showCameraPrewarm() {
        mPrewarmCameraProgressDialog = new ProgressDialog(requireContext());
        mPrewarmCameraProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPrewarmCameraProgressDialog.setTitle(R.string.camera);
        mPrewarmCameraProgressDialog.setMessage(
                getString(R.string.caption_camera_prewarm));
        mPrewarmCameraProgressDialog.setCancelable(true);
        // Null formats hide the numeric and percent labels, leaving only the bar.
        mPrewarmCameraProgressDialog.setProgressNumberFormat(null);
        mPrewarmCameraProgressDialog.setProgressPercentFormat(null);
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                mPrewarmCameraProgressDialog.show();
            }
        });
    }

    private void finishCameraPrewarm() {
        // Clearing the field after dismissal stops setPrewarmProgressBar from updating the dialog
        // and makes repeated calls do nothing.
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mPrewarmCameraProgressDialog != null) {
                    mPrewarmCameraProgressDialog.dismiss();
                    mPrewarmCameraProgressDialog = null;
                }
            }
        });
    }
}
