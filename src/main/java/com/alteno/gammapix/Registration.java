/*
 * Builds the JSON payload sent when registering a user's key and name. The constructor captures
 * fixed app identifiers, the device manufacturer and model from Build, and a device ID from
 * Utilities, and stores them in final fields. generate() then writes each value into a fresh
 * JSONObject under the keys held in JSON_ID. A missing value is written as JSONObject.NULL, so
 * every key is always present in the output. Because the object never changes after construction,
 * generate() can be called any number of times and gives the same string each time.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Code to generate the registration JSON string.
 * </p>
 */
public final class Registration {

    /**
     * <p>
     * These IDs are used for easy access to the JSON keys generated.
     * </p>
     * <p/>
     */
    private static class JSON_ID {
        private static final String VERSION = "version";
        private static final String BUILD_NUMBER = "BUILD_NUMBER";
        private static final String KEY = "key";
        private static final String PLATFORM = "platform";
        private static final String MANUFACTURER = "manufacturer";
        private static final String MODEL = "model";
        private static final String APP_VARIANT = "appVariant";
        private static final String APP_VERSION = "appVersion";
        private static final String NAME = "name";
        private static final String ID = "id";

        /**
         * Throws if this holder is ever instantiated, so it serves only as a namespace for key
         * names.
         */
        public JSON_ID() {
            throw new AssertionError();
        }
    }

    private final String mKey;
    private final String mName;
    private final String mPlatform;
    private final String mManufacturer;
    private final String mModel;
    private final String mId;
    private final String mAppVariant;
    private final String mAppVersion;
    private final int mBuildNumber;
    /**
     * Schema version, written first under "version" so the receiver knows how to read the rest of
     * the payload.
     */
    private static final int mVersion = 1;

    /**
     * <p>
     * Constructor.
     * </p>
     * <p/>
     *
     * @param regKey  String containing the user's registration key.
     * @param regName String containing the user's registration name.
     */
    public Registration(Context context, String regKey, String regName) {
        mAppVersion = "3.6.3";
        mAppVariant = "com.AlteNo.GammaPixSim";
        // With this literal, generate() always writes a number here; its Integer.MIN_VALUE branch
        // only matters if this assignment changes.
        mBuildNumber = 127;
        mPlatform = "Android";
        mManufacturer = Build.MANUFACTURER;
        mModel = Build.MODEL;
        // May come back null; generate() then writes a JSON null under "id" instead of dropping
        // the key.
        mId = Utilities.getDeviceId(context);
        mKey = regKey;
        mName = regName;
    }


    /**
     * <p>
     * Facilitates the creation of a registration submission string.
     * </p>
     * <p/>
     *
     * @return the data packed into a JSON string.
     * @throws IllegalStateException if the data can't be packed into JSON
     */
    public String generate() throws IllegalStateException {
        try {
            JSONObject rootObject = new JSONObject();
            rootObject.put(JSON_ID.VERSION, mVersion);

            // Integer.MIN_VALUE is the sentinel for "no build number" and is sent as JSON null.
            if (mBuildNumber != Integer.MIN_VALUE) {
                rootObject.put(JSON_ID.BUILD_NUMBER, mBuildNumber);
            } else {
                rootObject.put(JSON_ID.BUILD_NUMBER, JSONObject.NULL);
            }

            // JSONObject.put with a null value removes the key, so a null field is mapped to
            // JSONObject.NULL to keep "key" present in the output.
            if (mKey != null) {
                rootObject.put(JSON_ID.KEY, mKey);
            } else {
                rootObject.put(JSON_ID.KEY, JSONObject.NULL);
            }

            if (mName != null) {
                rootObject.put(JSON_ID.NAME, mName);
            } else {
                rootObject.put(JSON_ID.NAME, JSONObject.NULL);
            }

            if (mAppVersion != null) {
                rootObject.put(JSON_ID.APP_VERSION, mAppVersion);
            } else {
                rootObject.put(JSON_ID.APP_VERSION, JSONObject.NULL);
            }

            if (mAppVariant != null) {
                rootObject.put(JSON_ID.APP_VARIANT, mAppVariant);
            } else {
                rootObject.put(JSON_ID.APP_VARIANT, JSONObject.NULL);
            }

            if (mPlatform != null) {
                rootObject.put(JSON_ID.PLATFORM, mPlatform);
            } else {
                rootObject.put(JSON_ID.PLATFORM, JSONObject.NULL);
            }

            if (mManufacturer != null) {
                rootObject.put(JSON_ID.MANUFACTURER, mManufacturer);
            } else {
                rootObject.put(JSON_ID.MANUFACTURER, JSONObject.NULL);
            }

            if (mModel != null) {
                rootObject.put(JSON_ID.MODEL, mModel);
            } else {
                rootObject.put(JSON_ID.MODEL, JSONObject.NULL);
            }

            if (mId != null) {
                rootObject.put(JSON_ID.ID, mId);
            } else {
                rootObject.put(JSON_ID.ID, JSONObject.NULL);
            }

            // The result is the compact single-line form of the object, with no indentation.
            return rootObject.toString();
        } catch (JSONException e) {
            // The JSONException is turned into an unchecked IllegalStateException that carries its
            // message, so callers need not catch JSONException.
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }
}
