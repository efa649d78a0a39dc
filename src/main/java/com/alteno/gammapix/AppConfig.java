/*
 * Build-time settings for this app variant: identifiers, feature switches and a few numeric
 * defaults, all static and final.
 */
package com.alteno.gammapix;

import android.os.Build;

public class AppConfig {
    /**
     * The literal String, boolean and int values here are compile-time constants that Java copies
     * into every class using them, so those classes must be recompiled after a change.
     */
    public static final String APP_VARIANT = "com.AlteNo.GammaPixSim";
    public static final String AUTHORITY = "com.alteno.gammapixsim.provider";
    public static final String DEBUG_NAME = "GammaSim";
    /**
     * Null is not a compile-time constant, so unlike the literal fields this one is read at run
     * time.
     */
    public static final String GROUP_ID = null;

    public static final String MAIN_ACTIVITY_CLASS = "com.alteno.gammapix.SplashScreenSimActivity";
    public static final String PACKAGE_NAME = "com.AlteNo.GammaPixSim";
    public static final String SENSOR_THING_PROPERTY = "ionizing_simulated";
    public static final String UPLOAD_PATH = "sim";
    public static final String UPLOAD_URL = "https://upload.example";
    /**
     * MODEL and MANUFACTURER come from the device's Build fields when this class is initialized,
     * not from the build itself.
     */
    public static final String MODEL = Build.MODEL;
    public static final String MANUFACTURER = Build.MANUFACTURER;

    public static final boolean MAP = true;
    public static final boolean DOSE_INTEGRATOR = true;
    public static final boolean RAPID_FIRE = true;
    public static final boolean RAPID_FIRE_VERTICAL_AXIS = true;
    public static final boolean TIERED_AUDIBLE_ALARM = true;
    public static final boolean THREE_STAGE = true;
    public static final boolean SINGLE_STAGE_SECS = false;
    public static final boolean SINGLE_STAGE_PIXELS = false;
    public static final boolean SHOW_FAILURES = false;
    public static final boolean REMOTE_CONTROL = false;
    public static final boolean USE_RAW_HIT_RATE = false;
    public static final boolean SHOW_DETAILED_RESULTS = false;
    public static final boolean SHOW_DETAILED_ABOUT = false;
    public static final boolean LIBRARY_EXPIRY = false;
    public static final boolean SHOW_ERROR_BOX = false;
    public static final boolean SHOW_ERROR_TEXT = false;
    public static final boolean CAMERA = false;
    public static final boolean GOOGLE_PLAY_LICENSE = false;
    public static final boolean WRITE_LOGS = false;
    public static final boolean REPEAT_MEASUREMENTS = false;
    public static final boolean SEND_TO_SENSOR_THING = false;
    public static final boolean SEND_TO_ATAK = false;
    public static final boolean SHOW_SENSOR_DATA = false;
    public static final boolean SEND_TO_NETTWARRIOR = false;
    public static final boolean STORE_EXPIRY = true;
    public static final boolean SHOW_EULA = false;
    public static final boolean THREE_STAGE_LONG = false;
    public static final boolean CLEAN_FAILURES_ON_UPLOAD = false;
    public static final boolean SIMULATION = false;
    public static final boolean ENABLE_DEBUG = false;
    public static final boolean WAKE_AND_TAKE = true;
    public static final boolean DUMMY_TESTING = false;
    public static final boolean GOOGLE_PLAY_LOCATION = true;
    public static final boolean NETWORK_LICENSE = false;

    public static final boolean ALLOW_DISABLE_LOCATION = false;
    public static final boolean ALLOW_DISABLE_WAKE_AND_TAKE = false;
    public static final boolean WAKE_AND_TAKE_INTERVAL = true;
    /**
     * A bare number; GammaPixAlarmReceiver.setupAlarmManager takes its interval in minutes, where
     * 15 would become 900,000 ms.
     */
    public static final int WAKE_AND_TAKE_DEFAULT_INTERVAL = 15;
    public static final boolean ALLOW_DISABLE_DATA_SHARING = false;
    public static final boolean ALLOW_DISABLE_DATA_SHARING_ADVANCED = false;
    public static final boolean ALLOW_TEST_SETTINGS_SCREEN = false;
    /**
     * The Cryptor constructor builds the 256-bit strategy only for AES256; this value, or any
     * other, gives the 128-bit strategy.
     */
    public static final int ENCRYPTION_STRATEGY = Cryptor.AES128;
    public static final float DANGER_ZONE = 1.0f;
}
