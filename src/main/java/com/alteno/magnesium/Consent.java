package com.alteno.magnesium;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates Consent data. All members are final since this class
 * is conceptually immutable.
 * 
 */
public final class Consent implements Submittable {
    private static final class JSON_ID {
        private static final String APP = "app";
        private static final String DEVICE = "device";
        private static final String TIME_OF_CONSENT  = "timeOfConsent";
        private static final String TIME_OF_UPLOAD  = "timeOfUpload";
        private static final String CHOICES = "choices";
        private static final String UID = "uid";
        private static final String VERSION = "version";

        private JSON_ID() {
            throw new AssertionError();
        }
    }

    /**
     * Written into every generated object. Instances built from fields always carry this value.
     * Instances decoded from text carry whatever version the text held, and equals and hashCode
     * compare it.
     */
    public static final int JSON_VERSION = 8;

    private final App mApp;
    private final Device mDevice;
    private final DateTime mTimeOfConsent;
    private final DateTime mTimeOfUpload;
    private final int mVersion;
    /**
     * Stored and returned as given, so later changes to this object change the results of equals,
     * hashCode and generate.
     */
    private final JSONObject mChoices;
    private final String mUid;

    /**
     * This constructor assigns all class symbols to member variables.
     * 
     * @param app The {@link App} associated with the consent
     * @param device The {@link Device} associated with the consent
     * @param timeOfConsent The moment the {@link Consent} has been given
     * @param timeOfUpload The moment the {@link Consent} has been uploaded
     * @param choices JSONObject with the consent choices
     * @param uid The uid of the consent
     */
    public Consent(App app, Device device, DateTime timeOfConsent, DateTime timeOfUpload, JSONObject choices, String uid) throws IllegalArgumentException {
        mApp = app;
        mDevice = device;
        mTimeOfConsent = timeOfConsent;
        mTimeOfUpload = timeOfUpload;
        mVersion = Consent.JSON_VERSION;
        mChoices = choices;
        mUid = uid;
    }
    
    /**
     * This constructor assigns all class symbols to member variables.
     * 
     * @param app The {@link App} associated with the consent
     * @param device The {@link Device} associated with the consent
     * @param timeOfConsent A string representation of the moment the consent
     *   has been given. This parameter is interpreted with the formatter of
     *   this class.
     * @param timeOfUpload A string representation of the moment
     *  the consent has been uploaded.
     * @param choices JSONObject with the consent choices
     * @param uid The uid of the consent
     */
    public Consent(App app, Device device, String timeOfConsent, String timeOfUpload, JSONObject choices, String uid) throws IllegalArgumentException {
        // Parsed with this class's pattern, which needs milliseconds and an offset. Text that
        // cannot be parsed leaves the time null.
        DateTime consentDateTime = null;
        try {
            consentDateTime = IsoFormatter.parseDateTime(timeOfConsent);
        }
        catch (Exception e) {
        }

        // A separate try block, so a bad consent time does not lose the upload time.
        DateTime uploadDateTime = null;
        try {
            uploadDateTime = IsoFormatter.parseDateTime(timeOfUpload);
        }
        catch (Exception e) {
        }

        mApp = app;
        mDevice = device;
        mTimeOfConsent = consentDateTime;
        mTimeOfUpload = uploadDateTime;
        mVersion = Consent.JSON_VERSION;
        mChoices = choices;
        mUid = uid;
    }
    
    /**
     * This constructor decodes a JSONObject encoded as a string. Fields that
     * cannot be decoded are left unset.
     * 
     * @param json The JSONObject encoded as a string
     */
    public Consent(String json) throws IllegalArgumentException {
        App app = null;
        Device device = null;
        DateTime timeOfConsent = null;
        DateTime timeOfUpload = null;
        int version = Integer.MIN_VALUE;
        JSONObject choices = null;
        String uid = null;
        
        // Fields are decoded in order inside one try block, and the first failure leaves every
        // later field at its default. Version is read first, so a non-numeric version leaves all
        // fields unset.
        try {
            // Decode the JSONObject
            JSONObject obj = new JSONObject(json);

            version = obj.isNull(JSON_ID.VERSION) ?
                      Integer.MIN_VALUE :
                      obj.getInt(JSON_ID.VERSION);
            
            // The nested object is turned back into text and passed to App's decoding constructor,
            // which absorbs its own field errors. A value that is not an object throws here and
            // stops decoding of device, times, choices and uid.
            app = obj.isNull(JSON_ID.APP) ?
                  null :
                  new App(obj.getJSONObject(JSON_ID.APP).toString());

            device = obj.isNull(JSON_ID.DEVICE) ?
                     null :
                     new Device(obj.getJSONObject(JSON_ID.DEVICE).toString());

            // An unparseable consent time throws here. Upload time, choices and uid then stay
            // unset, while version, app and device keep their values.
            timeOfConsent = obj.isNull(JSON_ID.TIME_OF_CONSENT) ?
                            null :
                            IsoFormatter.parseDateTime(obj.getString(JSON_ID.TIME_OF_CONSENT));
        
            timeOfUpload = obj.isNull(JSON_ID.TIME_OF_UPLOAD) ?
                           null :
                           IsoFormatter.parseDateTime(obj.getString(JSON_ID.TIME_OF_UPLOAD));
            
            choices = obj.isNull(JSON_ID.CHOICES) ?
                      null :
                      obj.getJSONObject(JSON_ID.CHOICES);

            // Reads the same value as the first version read.
            version = obj.isNull(JSON_ID.VERSION) ?
                      Integer.MIN_VALUE :
                      obj.getInt(JSON_ID.VERSION);

            uid = obj.isNull(JSON_ID.UID) ?
                  null :
                  obj.getString(JSON_ID.UID);
        }
        catch (Exception e) {
        }

        // Finally assign the symbols
        mApp = app;
        mDevice = device;
        mTimeOfConsent  = timeOfConsent;
        mTimeOfUpload  = timeOfUpload;
        mVersion = version;
        mChoices = choices;
        mUid = uid;
    }
    
    /**
     * @return The {@link App} of the {@link Consent}
     */
    public App getApp() {
        return mApp;
    }

    /**
     * @return The {@link Device} of the {@link Consent}
     */
    public Device getDevice() {
        return mDevice;
    }

    /**
     * @return The moment the {@link Consent} had been given
     */
    public DateTime getTimeOfConsent() {
        return mTimeOfConsent;
    }

    /**
     * @return The moment the {@link Consent} had been uploaded
     */
    public DateTime getTimeOfUpload() {
        return mTimeOfUpload;
    }

    /**
     * @return The version of the data format
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * @return A string version of the moment the {@link Consent} had been
     *  given, formatted with the formatter of this class.
     */
    public String getTimeOfConsentString() {
        return mTimeOfConsent == null ? null : mTimeOfConsent.toString(IsoFormatter);
    }

    /**
     * @return The formatter used by this class
     */
    public static DateTimeFormatter getFormatter() {
        // Returns the shared formatter. Joda formatters are immutable, so callers cannot change
        // it.
        return IsoFormatter;
    }

    /**@return JSONObject with the consent choices
     */
    public JSONObject getChoices() {
        return mChoices;
    }

    /**@return The uid of the consent
     */
    public String getUid() {
        return mUid;
    }

    /**
     * @exception IllegalStateException If any of the class fields cannot be converted
     *   for some reason.
     */
    @Override
    public String generate() throws IllegalArgumentException {
        String out = null;
        
        try {
            JSONObject obj = new JSONObject();

            if (mApp != null) {
                // The nested App is generated and reparsed so that it is embedded as an object
                // rather than as a quoted string. An IllegalStateException from App.generate is
                // not caught here.
                obj.put(JSON_ID.APP, new JSONObject(mApp.generate()));
            }
            else {
                obj.put(JSON_ID.APP, JSONObject.NULL);
            }
            
            if (mDevice != null) {
                obj.put(JSON_ID.DEVICE, new JSONObject(mDevice.generate()));
            }
            else {
                obj.put(JSON_ID.DEVICE, JSONObject.NULL);
            }
            
            if (getTimeOfConsentString() != null) {
                obj.put(JSON_ID.TIME_OF_CONSENT, getTimeOfConsentString());
            }
            else {
                obj.put(JSON_ID.TIME_OF_CONSENT, JSONObject.NULL);
            }
            
            if (getTimeOfUploadString() != null) {
                obj.put(JSON_ID.TIME_OF_UPLOAD, getTimeOfUploadString());
            }
            else {
                obj.put(JSON_ID.TIME_OF_UPLOAD, JSONObject.NULL);
            }
            
            if (mChoices != null) {
                obj.put(JSON_ID.CHOICES, mChoices);
            }
            else {
                obj.put(JSON_ID.CHOICES, JSONObject.NULL);
            }
            
            if (mUid != null) {
                obj.put(JSON_ID.UID, mUid);
            }
            else {
                obj.put(JSON_ID.UID, JSONObject.NULL);
            }

            // Always the current format version, even when this instance was decoded from text
            // with another version.
            obj.put(JSON_ID.VERSION, Consent.JSON_VERSION);

            out = obj.toString();
        }
        catch (JSONException e) {
            // Only the text of the JSONException is kept.
            throw new IllegalStateException(e.toString());
        }
        
        return out;
    }

    /**
     * @return A string version of the moment the {@link Consent} has
     *  been uploaded, formatted with the formatter of this class.
     */
    public String getTimeOfUploadString() {
        return mTimeOfUpload == null ? null : mTimeOfUpload.toString(IsoFormatter);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mApp == null) ? 0 : mApp.hashCode());
        // Choices are hashed by their text, matching how equals compares them.
        result = prime * result + ((mChoices == null) ? 0 : mChoices.toString().hashCode());
        result = prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());
        result = prime * result + ((mTimeOfConsent == null) ? 0 : mTimeOfConsent.hashCode());
        result = prime * result + ((mTimeOfUpload == null) ? 0 : mTimeOfUpload.hashCode());
        result = prime * result + ((mUid == null) ? 0 : mUid.hashCode());
        result = prime * result + mVersion;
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
        Consent other = (Consent) obj;
        if (mApp == null) {
            if (other.mApp != null) {
                return false;
            }
        }
        else if (!mApp.equals(other.mApp)) {
            return false;
        }
        if (mChoices == null) {
            if (other.mChoices != null) {
                return false;
            }
        }
        else if (other.mChoices == null || !mChoices.toString().equals(other.mChoices.toString())) {
            return false;
        }
        if (mDevice == null) {
            if (other.mDevice != null) {
                return false;
            }
        }
        else if (!mDevice.equals(other.mDevice)) {
            return false;
        }
        if (mTimeOfConsent == null) {
            if (other.mTimeOfConsent != null) {
                return false;
            }
        }
        else if (!mTimeOfConsent.equals(other.mTimeOfConsent)) {
            return false;
        }
        if (mTimeOfUpload == null) {
            if (other.mTimeOfUpload != null) {
                return false;
            }
        }
        else if (!mTimeOfUpload.equals(other.mTimeOfUpload)) {
            return false;
        }
        if (mUid == null) {
            if (other.mUid != null) {
                return false;
            }
        }
        else if (!mUid.equals(other.mUid)) {
            return false;
        }
        if (mVersion != other.mVersion) {
            return false;
        }
        return true;
    }

    /**
     * Compiled ISO 8601 datetime format
     */
    private static final DateTimeFormatter IsoFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
}
