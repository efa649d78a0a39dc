package com.alteno.magnesium;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates App data. All members are final since this class
 * is conceptually immutable.
 * 
 */
public final class App implements Submittable {

    /**
     * Key names written by generate and read by the String constructor. Both must use the same
     * names, or text generated earlier no longer decodes.
     */
    private static final class JSON_ID {
        private static final String BUILD_TIMESTAMP = "BUILD_TIMESTAMP";
        private static final String BUILT_BY = "BUILT_BY";
        private static final String BUILD_NUMBER = "BUILD_NUMBER";
        private static final String APP_VERSION = "appVersion";
        private static final String APP_VARIANT = "appVariant";
        private static final String PLATFORM = "platform";
        private static final String OS = "os";
        
        /**
         * Throwing keeps this holder of constants from being instantiated, even through
         * reflection.
         */
        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final String mBuildBy;
    private final DateTime mBuildTime;
    /**
     * Integer.MIN_VALUE marks an unset build number. generate writes it as JSON null, and the
     * String constructor reads null back as Integer.MIN_VALUE.
     */
    private final int mBuildNumber;
    private final String mAppVersion;
    private final String mAppVariant;
    private final String mOsVersion;
    private final String mPlatform;

    /**
     * This constructor assigns all class symbols to member variables.
     * 
     * @param buildBy The user who built the App
     * @param buildTime The DateTime the App was built
     * @param buildNumber The build number of the App
     * @param appVersion The version of the App
     * @param appVariant The variant of the App
     * @param osVersion The version of the operating system
     * @param platform The platform of the App
     */
    public App(String buildBy, DateTime buildTime, int buildNumber, String appVersion, String appVariant, String osVersion, String platform) throws IllegalArgumentException {
        mBuildBy = buildBy;
        mBuildTime = buildTime;
        mBuildNumber = buildNumber;
        mAppVersion = appVersion;
        mAppVariant = appVariant;
        mOsVersion = osVersion;
        mPlatform = platform;
    }
    
    /**
     * This constructor assigns all class symbols to member variables.
     * 
     * @param buildBy The user who built the App
     * @param buildTime A string representation of the time the app is built.
     *     This parameter is interpreted as an ISO datetime string.
     * @param buildNumber The build number of the App
     * @param appVersion The version of the App
     * @param appVariant The variant of the App
     * @param osVersion The version of the operating system
     * @param platform The platform of the App
     */
    public App(String buildBy, String buildTime, int buildNumber, String appVersion, String appVariant, String osVersion, String platform) throws IllegalArgumentException {
        // A timestamp that fails to parse leaves the build time null instead of failing
        // construction. The other fields are still assigned.
        DateTime dateTime = null;
        try {
            dateTime = IsoFormatter.parseDateTime(buildTime);
        }
        catch (Exception e) {
        }

        mBuildBy = buildBy;
        mBuildTime = dateTime;
        mBuildNumber = buildNumber;
        mAppVersion = appVersion;
        mAppVariant = appVariant;
        mOsVersion = osVersion;
        mPlatform = platform;
    }
    
    /**
     * This constructor decodes a JSONObject encoded as a string. Fields that
     * cannot be decoded are left unset.
     * 
     * @param json The JSONObject encoded as a string
     */
    public App(String json) throws IllegalArgumentException {
        // Defaults for fields that are absent from the input or not reached because decoding
        // stopped.
        DateTime buildTime = null;
        String buildBy = null;
        int buildNumber = Integer.MIN_VALUE;
        String appVersion = null;
        String appVariant = null;
        String osVersion = null;
        String platform = null;
        
        // One try block covers every field in order, so the first failure keeps earlier values and
        // leaves later ones at their defaults. For example, a malformed timestamp leaves build
        // number, versions, OS and platform unset, and text that is not a JSON object leaves
        // everything unset. Bad input never makes this constructor throw.
        try {
            // Decode the JSONObject
            JSONObject obj = new JSONObject(json);
            
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // yields null.
            buildBy = obj.isNull(JSON_ID.BUILT_BY) ?
                      null :
                      obj.getString(JSON_ID.BUILT_BY);
            
            String buildTimeString = obj.isNull(JSON_ID.BUILD_TIMESTAMP) ?
                                     null :
                                     obj.getString(JSON_ID.BUILD_TIMESTAMP);
            // Parsed with the ISO formatter, which expects milliseconds and an offset. generate
            // prints the timestamp through a separate pattern that writes the offset without a
            // colon.
            buildTime = buildTimeString == null ?
                        null :
                        IsoFormatter.parseDateTime(buildTimeString);
            
            // A missing or null build number decodes to the Integer.MIN_VALUE sentinel.
            buildNumber = obj.isNull(JSON_ID.BUILD_NUMBER) ?
                          Integer.MIN_VALUE :
                          obj.getInt(JSON_ID.BUILD_NUMBER);

            appVersion = obj.isNull(JSON_ID.APP_VERSION) ?
                         null :
                         obj.getString(JSON_ID.APP_VERSION);

            appVariant = obj.isNull(JSON_ID.APP_VARIANT) ?
                         null :
                         obj.getString(JSON_ID.APP_VARIANT);

            osVersion = obj.isNull(JSON_ID.OS) ?
                        null :
                        obj.getString(JSON_ID.OS);

            platform = obj.isNull(JSON_ID.PLATFORM) ?
                       null :
                       obj.getString(JSON_ID.PLATFORM);
        }
        catch (Exception e) {
        }

        // Finally assign the symbols
        mBuildBy = buildBy;
        mBuildTime = buildTime;
        mBuildNumber = buildNumber;
        mAppVersion = appVersion;
        mAppVariant = appVariant;
        mOsVersion = osVersion;
        mPlatform = platform;
    }

    /**
     * @return The user who built the App
     */
    public String getBuildBy() {
        return mBuildBy;
    }

    /**
     * @return The time the App was orginally compiled
     */
    public DateTime getBuildTimestamp() {
        return mBuildTime;
    }

    /**
     * @return The build number the App was compiled under
     */
    public int getBuildNumber() {
        return mBuildNumber;
    }

    /**
     * @return The version of the App
     */
    public String getAppVersion() {
        return mAppVersion;
    }
    
    /**
     * @return The variant of the App
     */
    public String getAppVariant() {
        return mAppVariant;
    }

    /**
     * @return The version of the operating system
     */
    public String getOsVersion() {
        return mOsVersion;
    }

    /**
     * @return The platform of the App
     */
    public String getPlatform() {
        return mPlatform;
    }

    /**
     * @exception IllegalStateException If any of the class fields cannot be converted
     *   for some reason.
     */
    @Override
    public String generate() throws IllegalStateException {
        String out = null;
        
        try {
            JSONObject obj = new JSONObject();

            // Every key is always written, with JSON null for unset values, so the decoder sees
            // isNull rather than a missing key.
            if (mBuildBy != null) {
                obj.put(JSON_ID.BUILT_BY, mBuildBy);
            }
            else {
                obj.put(JSON_ID.BUILT_BY, JSONObject.NULL);
            }
            
            if (mBuildTime != null) {
                obj.put(JSON_ID.BUILD_TIMESTAMP, mBuildTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")));
            }
            else {
                obj.put(JSON_ID.BUILD_TIMESTAMP, JSONObject.NULL);
            }
            
            // The sentinel is written as null, so it reads back as the same sentinel.
            if (mBuildNumber != Integer.MIN_VALUE) {
                obj.put(JSON_ID.BUILD_NUMBER, mBuildNumber);
            }
            else {
                obj.put(JSON_ID.BUILD_NUMBER, JSONObject.NULL);
            }
            
            if (mAppVersion != null) {
                obj.put(JSON_ID.APP_VERSION, mAppVersion);
            }
            else {
                obj.put(JSON_ID.APP_VERSION, JSONObject.NULL);
            }
            
            if (mAppVariant != null) {
                obj.put(JSON_ID.APP_VARIANT, mAppVariant);
            }
            else {
                obj.put(JSON_ID.APP_VARIANT, JSONObject.NULL);
            }
            
            if (mOsVersion != null) {
                obj.put(JSON_ID.OS, mOsVersion);
            }
            else {
                obj.put(JSON_ID.OS, JSONObject.NULL);
            }
            
            if (mPlatform != null) {
                obj.put(JSON_ID.PLATFORM, mPlatform);
            }
            else {
                obj.put(JSON_ID.PLATFORM, JSONObject.NULL);
            }
            
            out = obj.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            
            // Only the exception's text is kept. The JSONException is not attached as the cause.
            throw new IllegalStateException(e.toString());
        }
        
        return out;
    }

    /**
     * Uses exactly the fields that equals compares, so change both together.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAppVariant == null) ? 0 : mAppVariant.hashCode());
        result = prime * result + ((mAppVersion == null) ? 0 : mAppVersion.hashCode());
        result = prime * result + ((mBuildBy == null) ? 0 : mBuildBy.hashCode());
        result = prime * result + mBuildNumber;
        result = prime * result + ((mBuildTime == null) ? 0 : mBuildTime.hashCode());
        result = prime * result + ((mOsVersion == null) ? 0 : mOsVersion.hashCode());
        result = prime * result + ((mPlatform == null) ? 0 : mPlatform.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        App other = (App) obj;
        if (mAppVariant == null) {
            if (other.mAppVariant != null) {
                return false;
            }
        }
        else if (!mAppVariant.equals(other.mAppVariant)) {
            return false;
        }
        if (mAppVersion == null) {
            if (other.mAppVersion != null) {
                return false;
            }
        }
        else if (!mAppVersion.equals(other.mAppVersion)) {
            return false;
        }
        if (mBuildBy == null) {
            if (other.mBuildBy != null) {
                return false;
            }
        }
        else if (!mBuildBy.equals(other.mBuildBy)) {
            return false;
        }
        if (mBuildNumber != other.mBuildNumber) {
            return false;
        }
        if (mBuildTime == null) {
            if (other.mBuildTime != null) {
                return false;
            }
        }
        else if (!mBuildTime.equals(other.mBuildTime)) {
            return false;
        }
        if (mOsVersion == null) {
            if (other.mOsVersion != null) {
                return false;
            }
        }
        else if (!mOsVersion.equals(other.mOsVersion)) {
            return false;
        }
        if (mPlatform == null) {
            if (other.mPlatform != null) {
                return false;
            }
        }
        else if (!mPlatform.equals(other.mPlatform)) {
            return false;
        }
        return true;
    }

    /**
     * Compiled ISO 8601 datetime format
     */
    private static final DateTimeFormatter IsoFormatter = ISODateTimeFormat.dateTime();
}
