package com.alteno.gammapix;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.alteno.gammapix.activity.GammaPixActivity;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.legacy.DatabaseUpgrade;
import com.alteno.gammapix.legacy.LegacyAlarmManager;
import com.alteno.gammapix.legacy.SettingsUpdgrade;
import com.alteno.gammapix.location.FusedLocationListener;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.location.LocationManagerListener;
import com.alteno.gammapix.reading.CameraReadingFactory;
import com.alteno.gammapix.reading.Reading;
import com.alteno.gammapix.reading.ReadingFactory;
import com.alteno.gammapix.reading.ReadingListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.gammapix.state.StateMachine;
import com.alteno.gammapix.state.StateMachineCallback;
import com.alteno.magnesium.CameraUpdate;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Reference;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the listener for the state machine, the reading, preference changes and database
 * upgrades, so every engine callback lands in this one object.
 */
public class GammaPixService extends Service
        implements GammaPixControllerCallback,
                   StateMachineCallback, ReadingListener,
                   SharedPreferences.OnSharedPreferenceChangeListener,
                   DatabaseUpgrade.DatabaseUpgradeListener,
                   RemoteControlClient.RemoteControlClientOnComplete {


    /**
     * Source codes read from the SOURCE_INTENT_KEY extra in onStartCommand; a missing extra gives
     * -1, which is handled like an unknown source.
     */
    public static final int UI_START_ID = 42;
    public static final int TAKE_READING_ID = 59;
    public static final int REMOTE_PING_ID = 94;
    public static final int SET_WAKE_AND_TAKE_INTERVAL_ID = 63;
    public static final int WAKE_AND_TAKE_START_ID = 77;

    public static final String SOURCE_INTENT_KEY =
            "com.alteno.gammapixlibrary.source";

    /**
     * The low-importance channel carries the ongoing foreground notification, and the
     * high-importance channel below is created for alerts.
     */
    public static final String CHANNEL_ID =
            "com.alteno.gammapix.notifications.default";
    public static final String ALERT_CHANNEL_ID =
            "com.alteno.gammapix.notifications.alerts";

    /**
     * Returned from onBind, so a bound client gets this service instance through
     * GammaPixServiceBinder.getService.
     */
    public final IBinder binder = new GammaPixServiceBinder();
    @Nullable private SensorsListener mSensorsListener;
    @Nullable private LocationListener mLocationListener;
    @Nullable private WakeAndTakeManager mWakeAndTakeManager;
    @Nullable private GammaPixController mGammaPixController;
    @Nullable private HandlerThread mServiceHandlerThread;
    /**
     * Set true when onStartCommand came from a non-UI source; closeManagers and pauseManagers drop
     * the notification only when it is false, and startManagers posts the UI notification only
     * when it is false.
     */
    public boolean mIsForegroundService = false;

    public static final int NOTIFICATION_ID = 2354;
    PendingIntent mPendingIntent = null;

    /**
     * Receives every controller message and reading update; it is either the UI model or a
     * WakeAndTakeModel, and each use null-checks it because unregisterModelCallback clears it.
     */
    @Nullable private GammaPixModel mModelCallback;

    /**
     * The reading in progress; error paths and finish shut it down and set it to null, and the
     * delayed GAIN_CHANGE resume checks it before firing.
     */
    @Nullable private Reading mReading = null;
    @Nullable private StateMachine mStateMachine = null;
    /**
     * Written on the controller thread for every message; getState reports it only while a state
     * machine exists.
     */
    private State mCurrentState = State.UNKNOWN;

    /**
     * A new list is created at GET_LIBRARY for REAL_TIME_BUTTON and WAKE_AND_TAKE_REAL_TIME,
     * filled by addResults and passed to ReadingsManager.addRecord in showResults.
     */
    private ArrayList<Result> mRealTimeResults;
    
    /**
     * Marks an automatic reading started by startBackgroundReading; it blocks a second automatic
     * start and is cleared on a UI start or before a MEASURE_ERROR or BAD_FRAMES retry.
     */
    private boolean mInWakeAndTake = false;

    /**
     * Camera id passed with INITIALIZATION and WAKE_AND_TAKE requests while an automatic reading
     * is running.
     */
    private int mWakeAndTakeCameraId = -1;

    /**
     * Next index into WAIT_ARRAY for GAIN_CHANGE resumes; reset to 0 at GET_LIBRARY and on
     * GAIN_ERROR.
     */
    private int mWaitIndex = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Utilities.Log("-------------------------------------------------------------------------");
        Utilities.LogThreading();
        Utilities.LogDetailed("GammaPixService", "onCreate", Thread.currentThread().getName());
        Utilities.Log("-------------------------------------------------------------------------");

        // Error reporting is set up first, so failures in the later setup steps can be reported.
        AutomaticErrorReporting.initErrorReporting(this);

        // Channels must exist on API 26 and higher before startForeground posts a notification on
        // CHANNEL_ID.
        createNotificationChannels();

        LegacyAlarmManager.cancelLegacyAlarms(this);

        // A deactivated device never gets automatic alarms scheduled here; onDeactivate persists
        // that flag.
        if (!Settings.isDeviceDeactivated(this)) {

            setupWakeAndTakeAlarms();
        }

        // Registers this service for onSharedPreferenceChanged so that camera and monitoring
        // setting changes take effect while it runs.
        Settings.registerListener(this, this);

        // create service handler thread
        startHandlerThread();
    }

    /**
     * Schedules the periodic alarm only when the EULA has been accepted, monitoring is enabled and
     * the interval in minutes is positive; a zero or negative interval schedules nothing. A
     * pending EULA is recorded and uploaded as an EULA failure, while disabled monitoring is only
     * logged.
     */
    private void setupWakeAndTakeAlarms() {

        if (!Settings.showEula(this) && Settings.isAutomaticMonitoringEnabled(this)) {

            int duration = Settings.getAutomaticMonitoringDurationMin(this);

            if (duration > 0) {

                GammaPixAlarmReceiver.setupAlarmManager(getContext(), duration);

                Utilities.LogDetailed("GammaPixService", "setupWakeAndTakeAlarms",
                        "Set up AlarmManager");
            }
        }
        else {

            if (Settings.showEula(this)) {

                sendWakeAndTakeError(FailureMode.EULA, "Haven't finished reading EULA");
            }
            else {

                Utilities.LogDetailed("GammaPixService", "setupWakeAndTakeAlarms",
                        "Not Setting up AlarmManager");
            }
        }
    }

    /**
     * Runs the controller on a background-priority thread so that state transitions are handled
     * one at a time and off the main thread.
     */
    private void startHandlerThread() {

        Utilities.LogDetailed("GammaPixService", "startHandlerThread", "entered");

        mServiceHandlerThread =
                new HandlerThread("GammaPixControllerThread",
                        Process.THREAD_PRIORITY_BACKGROUND);
        mServiceHandlerThread.start();

        // getLooper blocks until the new thread has prepared its looper, so the controller is
        // bound to a live queue.
        mGammaPixController = new GammaPixController(
                mServiceHandlerThread.getLooper(), this);
    }

    /**
     * Records a failure against a WAKE_AND_TAKE request built from the current settings, then
     * starts an upload so the server sees why no automatic reading was taken.
     */
    void sendWakeAndTakeError(FailureMode failureMode, String debugInfo) {

        Utilities.LogDetailed("GammaPixService", "sendWakeAndTakeError", "entered");

        ReadingsManager.sendFailureResults(this,
                failureMode, debugInfo,
                Settings.loadSettings(this).getReadingRequest(getContext(),
                        ReadingType.WAKE_AND_TAKE));

        uploadResults();
    }

    /**
     * Holds a Wi-Fi lock for the whole upload; the lock is released by the upload thread when it
     * finishes, or at once when neither the UI is active nor the network may be used.
     */
    protected void uploadResults() {

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the database is uploaded.
        final WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "gammapix:ReadingsManager");

        lock.acquire();
        if (UIStateFactory.getInstance().isActive() ||
                Utilities.shouldUseNetwork(this)) {

            // The latest upload thread is kept so that onDestroy can wait for it.
            mUploadThread = new Thread() {
                @Override
                public void run() {
                    ReadingsManager.uploadFromDatabase(getContext());
                    lock.release();
                }
            };
            mUploadThread.start();
        }
        else {

            Utilities.LogDetailed("GammaPixService", "uploadResults",
                    "shouldn't use network");
            lock.release();
        }
    }

    /**
     * A null intent or missing extras leave the source at -1, which still makes the service
     * foreground and then falls into the default branch. For example, an alarm intent carrying
     * TAKE_READING_ID goes foreground first and starts a background reading only if the UI is
     * inactive and no automatic reading is running.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        Utilities.Log("-------------------------------------------------------------------------");
        Utilities.LogThreading();
        Utilities.LogDetailed("GammaPixService", "onStartCommand", "entered");
        Utilities.Log("-------------------------------------------------------------------------");

        Utilities.dumpIntentExtras(intent);

        int source = -1;

        if (intent != null && intent.getExtras() != null) {

            source = intent.getExtras().getInt(SOURCE_INTENT_KEY, source);
        }

        // Every non-UI start is promoted to foreground with a tappable notification; UI starts
        // leave the foreground state to the running activity.
        if (UI_START_ID != source) {

            startForeground();
            mIsForegroundService = true;
        }
        else {

            mIsForegroundService = false;
        }

        switch (source) {

            case UI_START_ID:
                // When the UI starts while an automatic reading is flagged, the flag is cleared
                // and the notification dropped so the UI takes over.
                if (mInWakeAndTake) {

                    mInWakeAndTake = false;

                    stopForeground();
                }

                Utilities.LogDetailed("GammaPixService", "onStartCommand",
                        "UI_START");
                break;

            case TAKE_READING_ID:
                Utilities.LogDetailed("GammaPixService", "onStartCommand",
                        "TAKE_READING_ID");

                // canStartReading returns true, so this start depends only on the UI being
                // inactive and no automatic reading running.
                if (UIStateFactory.getInstance().isInactive() &&
                        !mInWakeAndTake && canStartReading()) {

                    startBackgroundReading();
                }
                break;

            case WAKE_AND_TAKE_START_ID:
                Utilities.LogDetailed("GammaPixService", "onStartCommand",
                        "WAKE_AND_TAKE_START");

                startWakeAndTake();
                break;

            case SET_WAKE_AND_TAKE_INTERVAL_ID: {
                Utilities.LogDetailed("GammaPixService", "onStartCommand",
                        "SET_WAKE_AND_TAKE_INTERVAL_ID");

                // Cancelling before setting leaves only one alarm, at the newly stored interval.
                GammaPixAlarmReceiver.cancelAlarmManager(getContext());

                int interval = Settings.getAutomaticMonitoringDurationMin(getContext());

                GammaPixAlarmReceiver.setupAlarmManager(getContext(), interval);
                break;
            }
            default:
                Utilities.LogDetailed("GammaPixService", "onStartCommand",
                        "Command from someone we don't care about");
                break;
        }

        // The system will not recreate the service after it is killed; new starts come from alarms
        // or the UI.
        return START_NOT_STICKY;
    }

    /**
     * Waits for the last upload thread before tearing down, then removes the notification and
     * stops the controller thread, after which handle and triggerCloseManagers drop further
     * messages.
     */
    @Override
    public void onDestroy() {

        Utilities.Log("-------------------------------------------------------------------------");
        Utilities.LogThreading();
        Utilities.LogDetailed("GammaPixService", "onDestroy", "entered");
        Utilities.Log("-------------------------------------------------------------------------");

        Settings.unregisterListener(getContext(), this);

        if (mUploadThread != null) {

            try {
                // join blocks the calling thread until the database upload has finished.
                mUploadThread.join();
                mUploadThread = null;
            }
            catch (InterruptedException e) {
                Utilities.LogException("onDestroy", e);
            }
        }

        stopForeground();

        stopHandlerThread();

        Utilities.Log("-------------------------------------------------------------------------");
        Utilities.LogThreading();
        Utilities.LogDetailed("GammaPixService", "onDestroy", "exited");
        Utilities.Log("-------------------------------------------------------------------------");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * The service itself is the Context handed to settings, listeners and ReadingsManager.
     */
    @Override
    @NonNull
    public Context getContext() {
        return this;
    }

    private void stopForeground() {

        Utilities.LogThreading();
        Utilities.LogDetailed("GammaPixService", "stopForeground", "entered");

        // Passing true also removes the notification with id NOTIFICATION_ID.
        stopForeground(true);
    }

    /**
     * quitSafely, from API 18, lets messages that are already due run before the looper stops,
     * whereas quit discards all pending messages; join then waits for the thread to exit before
     * the controller reference is cleared.
     */
    private void stopHandlerThread() {

        Utilities.LogDetailed("GammaPixService", "stopHandlerThread",
                Thread.currentThread().getName());

        try {

            if (mServiceHandlerThread != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    mServiceHandlerThread.quitSafely();
                }
                else {

                    mServiceHandlerThread.quit();
                }

                mServiceHandlerThread.join();

                mServiceHandlerThread = null;
                mGammaPixController = null;
            }

            mGammaPixController = null;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and releases both listeners so that startManagers builds new ones; the notification
     * is dropped only for UI-started services, because non-UI starts keep theirs until onDestroy.
     */
    private void closeManagers() {

        Utilities.LogDetailed("GammaPixService", "closeManagers","entered");

        if (mLocationListener != null) {

            mLocationListener.close();
            mLocationListener = null;
        }

        if (mSensorsListener != null) {

            mSensorsListener.close();
            mSensorsListener = null;
        }

        if (!mIsForegroundService) {

            stopForeground();
        }
    }

    /**
     * Location is stopped but kept, and sensors are closed but kept, so resumeManagers can
     * re-enable the same objects after a pause or gain change.
     */
    private void pauseManagers() {

        Utilities.LogDetailed("GammaPixService", "pauseManagers","entered");

        if (mLocationListener != null) {

            mLocationListener.stop();
        }

        if (mSensorsListener != null) {

            mSensorsListener.close();
        }

        if (!mIsForegroundService) {

            stopForeground();
        }
    }

    /**
     * Retries an automatic reading after 5 seconds on the main looper; the caller must clear
     * mInWakeAndTake first, or startWakeAndTake only logs that a reading is already in progress.
     */
    private void postDelayedWakeAndTake() {

        Utilities.LogDetailed("GammaPixService", "postDelayedWakeAndTake", "entered");

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startWakeAndTake();
            }
        }, TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * Applies the checks in order: UI inactive and no reading running, screen off, monitoring
     * enabled, EULA accepted, permissions, then battery. Each failed check except disabled
     * monitoring records a failure mode and uploads it, and any exception from these checks is
     * reported. For example, with the screen on a SCREEN_ON failure is sent, the flag stays false,
     * and the final block stops the service.
     */
    private void startWakeAndTake() {

        Utilities.LogDetailed("GammaPixService", "startWakeAndTake", "entered");

        if (UIStateFactory.getInstance().isInactive() && !mInWakeAndTake) {

            if (Utilities.isScreenOn(getContext())) {

                Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                        "skipped because screen is on");

                sendWakeAndTakeError(FailureMode.SCREEN_ON, "Screen is on");
            }
            else {

                try {
                    if (!Settings.loadSettings(getContext()).isAutomaticMonitoringEnabled()) {

                        Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                                "disabled in settings");
                    }
                    else if (Settings.showEula(this)) {

                        Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                                "skipped because of EULA");

                        sendWakeAndTakeError(FailureMode.EULA, "Haven't finished reading EULA");
                    }
                    else if (hasPermissions()) {

                        if (Utilities.isBatteryGood(this)) {

                            startBackgroundReading();
                        }
                        else {

                            Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                                    "skipped because of battery");

                            sendWakeAndTakeError(
                                    FailureMode.BATTERY,
                                    "Wake and Take");
                        }
                    }
                    else {

                        Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                                "don't have permission to use camera");

                        sendWakeAndTakeError(FailureMode.CAMERA_PERMISSION,
                                "Wake and Take");
                    }
                }
                catch (Exception e) {

                    AutomaticErrorReporting.reportError(e);
                }
            }
        }
        else if (UIStateFactory.getInstance().isActive()) {

            Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                    "skipped because UI is active");

            sendWakeAndTakeError(FailureMode.UI_ACTIVE,
                    "skipped because UI is active");
        }
        else if (mInWakeAndTake) {

            Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                    "already in progress");

            if (mReading == null) {

                Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                        "Reading is null");
            }

            if (mStateMachine == null) {

                Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                        "mStateMachine is null");
            }

            if (mModelCallback == null) {

                Utilities.LogDetailed("GammaPixService", "startWakeAndTake",
                        "mModelCallback is null");
            }
        }
        
        // If no reading was started the service has nothing left to do, so the model is dropped
        // and the service stops itself; a started reading has set the flag, which keeps the
        // service alive.
        if (UIStateFactory.getInstance().isInactive() && !mInWakeAndTake) {

            unregisterModelCallback();
        }
    }

    /**
     * The flag is set before the model is registered, so startWakeAndTake's closing check sees a
     * reading in progress and does not stop the service.
     */
    public void startBackgroundReading() {

        mInWakeAndTake = true;

        Utilities.LogDetailed("GammaPixService", "startBackgroundReading",
                "mInWakeAndTake = " + Boolean.toString(mInWakeAndTake));

        registerModelCallback(new WakeAndTakeModel(this, this, -1));
    }

    /**
     * Delays in seconds before an automatic RESUME_BUTTON after successive GAIN_CHANGE events.
     */
    public static final int[] WAIT_ARRAY = new int[]{10, 30, 60, 90};

    /**
     * Handles messages built by PackMessage on the service handler thread: what is the new state,
     * arg1 the event and arg2 the old state, each decoded as an ordinal of State or Event.
     */
    private final class GammaPixController extends Handler {

        final ReadingListener mListener;

        public GammaPixController(Looper looper, ReadingListener listener) {

            super(looper);
            mListener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            Utilities.LogThreading();

            State newState = State.values()[msg.what];
            Event event = Event.values()[msg.arg1];
            State oldState = State.values()[msg.arg2];

            mCurrentState = newState;

            Utilities.LogDetailed("GammaPixController",
                    "handleMessage",
                    "handle Message event: " + event + " state " + newState);

            // Returning to START after the selected camera's background was cleared (see
            // onSharedPreferenceChanged) rebuilds the state machine instead of following the
            // normal path, and this message is not forwarded to the model.
            if (newState == State.START &&
                    (event == Event.GOTO_START || event == Event.DISMISS_BUTTON) &&
                    mInitializationCleared) {

                mInitializationCleared = false;

                goToStart();

                return;
            }

            // Internal message from triggerCloseManagers that carries UNKNOWN states; it returns
            // early so the model never sees it.
            if (event == Event.CLOSE_MANAGERS) {

                closeManagers();
                return;
            }

            switch (newState) {

                case COUNTDOWN:
                    // A cancelled countdown releases the listeners and restarts the state machine;
                    // any other countdown event is passed to the reading.
                    if (event == Event.COUNTDOWN_CANCELLED) {
                        closeManagers();
                        goToStart();
                    } else
                    if (mReading != null) {
                        mReading.handle(oldState, newState, event);
                    }
                    break;

                // Resets the gain-wait index, shows loading progress, starts the listeners and
                // builds the request that matches the triggering event; an event matching none of
                // the branches leaves the request null when it is passed to the factory.
                case GET_LIBRARY:

                    mWaitIndex = 0;

                    triggerProgressBar(newState.ordinal(), oldState.ordinal());

                    startManagers();

                    Settings settings = Settings.loadSettings(GammaPixService.this);

                    ReadingRequest request = null;

                    // for INITIALIZATION been triggered
                    if (event == Event.INITIALIZE_BUTTON) {

                        // During an automatic reading, initialization is tied to the wake-and-take
                        // camera id.
                        if (mInWakeAndTake) {

                            request = settings.getReadingRequest(getContext(),
                                    ReadingType.INITIALIZATION,
                                    mWakeAndTakeCameraId);
                        }
                        else {

                            request = settings.getReadingRequest(getContext(),
                                    ReadingType.INITIALIZATION);
                        }
                    } else if (event == Event.SINGLE_STAGE_BUTTON) {
                        request = settings.getReadingRequest(getContext(),
                                ReadingType.SINGLE_STAGE_SECS);
                    } else if (event == Event.THREE_STAGE_BUTTON) {
                        request = settings.getReadingRequest(getContext(),
                                ReadingType.THREE_STAGE);
                    } else if (event == Event.REAL_TIME_BUTTON) {

                        mRealTimeResults = new ArrayList<Result>();

                        request = settings.getReadingRequest(getContext(),
                                ReadingType.RAPID_FIRE);
                    } else if (event == Event.WAKE_AND_TAKE) {

                        Utilities.LogDetailed("GammaPixController", "handleMessage",
                                "making wake and take request");

                        request = settings.getReadingRequest(getContext(),
                                ReadingType.WAKE_AND_TAKE, mWakeAndTakeCameraId);
                    }
                    else if (event == Event.WAKE_AND_TAKE_REAL_TIME) {

                        mRealTimeResults = new ArrayList<Result>();

                        Utilities.LogDetailed("GammaPixController", "handleMessage",
                                "making wake and take request");

                        request = settings.getReadingRequest(getContext(),
                                ReadingType.WAKE_AND_TAKE_RAPID_FIRE,
                                mWakeAndTakeCameraId);
                    }

                    ReadingFactory factory = getReadingFactory();

                    if (factory != null) {

                        // The service acts as the reading's listener, and the reading gets the
                        // location listener created by startManagers, which may be null without
                        // location permission.
                        mReading = factory.getReading(request, mListener, mLocationListener);
                    }
                    else {

                        AutomaticErrorReporting.reportError(new Exception("Null Factory"));
                    }
                    break;

                // Shuts the reading down and records BAD_CAMERA as either a missing camera
                // permission or a missing camera. An automatic reading gives up and stops the
                // service on BAD_CAMERA and retries after 5 seconds on any other error, while a
                // manual reading just releases the listeners.
                case MEASURE_ERROR:

                    if (mReading != null) {

                        mReading.shutdown();
                        mReading = null;
                    }

                    if (Event.BAD_CAMERA == event) {

                        if (ContextCompat.checkSelfPermission(
                                GammaPixService.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            sendError(FailureMode.CAMERA_PERMISSION,
                                    "Needs Camera Permission");
                        }
                        else {

                            sendError(FailureMode.NO_CAMERA,
                                      "BAD_CAMERA");
                        }
                    }

                    if (mInWakeAndTake) {

                        Utilities.LogDetailed("GammaPixController", "handleMessage",
                                "MEASURE_ERROR doing another Wake and Take " +
                                "because bad reading");

                        mInWakeAndTake = false;

                        Utilities.LogDetailed("GammaPixController", "handleMessage",
                                "MEASURE_ERROR mInWakeAndTake = " +
                                Boolean.toString(mInWakeAndTake));

                        if (event == Event.BAD_CAMERA) {

                            Utilities.LogDetailed("GammaPixController", "handleMessage",
                                    "MEASURE_ERROR giving up on Wake and Take because BAD_CAMERA");

                            unregisterModelCallback();
                        }
                        else {

                            postDelayedWakeAndTake();
                        }
                    }
                    else {

                        closeManagers();
                    }

                    break;

                // Bad frames during an automatic reading always lead to a delayed retry; a manual
                // reading only releases the listeners.
                case BAD_FRAMES:

                    if (mReading != null) {

                        mReading.shutdown();
                        mReading = null;
                    }

                    boolean retry = false;

                    if (mInWakeAndTake) {

                        retry = true;

                        Utilities.LogDetailed("GammaPixController", "handleMessage",
                                " BAD_FRAMES doing another Wake and Take because bad reading");

                        mInWakeAndTake = false;

                        Utilities.LogDetailed("GammaPixController", "handleMessage",
                                "BAD_FRAMES mInWakeAndTake = " +
                                        Boolean.toString(mInWakeAndTake));
                    }

                    if (retry) {

                        postDelayedWakeAndTake();
                    }
                    else {

                        closeManagers();
                    }

                    break;

                case COMPLETE:

                    Utilities.LogDetailed("GammaPixController", "handleMessage",
                            "COMPLETE mInWakeAndTake = " +
                            Boolean.toString(mInWakeAndTake));

                    // Dismissing a finished reading rebuilds the state machine; other COMPLETE
                    // events go to the reading.
                    if (event == Event.DISMISS_BUTTON) {

                        goToStart();
                    }
                    else if (mReading != null) {
                        mReading.handle(oldState, newState, event);
                    }
                    break;

                // Pause and gain-change events pause the listeners and resume restarts them, and
                // then the reading handles the event. Each GAIN_CHANGE schedules a RESUME_BUTTON:
                // after GET_LIBRARY the first waits 10 s and the fourth 90 s, the fifth is not
                // scheduled because the index has reached 4, and GAIN_ERROR sets it back to 0.
                default:

                    if (newState == State.USER_INTERRUPTED) {

                        if (event == Event.PAUSE_BUTTON ||
                                event == Event.GAIN_CHANGE) {

                            pauseManagers();
                        }
                        else if (event == Event.RESUME_BUTTON) {

                            resumeManagers();
                        }
                    }

                    if (mReading != null) {

                        mReading.handle(oldState, newState, event);
                    }

                    if (event == Event.GAIN_CHANGE) {

                        if (mWaitIndex < WAIT_ARRAY.length) {

                            // new Handler() binds to the controller thread's looper, and the
                            // runnable checks mReading when it fires, so a reading shut down
                            // meanwhile is not resumed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (mReading != null) {

                                        triggerEvent(Event.RESUME_BUTTON);
                                    }
                                }
                            },
                            TimeUnit.SECONDS.toMillis(WAIT_ARRAY[mWaitIndex++ % WAIT_ARRAY.length]));
                        }
                    }
                    else if (event == Event.GAIN_ERROR) {

                        mWaitIndex = 0;
                    }

                    break;
            }

            // The model sees each transition only after the service has acted on it.
            if (mModelCallback != null) {
                mModelCallback.handleMessage(msg);
            }
        }
    }

    /**
     * The old reading is shut down and the state machine dropped before the new model is installed
     * and a fresh machine is built on a worker thread.
     */
    @Override
    public void registerModelCallback(GammaPixModel modelCallback) {

        Utilities.LogDetailed("GammaPixService", "registerModelCallback","entered");

        finish();

        mModelCallback = modelCallback;

        start();
    }

    /**
     * Clearing the model first stops further messages from reaching it; stopSelf then asks the
     * system to stop the service, which destroys it unless clients are still bound.
     */
    @Override
    public void unregisterModelCallback() {

        Utilities.LogDetailed("GammaPixService", "unregisterModelCallback","entered");

        mModelCallback = null;

        finish();

        stopSelf();

        Utilities.LogDetailed("GammaPixService", "unregisterModelCallback",
                "stopSelf called");
    }

    /**
     * Events are ignored until start's worker thread has created the state machine, and again
     * after finish.
     */
    @Override
    public void triggerEvent(@NonNull Event msg) {

        if (mStateMachine != null) {
            mStateMachine.handleEvent(msg);
        }
    }

    private boolean canStartReading() {
        return true;
    }

    /**
     * Replaces the location listener, using the fused provider when fine location is granted and
     * Play Services is available and the platform LocationManager otherwise; without the
     * permission it stays null. A UI-started service also goes foreground here so the reading
     * keeps running, and a new sensors listener is always created.
     */
    private void startManagers() {

        Utilities.LogDetailed("GammaPixService", "startManagers", "entered");

        if (mLocationListener != null) {
            mLocationListener.close();
            mLocationListener = null;
        }

        if (ContextCompat.checkSelfPermission(GammaPixService.this,
                Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {

            if (hasPlayServices()) {

                Utilities.LogDetailed("GammaPixService", "startManagers", "using FusedLocationListener");

                mLocationListener = new FusedLocationListener(this);
            }
            else {

                Utilities.LogDetailed("GammaPixService", "startManagers", "using LocationManagerListener");

                mLocationListener = new LocationManagerListener(this);
            }
        }

        if (!mIsForegroundService) {

            startForegroundUI();
        }

        if (mLocationListener != null) {

            mLocationListener.enable(this);
        }

        if (mSensorsListener != null) {

            mSensorsListener.close();
            mSensorsListener = null;
        }

        mSensorsListener = new SensorsListener();

        if (mSensorsListener != null) {

            mSensorsListener.enable(this);
        }
    }

    private void createNotificationChannels() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence channelName =
                    getString(R.string.notification_channel_default_name);

            // Low importance keeps the ongoing notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);

            channelName =
                    getString(R.string.notification_channel_alert_name);

            NotificationChannel alertChannel = new NotificationChannel(
                    ALERT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // getSystemService can return null, in which case no channels are created.
            if (notificationManager != null) {

                notificationManager.createNotificationChannel(channel);
                notificationManager.createNotificationChannel(alertChannel);
            }
        }
    }

    /**
     * Foreground notification for UI-started readings; it has no content intent and uses the same
     * NOTIFICATION_ID, so it replaces any earlier one.
     */
    private void startForegroundUI() {

        // notify user that app is running in the foreground

        String summary = getString(R.string.notification_ui_summary);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_detect)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(summary);

        Notification note = builder.build();

        startForeground(NOTIFICATION_ID, note);

        Utilities.LogDetailed("GammaPixService", "startForegroundUI",
                "notified user foreground");
    }

    /**
     * Foreground notification for alarm and other non-UI starts; tapping it opens
     * GammaPixActivity.
     */
    private void startForeground() {

        Utilities.LogDetailed("GammaPixService", "startForegroundUI",
                "notified user foreground");

        // notify user that app is running in the foreground

        String summary = getString(R.string.notification_summary);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_detect)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(summary);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, GammaPixActivity.class);

        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and updates its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        Notification note = builder.build();

        startForeground(NOTIFICATION_ID, note);

        Utilities.LogDetailed("GammaPixService", "startForeground",
                "notified user foreground");
    }

    /**
     * Any result other than SUCCESS selects LocationManagerListener in startManagers.
     */
    private boolean hasPlayServices() {

        boolean hasPlayServices = true;

        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

            int result = googleAPI.isGooglePlayServicesAvailable(this);

            if (result != ConnectionResult.SUCCESS) {

                hasPlayServices = false;
            }
        }
        catch (Exception e) {
            // assume Play Services are available when the check itself fails
        }

        return hasPlayServices;
    }

    /**
     * Re-enables the listeners kept by pauseManagers; one already released by closeManagers is
     * null and skipped.
     */
    private void resumeManagers() {

        Utilities.LogDetailed("GammaPixService", "resumeManagers", "entered");

        if (mLocationListener != null) {
            mLocationListener.enable(getContext());
        }

        if (mSensorsListener != null) {

            mSensorsListener.enable(getContext());
        }
    }

    /**
     * The state machine may call this from any thread, including start's worker thread; queuing
     * the transition serializes it on the controller thread, and it is dropped once the handler
     * thread has been stopped.
     */
    @Override
    public void handle(@NonNull StateImpl from, @NonNull StateImpl to,
                       @NonNull Event event) {

        Utilities.LogThreading();

        if (mGammaPixController != null) {

            Message msg = PackMessage(from.toId(), to.toId(), event.ordinal());

            mGammaPixController.sendMessage(msg);
        }
    }

    /**
     * Packs a transition as what = to state, arg1 = event, arg2 = from state, the layout
     * GammaPixController.handleMessage decodes.
     */
    @NonNull
    public static Message PackMessage(int from, int to, int event) {

        Message msg = new Message();
        msg.what = to;
        msg.arg1 = event;
        msg.arg2 = from;

        return msg;
    }

    /**
     * Shuts the reading down, lets the model report the error, then queues a CLOSE_MANAGERS
     * message so the listeners are released on the controller thread.
     */
    @Override
    public void onStateMachineError(String errorMsg, @NonNull StateImpl state, @NonNull Event event) {

        Utilities.LogDetailed("GammaPixService", "onStateMachineError", "entered");

        if (mReading != null) {
            mReading.shutdown();
            mReading = null;
        }

        Utilities.LogDetailed("GammaPixService", "onStateMachineError",
                errorMsg + " in state " + Utilities.toString(state) + " from event " + Utilities.toString(event));

        if (mModelCallback != null) {
            mModelCallback.handleStateMachineError(errorMsg, state, event);
        }

        triggerCloseManagers();
    }

    /**
     * Sent through the controller queue so that the listeners close after every transition already
     * queued has run.
     */
    void triggerCloseManagers() {

        if (mGammaPixController != null) {

            Message msg = PackMessage(
                    State.UNKNOWN.ordinal(),
                    State.UNKNOWN.ordinal(),
                    Event.CLOSE_MANAGERS.ordinal());

            mGammaPixController.sendMessage(msg);
        }
    }

    /**
     * Reports UNKNOWN while no state machine exists, for example before start has finished or
     * after finish.
     */
    public State getState() {

        return (mStateMachine != null) ? mCurrentState : State.UNKNOWN;
    }

    /**
     * Binder for local clients; getService returns the running service.
     */
    public class GammaPixServiceBinder extends Binder {

        @NonNull
        public GammaPixService getService() {
            // Return this instance so clients can call public methods
            return GammaPixService.this;
        }
    }

    // ------------------------ ReadingListener Interface -------------------------------------
    @Override
    public void onReadingError(@Nullable GammaPixError error,
                               @Nullable GammaPixLicenseError licenseError,
                               ReadingRequest request) {

        // Shuts down the reading and queues the listener release first. Errors are sent to error
        // reporting unless they are null, SLF_MISSING or INVALID_LICENSE, and are mapped to a
        // failure mode: LICENSE_UNAVAILABLE keeps its own mode, INVALID_LICENSE and SLF_MISSING
        // become INVALID_LICENSE, and everything else, null included, becomes UNKNOWN.
        Utilities.LogDetailed("GammaPixService", "onReadingError", "entered");

        if (mReading != null) {
            mReading.shutdown();
            mReading = null;
        }

        triggerCloseManagers();

        String errorMsg = ((error != null) ? error.toString() : "null error code");
        String licenseErrorMsg = ((licenseError != null) ? licenseError.toString() : "null license code");

        String allError = "GammaPixError:  " + errorMsg + " GammaPixLicenseError:  " + licenseErrorMsg;

        Utilities.LogDetailed("GammaPixService", "onReadingError", allError);

        if ((error != null) &&
                (error != GammaPixError.SLF_MISSING) &&
                (error != GammaPixError.INVALID_LICENSE)) {

            AutomaticErrorReporting.reportError(new Exception(allError));
        }

        FailureMode sensorMode = FailureMode.UNKNOWN;

        if (error == GammaPixError.LICENSE_UNAVAILABLE) {

            sensorMode = FailureMode.LICENSE_UNAVAILABLE;
        }
        else if ((error == GammaPixError.INVALID_LICENSE) ||
                (error == GammaPixError.SLF_MISSING)) {

            sensorMode = FailureMode.INVALID_LICENSE;
        }

        // Send error message to server
        sendReadingError(sensorMode, allError, request);

        if (mModelCallback != null) {
            mModelCallback.handleReadingError(error, licenseError);
        }
    }

    /**
     * Stores the failure against the request that failed and starts an upload.
     */
    void sendReadingError(FailureMode failureMode, String debugInfo,
                          ReadingRequest request) {

        Utilities.LogDetailed("GammaPixService", "sendReadingError", "entered");

        ReadingsManager.sendFailureResults(this, failureMode, debugInfo, request);

        uploadResults();
    }

    @Nullable
    private Thread mUploadThread;

    /**
     * Progress callbacks are only forwarded to the model, and are dropped while no model is
     * registered.
     */
    @Override
    public void onUpdateProgress(int percentProgress) {

        if (mModelCallback != null) {
            mModelCallback.setProgressBar(percentProgress);
        }
    }

    @Override
    public void onUpdatePrewarmProgress(int percentProgress) {

        if (mModelCallback != null) {
            mModelCallback.setPrewarmProgressBar(percentProgress);
        }
    }

    @Override
    public void onUpdateStage(int stageIndex, int totalStages) {

        if (mModelCallback != null) {
            mModelCallback.setStageText(stageIndex, totalStages);
        }
    }

    @Override
    public void onUpdateCountdown(int countdown) {
        if (mModelCallback != null) {
            mModelCallback.setCountdown(countdown);
        }
    }

    /**
     * Relies on mRealTimeResults having been created at GET_LIBRARY for a real-time request before
     * the reading adds results.
     */
    @Override
    public void addResults(Result result) {

        mRealTimeResults.add(result);

        if (mModelCallback != null) {

            mModelCallback.addResults(result);
        }
    }

    /**
     * Stores the reference with the current location and sensor data, then releases the listeners
     * and uploads.
     */
    @Override
    public void storeReference(@NonNull Reference result, ReadingRequest request) {

        Utilities.LogDetailed("GammaPixService", "storeReference", "entered");

        ReadingsManager.addReference(this, result, request,
                mLocationListener, mSensorsListener);
        triggerCloseManagers();

        uploadResults();
    }

    @Override
    public void showResults(@NonNull Result sensorResult,
                            ReadingRequest request, boolean calibrated) {

        Utilities.LogDetailed("GammaPixService", "showResults", "entered");

        // The flag is captured before any other work, so the decision to stop the service at the
        // end uses the value the reading started with.
        boolean isFromWakeAndTake = mInWakeAndTake;

        // Saves the result together with the real-time series, location and sensor data; a
        // negative id means the record was not stored and is reported.
        long id = ReadingsManager.addRecord(this, sensorResult,
                mRealTimeResults, request, mLocationListener,
                mSensorsListener, calibrated);

        triggerCloseManagers();

        if (id < 0) {

            AutomaticErrorReporting.reportError(new Exception("ReadingsManager.addRecord failed"));
        }

        if (mModelCallback != null) {
            ResultPresented presented = sensorResult.getResultPresented();
            // ALARM, CLEAR and UNCLEAR open the stored record by id, BAD_MOMENTS shows an error
            // view, and any other outcome shows nothing.
            switch (presented) {
                case ALARM:
                case CLEAR:
                case UNCLEAR:
                    mModelCallback.showResults(id);
                    break;
                case BAD_MOMENTS:
                    mModelCallback.showErrorResults(presented);
                    break;
                default:
                    break;
            }
        }

        Utilities.LogDetailed("GammaPixService", "showResults",
                "1 mInWakeAndTake = " + Boolean.toString(mInWakeAndTake));

        if (mInWakeAndTake) {

            Utilities.LogDetailed("GammaPixService", "showResults",
                    sensorResult.getResultPresented().toString());
        }

        uploadResults();

        Utilities.LogDetailed("GammaPixService", "showResults",
                "3 isFromWakeAndTake = " + Boolean.toString(isFromWakeAndTake));

        Utilities.LogDetailed("GammaPixService", "showResults",
                "3 mInWakeAndTake = " + Boolean.toString(mInWakeAndTake));

        // An automatic reading ends the service once its result has been saved and the upload
        // started.
        if (isFromWakeAndTake) {

            unregisterModelCallback();
        }
    }

    /**
     * Stores the failure with location and sensor data and starts the upload before the listeners
     * are released.
     */
    @Override
    public void sendErrorReport(Failure error, ReadingRequest request) {

        Utilities.LogDetailed("GammaPixService", "sendErrorReport", "entered");

        ReadingsManager.addFailure(this, error, request,
                mLocationListener, mSensorsListener);

        uploadResults();

        triggerCloseManagers();

        Utilities.LogDetailed("GammaPixService", "sendErrorReport", "exited");
    }

    /**
     * Persists deactivation, which onCreate checks so that no alarms are set up on later starts,
     * and tells the model.
     */
    @Override
    public void onDeactivate() {

        Utilities.LogDetailed("GammaPixService", "onDeactivate", "entered");

        Settings.deactivateDevice(this);

        if (mModelCallback != null) {
            mModelCallback.deactivateDevice();
        }
    }

    /**
     * Shuts the reading down and drops the state machine, so triggerEvent does nothing until start
     * builds a new one.
     */
    public void finish() {

        Utilities.LogDetailed("GammaPixService", "finish", "entered");

        if (mReading != null) {
            mReading.shutdown();
            mReading = null;
        }

        mStateMachine = null;
    }

    /**
     * Records a failure that has no associated request and uploads it.
     */
    void sendError(FailureMode mode, String debugInfo) {

        Utilities.LogDetailed("GammaPixService", "sendError", "entered");

        ReadingsManager.sendFailureResults(this, mode, debugInfo, null);

        uploadResults();
    }

    /**
     * A new factory is returned on every call; GET_LIBRARY asks for one per reading.
     */
    @NonNull
    public ReadingFactory getReadingFactory() {
        return new CameraReadingFactory();
    }

    /**
     * Set when the selected camera's background is cleared outside START; the next GOTO_START or
     * DISMISS_BUTTON into START consumes it and rebuilds the state machine.
     */
    private boolean mInitializationCleared = false;

    @Override
    public void onUpdateUpgradeStage(int stageIndex, int totalStages) {

        if (mModelCallback != null) {

            mModelCallback.setUpgradeStage(stageIndex, totalStages);
        }
    }

    /**
     * Sends the model a LOADING message directly, bypassing the state machine; PackMessage takes
     * the old state first, so the arguments are swapped here.
     */
    void triggerProgressBar(int newState, int oldState ) {

        if( mModelCallback != null) {

            mModelCallback.handleMessage(
                    PackMessage(oldState, newState, Event.LOADING.ordinal()));
        }
    }

    /**
     * Camera preference changes restart at START or are flagged for later, while monitoring
     * changes schedule or cancel the alarm.
     */
    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences,
                                          @NonNull String key) {
        Utilities.LogDetailed("GammaPixService", "onSharedPreferenceChanged", "key " + key);

        // Background image of the selected camera changed
        if (key.equals("pref_camera_background_" + String.valueOf(Settings.getCameraId(this)))) {

            if (mCurrentState == State.START) {

                goToStart();
            }
            else {

                // A cleared or missing flag marks the background as cleared, and the rebuild waits
                // until the state machine next enters START.
                boolean isSet = sharedPreferences.getBoolean(key, false);

                if (!isSet) {

                    // Background of the selected camera was cleared
                    mInitializationCleared = true;
                }
            }
        }
        // Responding to pref_camera_id from the Settings menu
        else if (key.equals("pref_camera_id")) {

            if (mCurrentState == State.START) {

                goToStart();
            }
        }
        else if (key.equals("pref_automatic_monitoring")) {

            // A missing value counts as enabled, so alarms are set up.
            boolean isSet = sharedPreferences.getBoolean(key, true);

            if (isSet) {

                setupWakeAndTakeAlarms();
            }
            else {

                cancelWakeAndTakeAlarms();
            }
        }
        else if (key.equals("pref_automatic_monitoring_interval")) {

            // Same cancel-then-set sequence as SET_WAKE_AND_TAKE_INTERVAL_ID, so only one alarm
            // exists at the new interval.
            GammaPixAlarmReceiver.cancelAlarmManager(getContext());

            int interval = Settings.getAutomaticMonitoringDurationMin(getContext());

            GammaPixAlarmReceiver.setupAlarmManager(getContext(), interval);
        }
    }

    /**
     * Rebuilds the state machine for the current model without changing it.
     */
    public void goToStart() {

        Utilities.LogDetailed("GammaPixService", "goToStart", "entered");

        finish();

        start();
    }

    /**
     * The notification is dropped only while no reading is running, so an active reading keeps the
     * service foreground.
     */
    private void cancelWakeAndTakeAlarms() {

        if (mReading == null) {

            stopForeground();
        }

        GammaPixAlarmReceiver.cancelAlarmManager(getContext());

        Utilities.LogDetailed("GammaPixService", "cancelWakeAndTakeAlarms",
                "Wake and Take canceled");
    }

    // Runs upgrades and the license check on a worker thread, then creates the state machine
    public void start() {
        new Thread() {
            public void run() {

                Utilities.LogThreading();
                Utilities.LogDetailed("GammaPixService", "start", "entered");

                // Upgrades and the license check run before the state machine exists, so no
                // transition is handled against settings or a database that have not yet been
                // upgraded.
                appUpgrade();

                checkLicense();

                // mStateMachine is assigned only here, at the end of the worker thread; until then
                // triggerEvent ignores events.
                mStateMachine = new StateMachine();
                mStateMachine.registerCallback(GammaPixService.this);
            }
        }.start();
    }

    // Check the settings to see if they need upgrading
    public void appUpgrade() {

        String modelName = (mModelCallback != null) ? mModelCallback.getName() : "NULL";

        Utilities.LogDetailed("GammaPixService", "appUpgrade", modelName);

        // Legacy alarms are cancelled again before the settings upgrade, and the model is told
        // first so its status can be shown while the upgrade runs.
        if (SettingsUpdgrade.needsSettingsUpgrade(this)) {

            LegacyAlarmManager.cancelLegacyAlarms(this);

            Utilities.LogDetailed("GammaPixService", "appUpgrade",
                    "triggerEvent(Event.UPGRADE_SETTINGS)");

            // Status message on UI of pop up
            if (mModelCallback != null) {
                mModelCallback.upgradeSettings();
            }

            // And do the actual upgrade
            SettingsUpdgrade.upgradeFromOld(this);
        }

        if (DatabaseUpgrade.needsUpgrade(this) ) {

            if (mModelCallback != null) {

                mModelCallback.upgradeDatabase();
            }

            // This service is the upgrade listener and forwards upgrade stage progress to the
            // model.
            DatabaseUpgrade.upgradeFromOld(this, getDatabaseUpgradeListener());
        }
    }

    // Check to see if license exists and is configured
    public void checkLicense() {

        String modelName = (mModelCallback != null) ? mModelCallback.getName() : "NULL";

        Utilities.LogDetailed("GammaPixService", "checkLicense", modelName);

        String licensePath = Utilities.getLicensePath(this);

        // The file name is appended straight to the license path with no separator added.
        File licenseFile = new File(licensePath + "gammapix.license");

        // On first run the bundled license is copied in and its hash stored; otherwise the bundled
        // text is compared with the stored hash.
        if (!licenseFile.exists()) {

            Utilities.LogDetailed("GammaPixService", "checkLicense",
                    "No license, creating...");

            createInternalApplicationLicenseFile();

        } else {

            String literalLicenseFile = null;

            try {
                literalLicenseFile = Utilities.readResRawTextFile(this, R.raw.gammapix);
            }
            catch (IOException e) {
                AutomaticErrorReporting.reportError(e);
            }

            boolean databaseNeedsUpdate = false;

            if (literalLicenseFile != null) {

                // A hash different from the stored one means the bundled license differs from the
                // last registered one, so registration is updated; if the resource cannot be read,
                // no update is tried.
                int realLicenseFileHash = literalLicenseFile.hashCode();

                if (realLicenseFileHash != Settings.getLicenseHash(this)) {

                    databaseNeedsUpdate = true;
                }
            }

            // Attempt to update the file
            if (databaseNeedsUpdate) {

                ArrayList<LicenseUpdateResult> updateResults = attemptToUpdateRegistration();

                if ((updateResults != null) && !updateResults.isEmpty()) {

                    // The model is told only when at least one camera update carries a new
                    // calibration.
                    if (LicenseUpdateResult.hasNewCalibration(updateResults)) {

                        GammaPixModel modelCallback = mModelCallback;

                        if (modelCallback != null) {

                            modelCallback.setNewCalibration(updateResults);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the bundled license resource into the app-private file "gammapix.license", then opens
     * the library on that path to store the text hash and, when positive, the license expiry. Any
     * exception is reported, and the hash is then stored only if the failure came after it was
     * set.
     */
    private void createInternalApplicationLicenseFile() {

        String licensePath = Utilities.getLicensePath(this);
        String licensePathAndFile = licensePath +
                "gammapix.license";
        File f = new File(licensePathAndFile);

        if (!f.exists()) {
            FileOutputStream ofs;

            try {
                // Read the raw resource file into a byte array buffer
                InputStream ifs = getResources().openRawResource(R.raw.gammapix);

                // Read the file into a string to hash it.
                String literalLicenseFile = Utilities.readResRawTextFile(this, R.raw.gammapix);
                int hash = literalLicenseFile.hashCode();

                // Write the buffer into the program-local data file
                ofs = openFileOutput("gammapix.license", 0);
                byte[] buf = new byte[32768];
                int n;
                // read returns -1 at end of stream, which ends the copy; data is moved in 32 KiB
                // chunks.
                while ((n = ifs.read(buf, 0, buf.length)) >= 1) {
                    ofs.write(buf, 0, n);
                }
                ifs.close();
                ofs.close();

                // Initialize the GammaPix engine
                GammaPixInterface gpi =
                        new GammaPixLibrary(licensePath);

                Settings.setLicenseHash(this, hash);

                // Save license expiration time
                long timestamp = gpi.getLicenseExpiry();

                if (timestamp > 0) {

                    Settings.setLicenseExpiry(this, timestamp);
                }
            } catch (Exception e) {
                AutomaticErrorReporting.reportError(e);
            }
        }
    }

    /**
     * Writes the bundled license text to "gammapix.license.update" and asks the library to update
     * registration for calibration ids 0 to n-1 with the device manufacturer and model; for
     * example, three cameras give ids {0, 1, 2}. Parsed camera updates are matched to stored
     * camera settings by id. With no cameras, or if the write fails, the hash is not stored, so
     * the next start tries again; the returned list may be empty but is never null.
     */
    @NonNull
    private ArrayList<LicenseUpdateResult> attemptToUpdateRegistration() {

        String licensePath = Utilities.getLicensePath(this);

        ArrayList<LicenseUpdateResult> updateResults = new ArrayList<LicenseUpdateResult>();

        try {
            String literalLicenseFile = Utilities.readResRawTextFile(this, R.raw.gammapix);
            int fileHash = literalLicenseFile.hashCode();

            GammaPixInterface gpi =
                    new GammaPixLibrary(licensePath);

            if (Utilities.writeInternalFile(
                    this, "gammapix.license.update",
                    literalLicenseFile)) {

                Settings settings = Settings.loadSettings(this);

                int calibrations = settings.getNumberOfCameras();

                if (calibrations > 0) {

                    int[] calibrationIds = new int[calibrations];

                    for (int i = 0; i < calibrations; ++i) {

                        calibrationIds[i] = i;
                    }

                    String xml =
                            gpi.updateRegistration(
                                    licensePath + "gammapix.license.update",
                                    Build.MANUFACTURER, Build.MODEL,
                                    calibrationIds);

                    Utilities.LogDetailed("GammaPixService",
                            "attemptToUpdateRegistration", xml);

                    // Process results
                    ArrayList<CameraUpdate> cameraUpdates =
                            CameraUpdate.CameraUpdateList(xml);

                    ArrayList<CameraSettingsInfo> infoList =
                            Settings.getCameraSettingsInfoList(this);

                    for (CameraUpdate update : cameraUpdates) {

                        try {
                            // An id that does not parse throws inside this try, so that update is
                            // reported and skipped while the remaining updates are still
                            // processed.
                            int id = Integer.parseInt(update.getId());

                            for (CameraSettingsInfo cameraInfo : infoList) {

                                // Each stored camera with a matching id adds one
                                // LicenseUpdateResult.
                                if (id == cameraInfo.getCameraId()) {

                                    LicenseUpdateResult result =
                                            new LicenseUpdateResult(update, cameraInfo);

                                    updateResults.add(result);
                                }
                            }
                        } catch (Exception e) {
                            AutomaticErrorReporting.reportError(e);
                        }
                    }

                    for (LicenseUpdateResult result : updateResults) {

                        Utilities.Log(Utilities.toString(result));
                    }

                    // The new hash is stored only after the library has processed the update, so
                    // checkLicense stops retrying only then.
                    Settings.setLicenseHash(this, fileHash);

                    // Save license expiration time
                    long timestamp = gpi.getLicenseExpiry();
                    Settings.setLicenseExpiry(this, timestamp);

                    // The temporary update file is removed once the library has read it.
                    Utilities.deleteInternalFile(
                        this, "gammapix.license.update");

                    int actionRequest = gpi.getActionRequests();

                    // action request 1 asks to reset the camera backgrounds
                    if (actionRequest == 1) {

                        Settings.clearBackgrounds(this);
                    }
                }
            }
        }
        catch (IOException e) {
            AutomaticErrorReporting.reportError(e);
        }

        return updateResults;
    }

    //-----------------------------------------------------------------------------------------
    // RemoteControlClient.RemoteControlClientOnComplete
    //-----------------------------------------------------------------------------------------
    @Override
    public void onComplete(int error) {
    }

    /**
     * Returns true, so startWakeAndTake goes straight on to the battery check.
     */
    protected boolean hasPermissions() {
        return true;
    }

    // ---------------------------------------------------------------------------------------
    //      DatabaseUpgrade.DatabaseUpgradeListener
    // ---------------------------------------------------------------------------------------
    @NonNull
    private DatabaseUpgrade.DatabaseUpgradeListener getDatabaseUpgradeListener() {

        return this;
    }
}
