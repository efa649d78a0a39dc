/*
 * Reads and writes the app's options in the default SharedPreferences. Most members are static
 * helpers: each opens the preferences and either reads one key, falling back to a matching default
 * constant, or writes one key and calls apply. The instance form works as a snapshot: loadSettings
 * fills a Settings object and one CameraSettingsInfo per hardware camera, callers change fields in
 * memory, and write puts everything back through a single editor. Per-camera values use a prefix
 * key with the camera index appended, and the index comes from the camera-id string preference.
 * Key material for Cryptor is created once and then reused, and the registration key is stored
 * encrypted.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.magnesium.ReadingType;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is private, so instances come only from loadSettings, and every static helper
 * works without one.
 */
public class Settings {
    public static final boolean PREF_REMOTE_CONTROL_DEFAULT = true;

    /**
     * Integer codes for the advanced share mode. The preference holds the decimal string of one of
     * these, and getSharingDataAdvancedMode parses it.
     */
    public static class ShareMode {
        public static final int NEVER = 0;
        public static final int SOMETIMES = 1;
        public static final int ALWAYS = 2;

        /**
         * Private so the class only serves as a holder for constants.
         */
        private ShareMode() {}
    }

    /**
     * Preference key names. Renaming one leaves any value already stored under the old name
     * unread, and the getter then returns its default.
     */
    public static final String
        KEY_PREF_VERSION = "pref_version",
        KEY_PREF_ENABLE_SINGLE_STAGE = "pref_enable_single_stage",
        KEY_PREF_BACKGROUND_LENGTH = "pref_background_length",
        KEY_PREF_RAPIDFIRE_DURATION = "pref_rapidfire_duration",
        KEY_PREF_NETWORK_LICENSE = "pref_network_license",
        KEY_PREF_DEVICE_DEACTIVATED = "pref_device_deactivated",
        KEY_PREF_DEVICE_NAME = "pref_device_name",
        KEY_PREF_GROUP_ID = "pref_group_id",
        KEY_PREF_APP_KEY = "pref_app_key",
        KEY_PREF_APP_REGISTERED_KEY = "pref_app_registered_key",
        KEY_PREF_RADON_MODE = "pref_radon_mode",
        KEY_PREF_CRYPTOR_KEY = "pref_k",
        KEY_PREF_INITIALIZATION_VECTOR = "pref_iv",
        KEY_PREF_CLEAR_RECORDS = "pref_clear_records",
        KEY_EXTENDED_WAKE_TAKE_PREF = "pref_wake_take_extended",
        KEY_PREF_INTEGRATION_TIME = "pref_integration_time",
        KEY_SHOW_TEST_SETTINGS = "pref_show_test_settings",
        KEY_REMOTE_CONTROL = "pref_remote_control";

    public static final String
        KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF = "pref_number_of_realtime_measurements",
        KEY_COUNTDOWN_PREF = "pref_countdown_secs",
        KEY_AUTOMATIC_MONITORING_PREF = "pref_automatic_monitoring",
        KEY_AUTOMATIC_MONITORING_INTERVAL_PREF = "pref_automatic_monitoring_interval",
        KEY_SHARE_DATA_ADVANCED_PREF = "pref_share_data_advanced",
        KEY_BUG_REPORTING_DISABLED = "pref_bug_reporting_disabled",
        KEY_SHARE_DATA_PREF = "pref_share_data",
        KEY_CONSENT_UUID = "pref_consent_uuid",
        KEY_USE_LOCATION_PREF = "pref_use_location",
        KEY_USE_PERSONALIZED_ADS = "pref_personalized_ads",
        KEY_GET_NOTIFICATIONS_PREF = "pref_get_notifications",
        KEY_REPEAT_MULTIPLIER_PREF = "pref_repeat_multiplier",
        KEY_VIBRATE_NOTIFICATION_PREF = "pref_vibrate_notification",
        KEY_SOUND_NOTIFICATION_PREF = "pref_sound_notification",
        KEY_LICENSE_HASH_PREF = "pref_license_hash",
        KEY_SINGLE_STAGE_DURATION_PREF = "pref_single_stage_duration",
        KEY_LICENSE_EXPIRY_PREF = "pref_license_expiry",
        KEY_USE_LONG_THIRD_STAGE_PREF = "pref_use_long_third_stage",
        KEY_MAP_LIMIT_PREF = "pref_map_limit",
        KEY_HAS_ACCEPTED_EULA_PREF = "pref_accepted_eula",
        KEY_SHOW_PRIVACY_SETTINGS_PREF = "pref_show_privacy_settings",
        KEY_SHOW_EULA_PREF = "pref_show_eula",
        KEY_SINGLE_STAGE_SECS_PREF = "pref_single_stage_secs";

    /**
     * Prefix keys that take the camera index as a suffix. For camera 1, KEY_CAMERA_BACKGROUND_PREF
     * + 1 gives "pref_camera_background_1", so each camera keeps its own flag.
     */
    public static final String KEY_CAMERA_RESOLUTION_PREF = "pref_camera_dimensions_";
    public static final String KEY_CAMERA_CALIBRATED_PREF = "pref_camera_calibrated_";
    public static final String KEY_CAMERA_CALIBRATION_UPDATED_PREF = "pref_camera_calibration_updated";
    public static final String KEY_CAMERA_HAS_CALIBRATION_PREF = "pref_camera_has_calibration_";
    public static final String KEY_CAMERA_BACKGROUND_PREF = "pref_camera_background_";
    public static final String KEY_CAMERA_IS_FRONT_FACING_PREF = "pref_camera_is_front_facing_";
    /**
     * The camera id is stored as a string and passed through Integer.parseInt in several methods.
     * It must hold a decimal integer, or those calls throw NumberFormatException.
     */
    public static final String
        KEY_CAMERA_ID_PREF = "pref_camera_id",
        KEY_RADIATION_UNITS_PREF = "pref_radiation_units";

    public static final boolean PREF_HAS_ACCEPTED_EULA_DEFUALT = false;
    public static final boolean PREF_SHOW_PRIVACY_SETTINGS_DEFUALT = true;
    public static final boolean PREF_SHOW_EULA_DEFUALT = false;
    public static final int PREF_VERSION_DEFAULT = 0;

    public static final boolean
        PREF_SINGLE_STAGE_ENABLED_DEFAULT=false,
        PREF_CAMERA_IS_FRONT_FACING_DEFAULT=false,
        PREF_VIEW_TEST_SETTINGS_DEFAULT=false,
        PREF_AUTOMATIC_MONITORING_DEFAULT=true,
        PREF_CAMERA_HAS_CALIBRATION_DEFAULT=true;

    public static final boolean
        PREF_WAKE_TAKE_EXTENDED_DEFAULT=false;

    public static final int PREF_CAMERA_CALIBRATION_UPDATED_DEFAULT=-1;

    /**
     * These defaults are strings because their preferences are read with getString and written
     * with putString, for example by setTestSettingsVisibility.
     */
    public static final String PREF_BACKGROUND_LENGTH_DEFAULT=Integer.toString(1);

    public static final String PREF_MAP_LIMIT_DEFAULT = Integer.toString(1000);
    public static final int PREF_AUTOMATIC_MONITORING_INTERVAL_INDEX_DEFAULT = 3;
    public static final boolean PREF_BUG_REPORTING_DISABLED_DEFAULT = false;
    public static final String PREF_CONSENT_UUID_DEFAULT = "";
    public static final boolean PREF_USE_PERSONALIZED_ADS_DEFAULT = true;
    /**
     * Evaluates to "2", the ALWAYS code, so a device that never set the advanced share mode parses
     * to ShareMode.ALWAYS.
     */
    public static final String PREF_SHARE_DATA_ADVANCED_DEFAULT = Integer.toString(ShareMode.ALWAYS);
    /**
     * A null here makes getRadiationUnits fall back to the locale's default unit.
     */
    public static final String PREF_RADIATION_UNITS_DEFAULT = null;
    /**
     * Parsed to 1 to seed mCameraId and wherever the camera-id key is missing.
     */
    public static final String PREF_CAMERA_DEFAULT = "1";
    public static final String PREF_CAMERA_RESOLUTION_DEFAULT = new Resolution(640, 480).toString();
    public static final String
        PREF_SINGLE_STAGE_DURATION_DEFAULT = Integer.toString(60),
        PREF_RAPIDFIRE_DURATION_DEFAULT = Integer.toString(10);

    public static final boolean PREF_CAMERA_BACKGROUND_DEFAULT = false;
    public static final boolean PREF_CAMERA_CALIBRATED_DEFAULT = false;
    public static final int PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT = 20,
        PREF_COUNTDOWN_DEFAULT = 10;
    public static final boolean PREF_SHARE_DATA_DEFAULT = true;
    public static final boolean PREF_USE_LOCATION_DEFAULT = true;
    public static final boolean PREF_GET_NOTIFICATIONS_DEFAULT = true;
    public static final int PREF_REPEAT_MULTIPLIER_DEFAULT = 1;
    public static final boolean PREF_VIBRATE_NOTIFICATION_DEFAULT = true;
    public static final boolean PREF_SOUND_NOTIFICATION_DEFAULT = true;
    public static final boolean PREF_RADON_MODE_DEFAULT = false;

    public static final int PREF_LICENSE_HASH_DEFAULT = 0;
    public static final long PREF_LICENSE_EXPIRY_DEFAULT = 0;

    public static final int PREF_SINGLE_STAGE_SECS_DEFAULT = 90;
    public static final boolean PREF_USE_LONG_THIRD_STAGE_DEFAULT = false;

    /**
     * A null device-name default means getDeviceName can return null until registerApp stores a
     * name.
     */
    public static final String
        PREF_GROUP_ID_DEFUALT = AppConfig.GROUP_ID,
        PREF_DEVICE_NAME_DEFUALT = null,
        PREF_APP_KEY_DEFUALT = "";

    public static final boolean PREF_APP_REGISTERED_KEY_DEFUALT = false;

    /**
     * registerApp encrypts and getAppKey decrypts with this same value, so the two must stay in
     * step for stored keys to read back.
     */
    private static final int SALT = 720;
    /**
     * Sixty-two characters. randomString picks each character with nextInt(62), so every character
     * is equally likely.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * One shared SecureRandom serves every randomString call.
     */
    private static SecureRandom rnd = new SecureRandom();

    /**
     * Filled by loadSettings in camera order starting at 0, so a list index equals a camera id.
     * updateResolution depends on that.
     */
    private final ArrayList<CameraSettingsInfo> mCameraSettingsInfoList = new ArrayList<>();

    /**
     * The initial field values mirror the static defaults, so an object that has not been loaded
     * behaves like a fresh install.
     */
    private int mCameraId = Integer.parseInt(Settings.PREF_CAMERA_DEFAULT);
    private int mCountdownSec = PREF_COUNTDOWN_DEFAULT;
    private int mNumberOfRapidFireStages = PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT;
    private boolean mAutomaticMonitoringEnabled = PREF_AUTOMATIC_MONITORING_DEFAULT;
    private boolean mSharingData = PREF_SHARE_DATA_DEFAULT;
    private boolean mUsingLocation = PREF_USE_LOCATION_DEFAULT;

    private int mRepeatMultiplier = PREF_REPEAT_MULTIPLIER_DEFAULT;
    private boolean mUsingSoundNotification = PREF_SOUND_NOTIFICATION_DEFAULT;
    private boolean mUsingVibrateNotification = PREF_VIBRATE_NOTIFICATION_DEFAULT;
    private boolean mTestSettingsEnabled = PREF_VIEW_TEST_SETTINGS_DEFAULT;
    private boolean mRadonModeEnabled = PREF_RADON_MODE_DEFAULT;
    private int mLicenseFileHashCode = PREF_LICENSE_HASH_DEFAULT;
    private long mLicenseExpiry = PREF_LICENSE_EXPIRY_DEFAULT;
    private int mSingleStageSecs = PREF_SINGLE_STAGE_SECS_DEFAULT;
    private boolean mUsingLongThirdStage = PREF_USE_LONG_THIRD_STAGE_DEFAULT;

    private boolean mShowingEula = false;

    private int mVersion = PREF_VERSION_DEFAULT;

    /**
     * Fields keep their initializer defaults until loadSettings overwrites them.
     */
    private Settings() {

    }

    public static boolean hasBackground(Context context, int cameraId) {
        return true;
    }

    /**
     * Looks up the background flag for the currently selected camera. With camera id "0" it reads
     * "pref_camera_background_0", and it returns false if that key was never written.
     */
    public static boolean hasBackground(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int currentId = Integer.parseInt(sharedPreferences.getString(KEY_CAMERA_ID_PREF, PREF_CAMERA_DEFAULT));
        return sharedPreferences.getBoolean(KEY_CAMERA_BACKGROUND_PREF + currentId, PREF_CAMERA_BACKGROUND_DEFAULT);
    }

    /**
     * Registers the listener on the default preferences, so it fires for keys set through every
     * helper here. SharedPreferences keeps listeners only weakly, so the caller must hold its own
     * reference.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Pass the same listener instance that was registered, or nothing is removed.
     */
    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static void clearBackgrounds(Context context) {
        //TODO: implement this
    }

    /**
     * Returns the stored string form. Callers that need a number must parse it.
     */
    @NonNull
    public static String getCameraId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CAMERA_ID_PREF, PREF_CAMERA_DEFAULT);
    }

    /**
     * Returns the stored start time in milliseconds, but never earlier than 24 hours before now.
     * For example, with now at 1,000,000,000 the floor is 913,600,000: a stored 950,000,000 is
     * returned unchanged, while a missing key (0) or any older value gives 913,600,000.
     */
    public static long getIntegrationTime_mSec(Context context) {
        long integrationTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_PREF_INTEGRATION_TIME, 0);
        long oneDayBack = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        return integrationTime < oneDayBack ? oneDayBack : integrationTime;
    }

    /**
     * Stores the current time, so the next getIntegrationTime_mSec returns it until it becomes
     * more than a day old.
     */
    public static void resetIntegrationTime(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(KEY_PREF_INTEGRATION_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Loads a full snapshot, swaps in the camera entry rebuilt with the new resolution, and writes
     * everything back. cameraId must lie between 0 and the camera count minus one, or get throws
     * IndexOutOfBoundsException. write also re-puts every other snapshot value as it was read a
     * moment earlier.
     */
    public static void updateResolution(Context context, int cameraId, int width, int height) {
        Settings settings = loadSettings(context);
        ArrayList<CameraSettingsInfo> cameraSettingsInfoList = settings.mCameraSettingsInfoList;
        // set replaces the element at the same index, so list positions still match camera ids for
        // write.
        cameraSettingsInfoList.set(cameraId, cameraSettingsInfoList.get(cameraId).CreateUpdatedCameraSettingsInfo(new Resolution(width, height)));
        settings.write(context);
    }

    /**
     * Writes the calibrated flag only for the camera selected at call time. Other cameras keep
     * their own values.
     */
    public static void setCalibrated(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int currentId = Integer.parseInt(sharedPreferences.getString(KEY_CAMERA_ID_PREF, PREF_CAMERA_DEFAULT));

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_CAMERA_CALIBRATED_PREF + currentId, value);
        editor.apply();
    }

    /**
     * Returns false for a camera that has never been marked calibrated.
     */
    public static boolean isCalibrated(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int currentId = Integer.parseInt(sharedPreferences.getString(KEY_CAMERA_ID_PREF, PREF_CAMERA_DEFAULT));
        return sharedPreferences.getBoolean(KEY_CAMERA_CALIBRATED_PREF + currentId, PREF_CAMERA_CALIBRATED_DEFAULT);
    }

    /**
     * Returns false until the flag is set to true. disableEula sets it back to false, and write
     * stores the snapshot's mShowingEula under the same key.
     */
    public static boolean showEula(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOW_EULA_PREF, PREF_SHOW_EULA_DEFUALT);
    }

    public static boolean hasAcceptedEula(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HAS_ACCEPTED_EULA_PREF, PREF_HAS_ACCEPTED_EULA_DEFUALT);
    }

    /**
     * Written with apply, so the value is visible in memory at once and reaches disk in the
     * background.
     */
    public static void setHasAcceptedEula(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_HAS_ACCEPTED_EULA_PREF, value);
        editor.apply();
    }

    /**
     * Returns true until disableInitialPrivacySettings clears it.
     */
    public static boolean showPrivacySettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOW_PRIVACY_SETTINGS_PREF, PREF_SHOW_PRIVACY_SETTINGS_DEFUALT);
    }

    /**
     * Returns 0 when no hash has been stored by setLicenseHash or write.
     */
    public static int getLicenseHash(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(Settings.KEY_LICENSE_HASH_PREF, Settings.PREF_LICENSE_HASH_DEFAULT);
    }

    /**
     * Creates 16 random bytes on first use, stores them as Base64 text, and on every later call
     * decodes the same stored text. Callers therefore get identical bytes each time for this
     * install.
     */
    public static byte[] getInitializationVector(@NonNull Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String result = sharedPreferences.getString(KEY_PREF_INITIALIZATION_VECTOR, "");

        // An empty or missing value is the only trigger for generating new bytes.
        if (result.isEmpty()) {
            SecureRandom secureRandom = new SecureRandom();
            byte[] bytes = new byte[16];
            secureRandom.nextBytes(bytes);

            result = new String(Base64.encode(bytes, Base64.DEFAULT));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_PREF_INITIALIZATION_VECTOR, result);
            editor.apply();
        }

        // The freshly created value is also decoded from its stored text, so the first call and
        // later calls take the same path and give equal results.
        return Base64.decode(result.getBytes(), Base64.DEFAULT);
    }


    /**
     * Returns a key held as two XOR parts under "pref_k0" and "pref_k1". If the first part is
     * empty, it builds a new 32-character random string, splits it with
     * Cryptor.generateKeyXorParts, stores both parts, and returns their recombination.
     */
    public static String getCryptorKey(@NonNull Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] parts = new String[2];

        // Appending the loop index gives the keys "pref_k0" and "pref_k1".
        for (int i=0; i<2; ++i) {
            parts[i] = sharedPreferences.getString(KEY_PREF_CRYPTOR_KEY + i, "");
        }

        // Only the first part is checked to decide whether the key still has to be created.
        if (parts[0].isEmpty()) {
            SecureRandom secureRandom = new SecureRandom();
            byte[] keyBytes = new byte[16];
            secureRandom.nextBytes(keyBytes);

            // Draws 32 characters from the 62-character alphabet.
            String key = randomString(32);

            parts = Cryptor.generateKeyXorParts(key);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (int i=0; i<2; ++i) {
                editor.putString(KEY_PREF_CRYPTOR_KEY + i, parts[i]);
            }
            editor.apply();
        }

        // Cryptor rebuilds the key from its two parts. The same stored pair gives the same key on
        // every call.
        return Cryptor.recombineXorValues(parts);
    }

    /**
     * Builds a string of the given length, drawing each character independently from the alphabet.
     * A length of 0 gives an empty string.
     */
    private static String randomString(int length) {
        StringBuilder stringBuilder = new StringBuilder(length);
        for(int i = 0; i < length; i++) {
            stringBuilder.append(ALPHABET.charAt(rnd.nextInt(ALPHABET.length())) );
        }
        return stringBuilder.toString();
    }

    public static ArrayList<LicenseUpdateResult> getLicenseUpdateResults(Context context) {
        //TODO: implement this
        new ArrayList<>();
        return null;
    }

    public static void setCalibrationUpdated(Context context, ArrayList<LicenseUpdateResult> licenseUpdateResultList) {
        //TODO: implement this
    }

    public static boolean isCalibrationUpdated(Context context) {
        //TODO: implement this
        return false;
    }

    public static int getCalibrationWasUpdatedStatus(Context context, int cameraId) {
        //TODO: implement this
        return PREF_CAMERA_CALIBRATION_UPDATED_DEFAULT;
    }

    public static void clearCalibrationUpdated(Context context) {
        //TODO: implement this
    }


    /**
     * Returns true until the user turns automatic monitoring off.
     */
    public static boolean isAutomaticMonitoringEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTOMATIC_MONITORING_PREF, Settings.PREF_AUTOMATIC_MONITORING_DEFAULT);
    }

    /**
     * The preference records whether reporting is disabled, so the result is its inverse. A
     * missing key reads as false, which means reporting is enabled.
     */
    public static boolean isBugReportingEnabled(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_BUG_REPORTING_DISABLED, PREF_BUG_REPORTING_DISABLED_DEFAULT);
    }

    /**
     * Returns the default until generateConsentUid has stored an id.
     */
    public static String getConsentUid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CONSENT_UUID, Settings.PREF_CONSENT_UUID_DEFAULT);
    }

    /**
     * Each call replaces any earlier id with a new random UUID string.
     */
    public static void generateConsentUid(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String uuid = UUID.randomUUID().toString();
        editor.putString(KEY_CONSENT_UUID, uuid);
        editor.apply();
    }

    /**
     * Stores the inverse of value under the disabled key. For example, setBugReporting(false)
     * stores true, and isBugReportingEnabled then returns false.
     */
    public static void setBugReporting(Context context, boolean value) {
        Utilities.LogDetailed("Settings", "setBugReporting", value ? "TRUE" : "FALSE");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_BUG_REPORTING_DISABLED, !value);
        editor.apply();
    }

    public static boolean isUsingPersonalizedAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USE_PERSONALIZED_ADS, PREF_USE_PERSONALIZED_ADS_DEFAULT);
    }

    /**
     * Stores the flag directly, without inverting it, unlike the bug-reporting setting.
     */
    public static void setUsingPersonalizedAds(Context context, boolean value) {
        Utilities.LogDetailed("Settings", "setUsingPersonalizedAds", value ? "TRUE" : "FALSE");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_USE_PERSONALIZED_ADS, value);
        editor.apply();
    }

    /**
     * The interval is kept as a decimal string. "30" gives 30 minutes. A value that does not parse
     * is reported, and AppConfig's default interval is returned instead.
     */
    public static int getAutomaticMonitoringDurationMin(Context context) {
        String defValue = Integer.toString(AppConfig.WAKE_AND_TAKE_DEFAULT_INTERVAL);
        String istr = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_AUTOMATIC_MONITORING_INTERVAL_PREF, defValue);
        Utilities.Log("Default: " + defValue + " Get: " + istr);
        try {
            return Integer.parseInt(istr);
        }
        catch(NumberFormatException e) {
            AutomaticErrorReporting.reportError(e);
        }
        return AppConfig.WAKE_AND_TAKE_DEFAULT_INTERVAL;
    }

    /**
     * Writes with putString because the getter reads with getString. An int stored here would make
     * getString throw ClassCastException.
     */
    public static void setAutomaticMonitoringDurationMin(Context context, int minutes) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_AUTOMATIC_MONITORING_INTERVAL_PREF, Integer.toString(minutes));
        editor.apply();
    }

    /**
     * Sets the flag that showEula reads, so showEula returns false afterwards.
     */
    public static void disableEula(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_SHOW_EULA_PREF, false);
        editor.apply();
    }

    /**
     * After this call showPrivacySettings returns false.
     */
    public static void disableInitialPrivacySettings(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_SHOW_PRIVACY_SETTINGS_PREF, false);
        editor.apply();
    }

    public static void disableDeveloperOptions(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_RADON_MODE, PREF_RADON_MODE_DEFAULT);
    }

    public static boolean isRemoteControlEnabled(Context context) {
        return false;
    }

    /**
     * Returns false unless radon mode was enabled and stored.
     */
    public static boolean isRadonModeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_RADON_MODE, PREF_RADON_MODE_DEFAULT);
    }

    /**
     * The countdown is stored as an int, matching putInt in write.
     */
    public static int getCountdownSec(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_COUNTDOWN_PREF, PREF_COUNTDOWN_DEFAULT);
    }

    /**
     * Builds a snapshot by reading each field from its key with the same default used by the
     * static getters. The camera list is added here, one entry per hardware camera.
     */
    @NonNull
    public static Settings loadSettings(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Settings settings = new Settings();
        settings.mVersion = sharedPreferences.getInt(KEY_PREF_VERSION, PREF_VERSION_DEFAULT);
        // Throws NumberFormatException if the stored camera id is not a decimal integer.
        settings.mCameraId = Integer.parseInt(sharedPreferences.getString(KEY_CAMERA_ID_PREF, PREF_CAMERA_DEFAULT));
        // Adds entries in camera order, so list index i holds camera i.
        settings.mCameraSettingsInfoList.addAll(getCameraSettingsInfoList(context));
        settings.mCountdownSec = sharedPreferences.getInt(KEY_COUNTDOWN_PREF, PREF_COUNTDOWN_DEFAULT);
        settings.mUsingLocation = sharedPreferences.getBoolean(KEY_USE_LOCATION_PREF, PREF_USE_LOCATION_DEFAULT);
        settings.mSharingData = sharedPreferences.getBoolean(KEY_SHARE_DATA_PREF, PREF_SHARE_DATA_DEFAULT);
        settings.mNumberOfRapidFireStages = sharedPreferences.getInt(KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT);
        settings.mRepeatMultiplier = sharedPreferences.getInt(KEY_REPEAT_MULTIPLIER_PREF, PREF_REPEAT_MULTIPLIER_DEFAULT);
        settings.mUsingSoundNotification = sharedPreferences.getBoolean(KEY_SOUND_NOTIFICATION_PREF, PREF_SOUND_NOTIFICATION_DEFAULT);
        settings.mUsingVibrateNotification = sharedPreferences.getBoolean(KEY_VIBRATE_NOTIFICATION_PREF, PREF_VIBRATE_NOTIFICATION_DEFAULT);

        settings.mRadonModeEnabled = sharedPreferences.getBoolean(KEY_PREF_RADON_MODE, PREF_RADON_MODE_DEFAULT);
        settings.mLicenseFileHashCode = sharedPreferences.getInt(Settings.KEY_LICENSE_HASH_PREF, Settings.PREF_LICENSE_HASH_DEFAULT);
        settings.mLicenseExpiry = sharedPreferences.getLong(Settings.KEY_LICENSE_EXPIRY_PREF, Settings.PREF_LICENSE_EXPIRY_DEFAULT);

        settings.mSingleStageSecs = sharedPreferences.getInt(KEY_SINGLE_STAGE_SECS_PREF, PREF_SINGLE_STAGE_SECS_DEFAULT);
        settings.mUsingLongThirdStage = sharedPreferences.getBoolean(KEY_USE_LONG_THIRD_STAGE_PREF, PREF_USE_LONG_THIRD_STAGE_DEFAULT);

        settings.mShowingEula = sharedPreferences.getBoolean(KEY_SHOW_EULA_PREF, PREF_SHOW_EULA_DEFUALT);

        settings.mAutomaticMonitoringEnabled = sharedPreferences.getBoolean(KEY_AUTOMATIC_MONITORING_PREF, PREF_AUTOMATIC_MONITORING_DEFAULT);

        return settings;
    }

    /**
     * Puts every snapshot field and each camera's own settings into one editor, then applies them
     * together.
     */
    public void write(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The camera id goes back as a string, because every reader uses getString and then
        // parseInt.
        editor.putString(KEY_CAMERA_ID_PREF, Integer.toString(mCameraId));
        editor.putInt(KEY_COUNTDOWN_PREF, mCountdownSec);
        editor.putBoolean(KEY_USE_LOCATION_PREF, mUsingLocation);
        editor.putBoolean(KEY_SHARE_DATA_PREF, mSharingData);
        editor.putInt(KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, mNumberOfRapidFireStages);
        editor.putInt(KEY_REPEAT_MULTIPLIER_PREF, mRepeatMultiplier);
        editor.putBoolean(KEY_SOUND_NOTIFICATION_PREF, mUsingSoundNotification);
        editor.putBoolean(KEY_VIBRATE_NOTIFICATION_PREF, mUsingVibrateNotification);
        editor.putBoolean(KEY_PREF_RADON_MODE, mRadonModeEnabled);
        editor.putInt(Settings.KEY_LICENSE_HASH_PREF, mLicenseFileHashCode);
        editor.putLong(Settings.KEY_LICENSE_EXPIRY_PREF, mLicenseExpiry);

        editor.putInt(KEY_SINGLE_STAGE_SECS_PREF, mSingleStageSecs);
        editor.putBoolean(KEY_USE_LONG_THIRD_STAGE_PREF, mUsingLongThirdStage);

        editor.putBoolean(KEY_SHOW_EULA_PREF, mShowingEula);

        editor.putBoolean(KEY_AUTOMATIC_MONITORING_PREF, mAutomaticMonitoringEnabled);


        // Each CameraSettingsInfo adds its own keys to the shared editor, so they are applied
        // together with the fields above.
        for (CameraSettingsInfo cameraSettingsInfo : mCameraSettingsInfoList) {
            cameraSettingsInfo.writeSettings(editor);
        }

        // apply updates the in-memory preferences in one step and writes to disk in the
        // background, and registered listeners are notified of each changed key.
        editor.apply();
    }

    /**
     * Returns AppConfig.GROUP_ID until registerApp or setGroupId stores a group.
     */
    public static String getGroupId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_GROUP_ID, PREF_GROUP_ID_DEFUALT);
    }

    public static void setGroupId(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_PREF_GROUP_ID, value);
        editor.apply();
    }

    /**
     * May return null, because the default is null and registerApp is the only method here that
     * sets a name.
     */
    public static String getDeviceName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_DEVICE_NAME, PREF_DEVICE_NAME_DEFUALT);
    }

    /**
     * An empty stored value, either never registered or cleared by deactivateDevice, returns ""
     * without calling Cryptor. Otherwise the value is decrypted with a Cryptor built the same way
     * as in registerApp.
     */
    public static String getAppKey(Context context) {
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_APP_KEY, PREF_APP_KEY_DEFUALT);
        return data.isEmpty() ? "" : new Cryptor(context, 7).decrypt(data, SALT);
    }

    /**
     * Becomes true only through registerApp, and deactivateDevice sets it back to false.
     */
    public static boolean isAppRegistered(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_APP_REGISTERED_KEY, PREF_APP_REGISTERED_KEY_DEFUALT);
    }

    /**
     * Reads false until deactivateDevice sets it. registerApp clears it again.
     */
    public static boolean isDeviceDeactivated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_DEVICE_DEACTIVATED, PREF_APP_REGISTERED_KEY_DEFUALT);
    }

    /**
     * Stores the encrypted key, name, group and expiry, marks the app registered and clears the
     * deactivated flag, all through one editor so they apply together.
     */
    public static void registerApp(Context context, String key, String name, String groupId, long expiry) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Cryptor cryptor = new Cryptor(context, 7);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PREF_APP_KEY, cryptor.encrypt(key, SALT));
        editor.putString(KEY_PREF_DEVICE_NAME, name);
        editor.putString(KEY_PREF_GROUP_ID, groupId);
        editor.putLong(KEY_LICENSE_EXPIRY_PREF, expiry);
        editor.putBoolean(KEY_PREF_APP_REGISTERED_KEY, true);
        editor.putBoolean(KEY_PREF_DEVICE_DEACTIVATED, false);
        editor.apply();
    }

    /**
     * Reverses registerApp: the key becomes empty, expiry 0, registered false and deactivated
     * true. Device name and group id are left as they were.
     */
    public static void deactivateDevice(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_PREF_APP_KEY, "");
        editor.putLong(KEY_LICENSE_EXPIRY_PREF, 0);
        editor.putBoolean(KEY_PREF_APP_REGISTERED_KEY, false);
        editor.putBoolean(KEY_PREF_DEVICE_DEACTIVATED, true);
        editor.apply();
    }

    public static void setLicenseHash(Context context, int hash) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(KEY_LICENSE_HASH_PREF, hash);
        editor.apply();
    }

    /**
     * Also written by registerApp and deactivateDevice. The last apply wins.
     */
    public static void setLicenseExpiry(Context context, long licenseExpiry) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(KEY_LICENSE_EXPIRY_PREF, licenseExpiry);
        editor.apply();
    }

    /**
     * Returns 0 when no expiry has been stored, and after deactivateDevice.
     */
    public static long getLicenseExpiry(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LICENSE_EXPIRY_PREF, PREF_LICENSE_EXPIRY_DEFAULT);
    }

    public static void setNetworkLicense(Context context, String data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_PREF_NETWORK_LICENSE, data);
        editor.apply();
    }

    /**
     * Never null, because the default is an empty string.
     */
    @NonNull
    public static String getNetworkLicense(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_NETWORK_LICENSE, "");
    }

    /**
     * Writes the flag for the camera index passed in, not the current one. hasBackground(Context)
     * reads the flag for whichever camera is current.
     */
    public static void setBackgroundEstablished(Context context, int currentId, boolean established) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_CAMERA_BACKGROUND_PREF + currentId, established);
        editor.apply();
    }

    /**
     * Loads a full snapshot only to learn the current camera id, then sets that camera's
     * background flag to false.
     */
    public static void clearCurrentBackground(Context context) {
        Settings settings = Settings.loadSettings(context);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_CAMERA_BACKGROUND_PREF + settings.mCameraId, false);
        editor.apply();
    }

    /**
     * Logs the value, then stores it directly.
     */
    public static void setSharingData(Context context, boolean value) {
        Utilities.LogDetailed("Settings", "setSharingData", value ? "TRUE" : "FALSE");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_SHARE_DATA_PREF, value);
        editor.apply();
    }


    public static boolean isSharingData(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHARE_DATA_PREF, PREF_SHARE_DATA_DEFAULT);
    }

    /**
     * Parses the stored string into a ShareMode code. With no stored value it gives 2 (ALWAYS). A
     * non-numeric value is reported and -1 is returned, which matches no ShareMode constant.
     */
    public static int getSharingDataAdvancedMode(Context context) {
        int result = -1;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            result = Integer.parseInt(sharedPreferences.getString(KEY_SHARE_DATA_ADVANCED_PREF, PREF_SHARE_DATA_ADVANCED_DEFAULT));
        } catch (NumberFormatException e) {
            AutomaticErrorReporting.reportError(e);
        }
        return result;
    }

    @Nullable
    public static String getMapLimit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MAP_LIMIT_PREF, PREF_MAP_LIMIT_DEFAULT);
    }

    /**
     * Returns true until sound notifications are turned off.
     */
    public static boolean isUsingSoundNotifications(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SOUND_NOTIFICATION_PREF, PREF_SOUND_NOTIFICATION_DEFAULT);
    }

    public static boolean isUsingNotifications(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_GET_NOTIFICATIONS_PREF, PREF_GET_NOTIFICATIONS_DEFAULT);
    }

    public static boolean isUsingVibrateNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_VIBRATE_NOTIFICATION_PREF, PREF_VIBRATE_NOTIFICATION_DEFAULT);
    }

    /**
     * Read as an int. write stores mSingleStageSecs under the same key with putInt.
     */
    public static int getSingleStageSec(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SINGLE_STAGE_SECS_PREF, PREF_SINGLE_STAGE_SECS_DEFAULT);
    }

    /**
     * Creates one CameraSettingsInfo for each index from 0 up to Camera.getNumberOfCameras() minus
     * one, each reading its own values from the shared preferences. A device with no cameras gives
     * an empty list.
     */
    @NonNull
    public static ArrayList<CameraSettingsInfo> getCameraSettingsInfoList(Context context) {
        ArrayList<CameraSettingsInfo> result = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int numberOfCameras = Camera.getNumberOfCameras();
        for(int i=0; i<numberOfCameras; ++i) {
            result.add(new CameraSettingsInfo(context, i, sharedPreferences));
        }

        return result;
    }

    /**
     * Builds settings only for the camera selected in preferences. The id must parse as an
     * integer.
     */
    @NonNull
    public static CameraSettingsInfo getCameraSettings(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int currentCameraId = Integer.parseInt(sharedPreferences.getString(KEY_CAMERA_ID_PREF, PREF_CAMERA_DEFAULT));
        return new CameraSettingsInfo(context, currentCameraId, sharedPreferences);
    }

    /**
     * Returns the snapshot's own list, not a copy, so changes made through it are saved by the
     * next write.
     */
    @NonNull
    public ArrayList<CameraSettingsInfo> getCameraSettingsInfoList() {
        return mCameraSettingsInfoList;
    }


    /**
     * Uses the camera id held by this snapshot.
     */
    public ReadingRequest getReadingRequest(Context context, ReadingType readingType) {
        return getReadingRequest(context, readingType, mCameraId);
    }


    /**
     * Reads the radiation unit from preferences at call time. Every other request value comes from
     * this snapshot, so changes made through the static setters after loadSettings are not
     * reflected, apart from the unit.
     */
    public ReadingRequest getReadingRequest(Context context, ReadingType readingType, int cameraId) {
        RadiationUnit radiationUnit = getRadiationUnits(context);

        return new ReadingRequest(null, radiationUnit, mSharingData, mUsingSoundNotification, mUsingVibrateNotification, mSingleStageSecs, mUsingLongThirdStage, mNumberOfRapidFireStages, readingType);
    }

    /**
     * Maps the stored string "0" to RADS and "1" to SIEVERTS. null, empty or any other text falls
     * back to the default unit for the device locale.
     */
    public static RadiationUnit getRadiationUnits(Context context) {
        RadiationUnit defaultUnit = RadiationUnit.getDefault(Locale.getDefault());
        String radiationIdString = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_RADIATION_UNITS_PREF, PREF_RADIATION_UNITS_DEFAULT);
        if((radiationIdString != null) && (!radiationIdString.isEmpty())) {
            if (radiationIdString.equalsIgnoreCase(Integer.toString(0))) {
                return RadiationUnit.RADS;
            } else if (radiationIdString.equalsIgnoreCase(Integer.toString(1))) {
                return RadiationUnit.SIEVERTS;
            }
        }

        return defaultUnit;
    }

    /**
     * Showing the test settings forces single-stage mode on. Hiding them resets single stage,
     * extended wake-take, rapid-fire duration, background length and single-stage duration to
     * their defaults. All changes go out in one apply.
     */
    public static void setTestSettingsVisibility(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_SHOW_TEST_SETTINGS, value);

        if (value) {
            // Only single stage is changed when the settings are shown, so the other test values
            // keep whatever was set earlier.
            editor.putBoolean(KEY_PREF_ENABLE_SINGLE_STAGE, true);
        } else {
            editor.putBoolean(KEY_PREF_ENABLE_SINGLE_STAGE, PREF_SINGLE_STAGE_ENABLED_DEFAULT);
            editor.putBoolean(KEY_EXTENDED_WAKE_TAKE_PREF, PREF_WAKE_TAKE_EXTENDED_DEFAULT);
            editor.putString(KEY_PREF_RAPIDFIRE_DURATION, PREF_RAPIDFIRE_DURATION_DEFAULT);
            editor.putString(KEY_PREF_BACKGROUND_LENGTH, PREF_BACKGROUND_LENGTH_DEFAULT);
            editor.putString(KEY_SINGLE_STAGE_DURATION_PREF, PREF_SINGLE_STAGE_DURATION_DEFAULT);
        }

        editor.apply();
    }

    public static boolean isTestSettingsVisible(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOW_TEST_SETTINGS, PREF_VIEW_TEST_SETTINGS_DEFAULT);
    }

    public static boolean isWakeTakeExtendedEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_EXTENDED_WAKE_TAKE_PREF, PREF_WAKE_TAKE_EXTENDED_DEFAULT);
    }

    /**
     * Returned as the stored string. Callers parse it, and the default is "1".
     */
    public static String getBackgroundLengthMultiplier(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_BACKGROUND_LENGTH, PREF_BACKGROUND_LENGTH_DEFAULT);
    }

    /**
     * The string default is "60". This is a different key from the int read by getSingleStageSec.
     */
    public static String getSingleStageDuration(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SINGLE_STAGE_DURATION_PREF, PREF_SINGLE_STAGE_DURATION_DEFAULT);
    }

    /**
     * The string default is "10".
     */
    public static String getRapidFireSec(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_RAPIDFIRE_DURATION, PREF_RAPIDFIRE_DURATION_DEFAULT);
    }

    public static boolean isSingleStageEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_ENABLE_SINGLE_STAGE, PREF_SINGLE_STAGE_ENABLED_DEFAULT);
    }

    /**
     * Changes only this snapshot. Nothing is saved until write is called.
     */
    public void setCameraId(int value) {
        mCameraId = value;
    }

    /**
     * Counts the cameras loaded into this snapshot, which equals the hardware count at the time
     * loadSettings ran.
     */
    public int getNumberOfCameras() {
        return mCameraSettingsInfoList.size();
    }

    /**
     * In-memory only, like the other instance setters below. write saves them.
     */
    public void setCountdownSec(int value) {
        mCountdownSec = value;
    }

    public void setUsingLocation(boolean value) {
        mUsingLocation = value;
    }

    /**
     * Changes the snapshot field, unlike the static setSharingData, which writes straight to
     * preferences.
     */
    public void setSharingData(boolean value) {
        mSharingData = value;
    }

    public void setNumberOfRapidFireStages(int value) {
        mNumberOfRapidFireStages = value;
    }

    public void setUsingSoundNotication(boolean value) {
        mUsingSoundNotification = value;
    }

    /**
     * Saved under the license hash key by write, where getLicenseHash reads it.
     */
    public void setLicenseFileHashCode(int value) {
        mLicenseFileHashCode = value;
    }

    public void setUsingLongThirdStage(boolean value) {
        mUsingLongThirdStage = value;
    }

    /**
     * Returns the snapshot value. The static overload reads the preference directly.
     */
    public boolean isAutomaticMonitoringEnabled() {
        return mAutomaticMonitoringEnabled;
    }

    public void setAutomaticMonitoringEnabled(boolean value) {
        mAutomaticMonitoringEnabled = value;
    }

    /**
     * write stores this under the key that showEula reads.
     */
    public void setShowEula(boolean value) {
        mShowingEula = value;
    }

    public boolean isShowingEula() {
        return mShowingEula;
    }
}
