/*
 * Holds one immutable snapshot of device readings and converts it to and from a flat JSON object
 * whose keys are listed in JSON_ID. Absent readings are carried as NaN for doubles, Long.MIN_VALUE
 * for uptime, and null for strings, lists and the dose-rate part. generate writes each absent
 * reading as JSON null, and the string constructor maps JSON null or a missing key back to the
 * same marker, so the readings survive a round trip. FromJson7 merges a separately produced
 * dose-rate object into incoming JSON before parsing it. equals and hashCode compare every field
 * by value, including the four lists and the nested dose-rate object.
 */
package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sensors implements Submittable {

    private final String mHost;
    /**
     * Each double field uses NaN to mean the reading was absent, and both generate and the JSON
     * constructor rely on that marker.
     */
    private final double mStartTemp;
    private final double mEndTemp;
    private final double mPressure;
    private final double mAmbientTemp;
    private final double mHumidity;
    private final double mLight;
    /**
     * Vector readings are the caller's own lists, stored without copying, and the getters return
     * those same lists, so changing one later changes this object's generate output, equality and
     * hash code.
     */
    private final ArrayList<Double> mAcceleration;
    private final ArrayList<Double> mGravity;
    private final ArrayList<Double> mMagneticField;
    private final ArrayList<Double> mOrientation;
    private final double mProximity;
    /**
     * Long.MIN_VALUE marks a missing uptime because a long has no NaN, so a real reading equal to
     * that value would be written as JSON null.
     */
    private final long mUptime;
    private final double mCellStrength;
    private final double mWifiStrength;
    private final String mNetworkStatus;
    private final double mBattery;
    private final DoseRateSensor mDoseRate;

    /**
     * Parses json, sets its doseRate key to the object parsed from doseRate.generate(), replacing
     * any value already there, then serializes the result and runs it through the string
     * constructor. Returns null if json is not a JSON object, if doseRate is null (the call throws
     * NullPointerException, which the catch absorbs), or if the dose-rate text is not a JSON
     * object.
     */
    public static Sensors FromJson7(String json, DoseRateSensor doseRate) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            JSONObject doseRateObj = new JSONObject(doseRate.generate());
            jsonObj.put(JSON_ID.DOSE_RATE, doseRateObj);

            // Going through the string constructor means a bad individual field becomes an absent
            // marker rather than a null result, because that constructor swallows its own errors.
            return new Sensors(jsonObj.toString());

        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Stores each argument as given with no checks, so callers pass NaN, Long.MIN_VALUE or null
     * for readings they lack.
     */
    public Sensors(String host, double startTemp, double endTemp, double pressure, double ambientTemp, double humidity, double light, ArrayList<Double> acceleration, ArrayList<Double> gravity, ArrayList<Double> magnetic, ArrayList<Double> orientation, double proximity, long uptime, double cellStrength, double wifiStrength, String networkStatus, double battery, DoseRateSensor doseRate) {
        this.mHost = host;
        this.mStartTemp = startTemp;
        this.mEndTemp = endTemp;
        this.mPressure = pressure;
        this.mAmbientTemp = ambientTemp;
        this.mHumidity = humidity;
        this.mLight = light;
        this.mAcceleration = acceleration;
        this.mGravity = gravity;
        this.mMagneticField = magnetic;
        this.mOrientation = orientation;
        this.mProximity = proximity;
        this.mUptime = uptime;
        this.mCellStrength = cellStrength;
        this.mWifiStrength = wifiStrength;
        this.mNetworkStatus = networkStatus;
        this.mBattery = battery;
        this.mDoseRate = doseRate;
    }

    /**
     * Builds a snapshot from JSON text without ever throwing. Reading stops at the first failure,
     * so fields read earlier keep their values and all later ones stay absent. Example: if
     * pressure holds the text abc, host, startTemp and endTemp are kept, while pressure and
     * everything after it stay NaN or null. Text that is not a JSON object leaves every field
     * absent.
     */
    public Sensors(String json) {

        // The results go into locals first because a final field can be assigned only once, and
        // that assignment waits until after the try block ends.
        String host = null;
        double startTemp = Double.NaN;
        double endTemp = Double.NaN;
        double pressure = Double.NaN;
        double ambientTemp = Double.NaN;
        double humidity = Double.NaN;
        double light = Double.NaN;
        ArrayList<Double> acceleration = null;
        ArrayList<Double> gravity = null;
        ArrayList<Double> magnetic = null;
        ArrayList<Double> orientation = null;
        double proximity = Double.NaN;
        long uptime = Long.MIN_VALUE;
        double cellStrength = Double.NaN;
        double wifiStrength = Double.NaN;
        String networkStatus = null;
        double battery = Double.NaN;
        DoseRateSensor doseRate = null;

        try {
            JSONObject jsonObj = new JSONObject(json);

            // isNull is true both for a missing key and for an explicit JSON null, which is how
            // generate writes absent readings.
            if (!jsonObj.isNull(JSON_ID.HOST)) {
                host = jsonObj.getString(JSON_ID.HOST);
            }

            if (!jsonObj.isNull(JSON_ID.START_TEMP)) {
                startTemp = jsonObj.getDouble(JSON_ID.START_TEMP);
            }

            if (!jsonObj.isNull(JSON_ID.END_TEMP)) {
                endTemp = jsonObj.getDouble(JSON_ID.END_TEMP);
            }

            if (!jsonObj.isNull(JSON_ID.PRESSURE)) {
                pressure = jsonObj.getDouble(JSON_ID.PRESSURE);
            }

            if (!jsonObj.isNull(JSON_ID.AMBIENT_TEMP)) {
                ambientTemp = jsonObj.getDouble(JSON_ID.AMBIENT_TEMP);
            }

            if (!jsonObj.isNull(JSON_ID.HUMIDITY)) {
                humidity = jsonObj.getDouble(JSON_ID.HUMIDITY);
            }

            if (!jsonObj.isNull(JSON_ID.LIGHT)) {
                light = jsonObj.getDouble(JSON_ID.LIGHT);
            }

            // Lists are only kept once every element has been read
            if (!jsonObj.isNull(JSON_ID.ACCELERATION)) {
                JSONArray jsonArray = jsonObj.getJSONArray(JSON_ID.ACCELERATION);
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    ArrayList<Double> values = new ArrayList<Double>(len);
                    for (int i = 0; i < len; i++) {
                        // getDouble throws on a non-numeric element, which abandons this list and
                        // every key read after it.
                        values.add(jsonArray.getDouble(i));
                    }
                    acceleration = values;
                }
            }

            if (!jsonObj.isNull(JSON_ID.GRAVITY)) {
                JSONArray jsonArray = jsonObj.getJSONArray(JSON_ID.GRAVITY);
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    ArrayList<Double> values = new ArrayList<Double>(len);
                    for (int i = 0; i < len; i++) {
                        values.add(jsonArray.getDouble(i));
                    }
                    gravity = values;
                }
            }

            if (!jsonObj.isNull(JSON_ID.MAGNETIC_FIELD)) {
                JSONArray jsonArray = jsonObj.getJSONArray(JSON_ID.MAGNETIC_FIELD);
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    ArrayList<Double> values = new ArrayList<Double>(len);
                    for (int i = 0; i < len; i++) {
                        values.add(jsonArray.getDouble(i));
                    }
                    magnetic = values;
                }
            }

            if (!jsonObj.isNull(JSON_ID.ORIENTATION)) {
                JSONArray jsonArray = jsonObj.getJSONArray(JSON_ID.ORIENTATION);
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    ArrayList<Double> values = new ArrayList<Double>(len);
                    for (int i = 0; i < len; i++) {
                        values.add(jsonArray.getDouble(i));
                    }
                    orientation = values;
                }
            }

            if (!jsonObj.isNull(JSON_ID.PROXIMITY)) {
                proximity = jsonObj.getDouble(JSON_ID.PROXIMITY);
            }

            if (!jsonObj.isNull(JSON_ID.UPTIME)) {
                // A missing key or JSON null keeps the Long.MIN_VALUE marker, because 0 is itself
                // a valid uptime.
                uptime = jsonObj.getLong(JSON_ID.UPTIME);
            }

            if (!jsonObj.isNull(JSON_ID.CELL_STRENGTH)) {
                cellStrength = jsonObj.getDouble(JSON_ID.CELL_STRENGTH);
            }

            if (!jsonObj.isNull(JSON_ID.WIFI_STRENGTH)) {
                wifiStrength = jsonObj.getDouble(JSON_ID.WIFI_STRENGTH);
            }

            if (!jsonObj.isNull(JSON_ID.NETWORK_STATUS)) {
                networkStatus = jsonObj.getString(JSON_ID.NETWORK_STATUS);
            }

            if (!jsonObj.isNull(JSON_ID.BATTERY)) {
                battery = jsonObj.getDouble(JSON_ID.BATTERY);
            }

            if (!jsonObj.isNull(JSON_ID.DOSE_RATE)) {
                // The nested object is turned back into text so DoseRateSensor can parse it with
                // its own string constructor. A value here that is not an object throws, which
                // leaves doseRate null.
                JSONObject jsonObjDoseRate = jsonObj.getJSONObject(JSON_ID.DOSE_RATE);
                doseRate = new DoseRateSensor(jsonObjDoseRate.toString());
            }

        } catch (Exception ex) {
        }

        // These assignments sit outside the try so that every final field is set exactly once,
        // whether parsing finished or stopped early.
        this.mHost = host;
        this.mStartTemp = startTemp;
        this.mEndTemp = endTemp;
        this.mPressure = pressure;
        this.mAmbientTemp = ambientTemp;
        this.mHumidity = humidity;
        this.mLight = light;
        this.mAcceleration = acceleration;
        this.mGravity = gravity;
        this.mMagneticField = magnetic;
        this.mOrientation = orientation;
        this.mProximity = proximity;
        this.mUptime = uptime;
        this.mCellStrength = cellStrength;
        this.mWifiStrength = wifiStrength;
        this.mNetworkStatus = networkStatus;
        this.mBattery = battery;
        this.mDoseRate = doseRate;
    }

    public DoseRateSensor getDoseRate() {
        return mDoseRate;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject json = new JSONObject();

            if (getHost() != null) {
                json.put(JSON_ID.HOST, getHost());
            } else {
                json.put(JSON_ID.HOST, JSONObject.NULL);
            }

            // NaN must be tested before put, because org.json rejects non-finite numbers. An
            // infinite reading gets past this test, makes put throw JSONException, and turns the
            // whole result into an empty string.
            if (!Double.isNaN(getStartTemp())) {
                json.put(JSON_ID.START_TEMP, getStartTemp());
            } else {
                json.put(JSON_ID.START_TEMP, JSONObject.NULL);
            }

            if (!Double.isNaN(getEndTemp())) {
                json.put(JSON_ID.END_TEMP, getEndTemp());
            } else {
                json.put(JSON_ID.END_TEMP, JSONObject.NULL);
            }

            if (!Double.isNaN(getPressure())) {
                json.put(JSON_ID.PRESSURE, getPressure());
            } else {
                json.put(JSON_ID.PRESSURE, JSONObject.NULL);
            }

            if (!Double.isNaN(getAmbientTemp())) {
                json.put(JSON_ID.AMBIENT_TEMP, getAmbientTemp());
            } else {
                json.put(JSON_ID.AMBIENT_TEMP, JSONObject.NULL);
            }

            if (!Double.isNaN(getHumidity())) {
                json.put(JSON_ID.HUMIDITY, getHumidity());
            } else {
                json.put(JSON_ID.HUMIDITY, JSONObject.NULL);
            }

            if (!Double.isNaN(getLight())) {
                json.put(JSON_ID.LIGHT, getLight());
            } else {
                json.put(JSON_ID.LIGHT, JSONObject.NULL);
            }

            if (getAcceleration() != null) {
                json.put(JSON_ID.ACCELERATION, new JSONArray(getAcceleration()));
            } else {
                json.put(JSON_ID.ACCELERATION, JSONObject.NULL);
            }

            if (getGravity() != null) {
                json.put(JSON_ID.GRAVITY, new JSONArray(getGravity()));
            } else {
                json.put(JSON_ID.GRAVITY, JSONObject.NULL);
            }

            if (getMagneticField() != null) {
                json.put(JSON_ID.MAGNETIC_FIELD, new JSONArray(getMagneticField()));
            } else {
                json.put(JSON_ID.MAGNETIC_FIELD, JSONObject.NULL);
            }

            if (getOrientation() != null) {
                json.put(JSON_ID.ORIENTATION, new JSONArray(getOrientation()));
            } else {
                json.put(JSON_ID.ORIENTATION, JSONObject.NULL);
            }

            if (!Double.isNaN(getProximity())) {
                json.put(JSON_ID.PROXIMITY, getProximity());
            } else {
                json.put(JSON_ID.PROXIMITY, JSONObject.NULL);
            }

            // The test is against the marker rather than zero, since 0 is a valid uptime.
            if (getUptime() != Long.MIN_VALUE) {
                json.put(JSON_ID.UPTIME, getUptime());
            } else {
                json.put(JSON_ID.UPTIME, JSONObject.NULL);
            }

            if (!Double.isNaN(getCellStrength())) {
                json.put(JSON_ID.CELL_STRENGTH, getCellStrength());
            } else {
                json.put(JSON_ID.CELL_STRENGTH, JSONObject.NULL);
            }

            if (!Double.isNaN(getWifiStrength())) {
                json.put(JSON_ID.WIFI_STRENGTH, getWifiStrength());
            } else {
                json.put(JSON_ID.WIFI_STRENGTH, JSONObject.NULL);
            }

            if (getNetworkStatus() != null) {
                json.put(JSON_ID.NETWORK_STATUS, getNetworkStatus());
            } else {
                json.put(JSON_ID.NETWORK_STATUS, JSONObject.NULL);
            }

            if (!Double.isNaN(getBattery())) {
                json.put(JSON_ID.BATTERY, getBattery());
            } else {
                json.put(JSON_ID.BATTERY, JSONObject.NULL);
            }

            if (mDoseRate != null) {
                // The dose-rate text is parsed into a JSONObject so it nests as an object rather
                // than as a quoted string. If that text is not a JSON object, the constructor
                // throws JSONException and the result is empty.
                JSONObject doseRateJson = new JSONObject(mDoseRate.generate());
                json.put(JSON_ID.DOSE_RATE, doseRateJson);
            } else {
                json.put(JSON_ID.DOSE_RATE, JSONObject.NULL);
            }

            return json.toString();

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // This is reached only after a JSONException, so callers get an empty string, never null.
        return "";
    }

	/*===============================================================================
     *                         Accessors
	 *===============================================================================*/

    public String getHost() {
        return mHost;
    }

    public double getStartTemp() {
        return mStartTemp;
    }

    public double getEndTemp() {
        return mEndTemp;
    }

    public double getPressure() {
        return mPressure;
    }

    public double getAmbientTemp() {
        return mAmbientTemp;
    }

    public double getHumidity() {
        return mHumidity;
    }

    public double getLight() {
        return mLight;
    }

    public ArrayList<Double> getAcceleration() {
        return mAcceleration;
    }

    public ArrayList<Double> getGravity() {
        return mGravity;
    }

    public ArrayList<Double> getMagneticField() {
        return mMagneticField;
    }

    public ArrayList<Double> getOrientation() {
        return mOrientation;
    }

    public double getProximity() {
        return mProximity;
    }

    public long getUptime() {
        return mUptime;
    }

    public double getCellStrength() {
        return mCellStrength;
    }

    public double getWifiStrength() {
        return mWifiStrength;
    }

    public String getNetworkStatus() {
        return mNetworkStatus;
    }

    public double getBattery() {
        return mBattery;
    }

    /*===============================================================================
        *                         Support
        *===============================================================================*/

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 scheme over every field. Doubles are hashed by their bit
        // patterns so the result agrees with equals, which also compares bits. Two absent
        // readings, both NaN, hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAcceleration == null) ? 0 : mAcceleration.hashCode());
        long temp;
        temp = Double.doubleToLongBits(mAmbientTemp);
        // The 64-bit pattern is folded into an int by xoring its high and low halves. For example,
        // a pattern of 0x0000000100000002 gives 1 ^ 2 = 3.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mBattery);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mCellStrength);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mDoseRate == null) ? 0 : mDoseRate.hashCode());
        temp = Double.doubleToLongBits(mEndTemp);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mGravity == null) ? 0 : mGravity.hashCode());
        result = prime * result + ((mHost == null) ? 0 : mHost.hashCode());
        temp = Double.doubleToLongBits(mHumidity);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLight);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mMagneticField == null) ? 0 : mMagneticField.hashCode());
        result = prime * result + ((mNetworkStatus == null) ? 0 : mNetworkStatus.hashCode());
        result = prime * result + ((mOrientation == null) ? 0 : mOrientation.hashCode());
        temp = Double.doubleToLongBits(mPressure);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mProximity);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mStartTemp);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // uptime is already a long, so it is folded directly. The marker Long.MIN_VALUE gives
        // (int)(0x8000000000000000 ^ 0x80000000) = 0x80000000, which is Integer.MIN_VALUE.
        result = prime * result + (int) (mUptime ^ (mUptime >>> 32));
        temp = Double.doubleToLongBits(mWifiStrength);
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        Sensors other = (Sensors) obj;
        // Two lists match when both are null, or when both hold equal elements in the same order.
        // A null list never equals an empty one.
        if (mAcceleration == null) {
            if (other.mAcceleration != null)
                return false;
        } else if (!mAcceleration.equals(other.mAcceleration))
            return false;
        if (Double.doubleToLongBits(mAmbientTemp) != Double.doubleToLongBits(other.mAmbientTemp))
            return false;
        if (Double.doubleToLongBits(mBattery) != Double.doubleToLongBits(other.mBattery))
            return false;
        if (Double.doubleToLongBits(mCellStrength) != Double.doubleToLongBits(other.mCellStrength))
            return false;
        if (mDoseRate == null) {
            if (other.mDoseRate != null)
                return false;
        } else if (!mDoseRate.equals(other.mDoseRate))
            return false;
        if (Double.doubleToLongBits(mEndTemp) != Double.doubleToLongBits(other.mEndTemp))
            return false;
        if (mGravity == null) {
            if (other.mGravity != null)
                return false;
        } else if (!mGravity.equals(other.mGravity))
            return false;
        if (mHost == null) {
            if (other.mHost != null)
                return false;
        } else if (!mHost.equals(other.mHost))
            return false;
        if (Double.doubleToLongBits(mHumidity) != Double.doubleToLongBits(other.mHumidity))
            return false;
        if (Double.doubleToLongBits(mLight) != Double.doubleToLongBits(other.mLight))
            return false;
        if (mMagneticField == null) {
            if (other.mMagneticField != null)
                return false;
        } else if (!mMagneticField.equals(other.mMagneticField))
            return false;
        if (mNetworkStatus == null) {
            if (other.mNetworkStatus != null)
                return false;
        } else if (!mNetworkStatus.equals(other.mNetworkStatus))
            return false;
        if (mOrientation == null) {
            if (other.mOrientation != null)
                return false;
        } else if (!mOrientation.equals(other.mOrientation))
            return false;
        if (Double.doubleToLongBits(mPressure) != Double.doubleToLongBits(other.mPressure))
            return false;
        if (Double.doubleToLongBits(mProximity) != Double.doubleToLongBits(other.mProximity))
            return false;
        if (Double.doubleToLongBits(mStartTemp) != Double.doubleToLongBits(other.mStartTemp))
            return false;
        // A plain comparison is enough for the long field, so two Long.MIN_VALUE markers match.
        if (mUptime != other.mUptime)
            return false;
        if (Double.doubleToLongBits(mWifiStrength) != Double.doubleToLongBits(other.mWifiStrength))
            return false;
        return true;
    }

    /**
     * These are the key names of the JSON form, shared by generate and the string constructor, so
     * renaming one changes both the output and what is read back.
     */
    private static final class JSON_ID {

        private JSON_ID() throws AssertionError {
            // Throwing here means no instance can be created, not even by code inside Sensors.
            throw new AssertionError();
        }

        private static final String HOST = "host";
        private static final String START_TEMP = "startTemp";
        private static final String END_TEMP = "endTemp";
        private static final String PRESSURE = "pressure";
        private static final String AMBIENT_TEMP = "ambientTemp";
        private static final String HUMIDITY = "humidity";
        private static final String LIGHT = "light";
        private static final String ACCELERATION = "acceleration";
        private static final String GRAVITY = "gravity";
        private static final String MAGNETIC_FIELD = "magneticField";
        private static final String ORIENTATION = "orientation";
        private static final String PROXIMITY = "proximity";
        private static final String UPTIME = "uptime";
        private static final String CELL_STRENGTH = "cellStrength";
        private static final String WIFI_STRENGTH = "wifiStrength";
        private static final String NETWORK_STATUS = "networkStatus";
        private static final String BATTERY = "battery";
        private static final String DOSE_RATE = "doseRate";
    }
}
