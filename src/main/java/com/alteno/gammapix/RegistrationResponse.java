package com.alteno.gammapix;

import org.json.JSONObject;

/**
 * <p>
 * Sorta the opposite of the Registration class; sorts out the response to registration.
 * </p>
 */
public final class RegistrationResponse {

    private static class JSON_ID {
        private static final String VERSION = "version";
        private static final String GROUP = "group_id";
        private static final String LICENSE = "license";
        private static final String SUCCESS = "success";
        private static final String STATUS = "status_code";
        private static final String ERROR = "error";
        private static final String EXPIRY = "expires";

        public JSON_ID() {
            throw new AssertionError();
        }
    }

    /**
     * This equals Integer.MIN_VALUE, the same value the constructor uses when the status is
     * missing or unreadable. An absent status therefore reads as "no response".
     */
    public static final int REGISTRATION_NO_RESPONSE = 0x80000000;
    /**
     * Status values below are single bits, so the server can combine them. For example, 6 means
     * key limit plus expired, and 0 alone means success.
     */
    public static final int REGISTRATION_OK = 0;
    public static final int REGISTRATION_NAME_TAKEN = 1;
    public static final int REGISTRATION_KEY_LIMIT = 2;
    public static final int REGISTRATION_KEY_EXPIRED = 4;
    public static final int REGISTRATION_KEY_PRODUCT_MISMATCH = 8;
    public static final int REGISTRATION_KEY_INVALID = 16;
    public static final int REGISTRATION_NOT_ACTIVATED = 32;

    private final int mVersion;
    private final String mGroup;
    private final String mLicense;
    private final int mStatus;

    private final boolean mSuccess;
    private final String mError;
    private final long mExpiry;

    /**
     * <p>
     * Constructor.
     * </p>
     * <p/>
     *
     * @param jsonString String containing the server's response.
     */
    public RegistrationResponse(String jsonString) {
        // Defaults used for anything absent or unparsed: MIN_VALUE for numbers, false for success,
        // null for group and license, "" for error.
        int version = Integer.MIN_VALUE;
        int status = Integer.MIN_VALUE;
        long expires = Long.MIN_VALUE;
        boolean success = false;
        String group = null;
        String license = null;
        String error = "";

        try {
            // Fields are read in the order below. Any exception (malformed or null JSON, a
            // non-numeric expiry, a wrong type) stops parsing. Fields read before it keep their
            // values and the later ones keep their defaults. For example, a bad "expires" leaves
            // group, error and license at their defaults.
            JSONObject root = new JSONObject(jsonString);

            if (root.isNull(JSON_ID.VERSION)) {
                version = Integer.MIN_VALUE;
            } else {
                version = root.getInt(JSON_ID.VERSION);
            }

            if (!root.isNull(JSON_ID.SUCCESS)) {
                success = root.getBoolean(JSON_ID.SUCCESS);
            }

            if (root.isNull(JSON_ID.STATUS)) {
                status = Integer.MIN_VALUE;
            } else {
                status = root.getInt(JSON_ID.STATUS);
            }

            if (root.isNull(JSON_ID.EXPIRY)) {
                expires = Long.MIN_VALUE;
            } else {
                // Expiry is read as a string and then parsed as a long.
                expires = Long.parseLong(root.getString(JSON_ID.EXPIRY));
            }

            if (root.isNull(JSON_ID.GROUP)) {
                group = null;
            } else {
                group = root.getString(JSON_ID.GROUP);
            }

            if (root.isNull(JSON_ID.ERROR)) {
                error = "";
            } else {
                error = root.getString(JSON_ID.ERROR);
            }

            if (root.isNull(JSON_ID.LICENSE)) {
                license = null;
            } else {
                license = root.getString(JSON_ID.LICENSE);
            }

        } catch (Exception e) {
            // keep whatever was parsed so far; the rest stays at the defaults
        }
        mVersion = version;
        mStatus = status;
        mGroup = group;
        mLicense = license;

        mSuccess = success;
        mError = error;
        mExpiry = expires;

    } // RegistrationResponse()

    /**
     * <p>
     * Returns the version of the JSON parsed.
     * </p>
     * <p/>
     *
     * @return Version ID of JSON read.
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * <p>
     * Returns the group the service gave us.
     * </p>
     * <p/>
     *
     * @return String containing a (null = failed) response of the registration.
     */
    public String getGroup() {
        return mGroup;
    }

    /**
     * Null when the response has no license or parsing stopped before it.
     */
    public String getLicense() {
        return mLicense;
    }

    /**
     * <p>
     * Returns the status the service gave us.
     * </p>
     * <p/>
     *
     * @return int containing the status.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * <p>
     * Returns whether the service could not determine the status.
     * </p>
     * <p/>
     *
     * @return boolean True if we have no response (we should never see this).
     */
    public boolean isNoResponse() {
        // True whenever the top bit is set: a missing or unreadable status (MIN_VALUE), or any
        // other negative status.
        return ((mStatus & REGISTRATION_NO_RESPONSE) != 0);
    }

    /**
     * <p>
     * Returns whether the details have not been activated yet.
     * </p>
     * <p/>
     *
     * @return boolean True if unactivated; False otherwise
     */
    public boolean isNotActivated() {
        // Flag tests like this one stay true when other bits are also set. They are all false for
        // MIN_VALUE, since that has only the top bit.
        return ((mStatus & REGISTRATION_NOT_ACTIVATED) != 0);
    }

    /**
     * <p>
     * Returns whether the key doesn't match the product.
     * </p>
     * <p/>
     *
     * @return boolean True if not product key; False otherwise
     */
    public boolean isProductMismatch() {
        return ((mStatus & REGISTRATION_KEY_PRODUCT_MISMATCH) != 0);
    }

    /**
     * <p>
     * Returns whether the key is expired.
     * </p>
     * <p/>
     *
     * @return boolean True if expired; False otherwise
     */
    public boolean isExpired() {
        return ((mStatus & REGISTRATION_KEY_EXPIRED) != 0);
    }

    /**
     * <p>
     * Returns whether the key is invalid.
     * </p>
     * <p/>
     *
     * @return boolean True if invalid; False otherwise
     */
    public boolean isKeyInvalid() {
        return ((mStatus & REGISTRATION_KEY_INVALID) != 0);
    }

    /**
     * <p>
     * Returns whether the key has hit it's use limit.
     * </p>
     * <p/>
     *
     * @return boolean True if usage limit reached; False otherwise
     */
    public boolean isKeyLimit() {
        return ((mStatus & REGISTRATION_KEY_LIMIT) != 0);
    }

    /**
     * <p>
     * Returns whether the service informs us the name has already been taken.
     * </p>
     * <p/>
     *
     * @return boolean True if name taken; False otherwise
     */
    public boolean isNameTaken() {
        return ((mStatus & REGISTRATION_NAME_TAKEN) != 0);
    }

    /**
     * <p>
     * Returns whether the service is happy with us (registered fine).
     * </p>
     * <p/>
     *
     * @return boolean True if registered fine; False otherwise
     */
    public boolean isOk() {
        // Needs an exact 0. Any flag bit, or a missing status (MIN_VALUE), gives false. This does
        // not look at the "success" field.
        return (mStatus == REGISTRATION_OK);
    }

    /**
     * <p>
     * Returns the time the service gave us.
     * </p>
     * <p/>
     *
     * @return long containing the time. (MIN == invalid)
     */
    public long getExpiry() {
        // Long.MIN_VALUE when the response had no expiry or parsing stopped before it.
        return mExpiry;
    }

}
