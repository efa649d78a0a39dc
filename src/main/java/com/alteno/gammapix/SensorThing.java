/*
 * Turns one radiation reading into JSON payloads laid out as a "common" block plus an
 * "Observations" array. The constructor stores the device name from Settings, the timestamp, a
 * parsed Location, the dose rate, the camera index, the reading type and the presented result.
 * generate() builds a datastream that names the thing and sensor, plus a point feature, followed
 * by one observation holding the converted dose and parameters for camera, mode and event.
 * generateAlarm() uses the same common block with an alert sensor name and a text observation
 * instead. Each private builder rethrows JSONException as IllegalStateException.
 */
package com.alteno.gammapix;

import android.content.Context;

import com.alteno.magnesium.Location;
import com.alteno.magnesium.ReadingType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Code to generate the Sensor Thing JSON string.
 * </p>
 * <p/>
 */
public final class SensorThing {

    /**
     * <p>
     * These IDs are used for easy access to the JSON keys generated.
     * </p>
     * <p/>
     */
    private static class JSON_ID {
        private static final String SPACER = " - ";
        private static final String US = "imageinsight";
        private static final String OUR_PROPERTY = "ionizing_simulated";
        private static final String UNIT_SYMBOL = "mrad/h";
        private static final String ALERT_PROPERTY = "alert";

        private static final String COMMON = "common";
        private static final String DATASTREAM = "Datastream";
        private static final String THING = "Thing";
        private static final String SENSOR = "Sensor";
        private static final String NAME = "name";
        private static final String FEATURE_OF_INTEREST = "FeatureOfInterest";
        private static final String FEATURE = "feature";
        private static final String TYPE = "type";
        private static final String POINT = "Point";
        private static final String COORDINATES = "coordinates";
        private static final String OBSERVATIONS = "Observations";
        private static final String RESULT = "result";
        private static final String TIME = "phenomenonTime";
        private static final String PROPERTY = "ObservedProperty";
        private static final String UNIT = "unitOfMeasurement";
        private static final String SYMBOL = "symbol";
        private static final String PARAMETERS = "parameters";
        private static final String MODE = "use_mode";
        private static final String EVENT = "event";
        private static final String AUTOMATIC = "automatic reading";
        private static final String MANUAL = "manual reading";
        private static final String REMOTE = "remote trigger";
        private static final String CLEAR = "no radiation detected";
        private static final String ALERT = "radiation detected";
        private static final String ALARM = "high radiation detected";
        private static final String MARGINAL = "possible radiation detected";
        private static final String UNKNOWN = "unknown";
        private static final String CAMERA = "camera";
        private static final String FRONT = "front facing";
        private static final String BACK = "back facing";
        private static final String SIMULATED = "simulated";

        public JSON_ID() {
            throw new AssertionError();
        }
    }

    /* House keeping */
    private String mDevice;
    /**
     * Passed through unchanged as "phenomenonTime" in both the normal and the alert observation.
     */
    private String mTime;
    /**
     * Compared as a string against "0", "1" and "-1" in parameters().
     */
    private String mCamera;
    private String mMode;
    /**
     * Chooses whether each generator produces output at all, and also sets the event text.
     */
    private String mResultPresented;

    /* Location and reading */
    private Location mLocation;
    /**
     * Treated as a millisievert value: observations() converts it to millirads to match the mrad/h
     * unit symbol.
     */
    private float mDoseRate;

    /**
     * <p>
     * Constructor.
     * </p>
     * <p/>
     *
     */

    public SensorThing(Context context,

        /* House keeping */
                       String timeStamp,
                       String location,

        /* Reading details */
                       float doseRate,
                       String cameraIndex,
                       String readingType,
                       String resultPresented)
    {
        // The device name is appended to the thing, datastream and alert names, so each device
        // reports under its own names.
        mDevice = Settings.getDeviceName(context);
        mTime = timeStamp;
        mLocation = new Location(location);
        mDoseRate = doseRate;
        mCamera = cameraIndex;
        mMode = readingType;
        mResultPresented = resultPresented;
    }


    /**
     * <p>
     * Facilitates the creation of a Sensor Thing "alert" JSON string.
     * </p>
     * <p/>
     *
     * @return the data packed into a JSON string.
     * @throws IllegalStateException if the data can't be packed into JSON
     */
    public String generateAlarm() throws IllegalStateException {

        // Stays empty unless the result is Alarm or Alert, so callers receive "" when no alert
        // needs sending.
        String returnString = "";

        // only need to submit if it is an alert
        if ( (mResultPresented.equals("Alarm")) ||
                (mResultPresented.equals("Alert")) ) {

            try {
                JSONObject root = new JSONObject();
                // Passing true only changes the sensor name to the alert form; the feature block
                // is the same as in generate().
                root.put(JSON_ID.COMMON, common(true));
                root.put(JSON_ID.OBSERVATIONS, alarmObservations());

                returnString = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e.toString());
            }
        }

        return returnString;
    }


    /**
     * <p>
     * Facilitates the creation of a Sensor Thing JSON string.
     * </p>
     * <p/>
     *
     * @return the data packed into a JSON string.
     * @throws IllegalStateException if the data can't be packed into JSON
     */
    public String generate() throws IllegalStateException {

        // Stays empty only for FalsePositive; every other presented result, including ones
        // parameters() does not recognize, is sent.
        String returnString = "";

        // only need to submit if not false positive
        if (!mResultPresented.equals("FalsePositive")) {

            try {
                JSONObject root = new JSONObject();
                root.put(JSON_ID.COMMON, common(false));
                root.put(JSON_ID.OBSERVATIONS, observations());

                returnString = root.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e.toString());
            }
        }

        return returnString;
    }

    /**
     * Shared by both generators; isAlert is forwarded to datastream() and has no effect on the
     * location feature.
     */
    private JSONObject common(boolean isAlert) {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_ID.DATASTREAM, datastream(isAlert));
            object.put(JSON_ID.FEATURE_OF_INTEREST, feature());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return object;
    }

    private JSONObject datastream(boolean isAlert) {
        JSONObject object = new JSONObject();
        try {
            // For a device named "Pixel", the thing becomes the US constant, then " - ", then
            // "Pixel".
            object.put(JSON_ID.THING, JSON_ID.US + JSON_ID.SPACER + mDevice);
            // An alert sensor becomes "alert - " followed by the US constant; a normal reading
            // uses the US constant alone.
            String type = isAlert ? JSON_ID.ALERT_PROPERTY + JSON_ID.SPACER + JSON_ID.US : JSON_ID.US;
            object.put(JSON_ID.SENSOR, type);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return object;
    }

    private JSONObject feature() {
        JSONObject feature = new JSONObject();
        try {
            JSONObject object = new JSONObject();
            object.put(JSON_ID.TYPE, JSON_ID.POINT);
            JSONArray array = new JSONArray();
            // Longitude is written before latitude, giving [x, y] point order; swapping these two
            // lines would misplace every reading.
            array.put(mLocation.getLongitude());
            array.put(mLocation.getLatitude());
            object.put(JSON_ID.COORDINATES, array);
            feature.put(JSON_ID.FEATURE, object);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return feature;
    }

    private JSONArray observations() {
        JSONArray array = new JSONArray();
        try {

            JSONObject object = new JSONObject();
            // Converted from millisieverts to millirads so the number matches the "mrad/h" symbol
            // declared in obsDatastream().
            object.put(JSON_ID.RESULT, DoseRateUnit.MILLISIEVERTS.toMilliRads(mDoseRate));
            object.put(JSON_ID.TIME, mTime);

            // specify the observed property meta data
            object.put(JSON_ID.DATASTREAM, obsDatastream());
            // Camera, use mode and event text travel with the observation as free-form parameters.
            object.put(JSON_ID.PARAMETERS, parameters());
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return array;
    }

    private JSONArray alarmObservations() {
        JSONArray array = new JSONArray();
        try {

            JSONObject object = new JSONObject();
            // The result here is text rather than a number, e.g. "alert - ionizing_simulated
            // radiation detected - " followed by the US constant, " - " and the device name.
            object.put(JSON_ID.RESULT, JSON_ID.ALERT_PROPERTY + JSON_ID.SPACER + JSON_ID.OUR_PROPERTY + " radiation detected" + JSON_ID.SPACER + JSON_ID.US + JSON_ID.SPACER + mDevice);
            object.put(JSON_ID.TIME, mTime);

            // specify the observed property meta data
            object.put(JSON_ID.DATASTREAM, alertDatastream());
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return array;
    }

    private JSONObject alertDatastream() {
        JSONObject object = new JSONObject();
        try {
            // The name follows the same pattern as the thing name but is prefixed with "alert - ",
            // and the unit is "unitless" because the result is text.
            object.put(JSON_ID.NAME, JSON_ID.ALERT_PROPERTY + JSON_ID.SPACER + JSON_ID.US + JSON_ID.SPACER + mDevice);
            object.put(JSON_ID.PROPERTY, JSON_ID.ALERT_PROPERTY);
            JSONObject unit = new JSONObject();
            unit.put(JSON_ID.SYMBOL, "unitless");
            object.put(JSON_ID.UNIT, unit);

            // Only the alert datastream declares an observation type; the numeric datastream
            // leaves it out.
            object.put("observationType", "http://www.opengis.net/def/observationType/OGC-OM/2.0/OM_Observation");

        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return object;
    }

    private JSONObject obsDatastream() {
        JSONObject object = new JSONObject();
        try {
            // For device "Pixel" the name is "ionizing_simulated - ", then the US constant, then "
            // - Pixel"; the observed property is "ionizing_simulated".
            object.put(JSON_ID.NAME, JSON_ID.OUR_PROPERTY + JSON_ID.SPACER + JSON_ID.US + JSON_ID.SPACER + mDevice);
            object.put(JSON_ID.PROPERTY, JSON_ID.OUR_PROPERTY);
            JSONObject unit = new JSONObject();
            unit.put(JSON_ID.SYMBOL, JSON_ID.UNIT_SYMBOL);
            object.put(JSON_ID.UNIT, unit);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return object;
    }

    private JSONObject parameters() {
        JSONObject parameters = new JSONObject();
        try {
            // camera index: "0" back, "1" front, "-1" simulated
            if (mCamera.equals("0")) {
                parameters.put(JSON_ID.CAMERA, JSON_ID.BACK);
            } else if (mCamera.equals("1")) {
                parameters.put(JSON_ID.CAMERA, JSON_ID.FRONT);
            } else if (mCamera.equals("-1")) {
                parameters.put(JSON_ID.CAMERA, JSON_ID.SIMULATED);
            } else {
                // Any other index string, such as "2", is reported as unknown.
                parameters.put(JSON_ID.CAMERA, JSON_ID.UNKNOWN);
            }

            // depending on the type of use (by reading type ID), we adjust mode
            int typeId = ReadingType.fromString(mMode).toID();
            // IDs 1 and 8 count as automatic, 0, 3, 5 and 6 as manual, and 2 as remote; any other
            // ID, e.g. 4 or 7, gives "unknown".
            switch (typeId) {
                case 1:
                case 8:
                    parameters.put(JSON_ID.MODE, JSON_ID.AUTOMATIC);
                    break;

                case 0:
                case 3:
                case 5:
                case 6:
                    parameters.put(JSON_ID.MODE, JSON_ID.MANUAL);
                    break;

                case 2:
                    parameters.put(JSON_ID.MODE, JSON_ID.REMOTE);
                    break;

                default:
                    parameters.put(JSON_ID.MODE, JSON_ID.UNKNOWN);
                    break;
            }

            // report the status of the sample
            if (mResultPresented.equals("Clear")) {
                parameters.put(JSON_ID.EVENT, JSON_ID.CLEAR);
            } else if (mResultPresented.equals("Unclear")) {
                parameters.put(JSON_ID.EVENT, JSON_ID.MARGINAL);
            } else if (mResultPresented.equals("Alarm") || mResultPresented.equals("Alert")) {
                // The dose rate decides how severe the alert is: level 3 or above is reported as
                // high radiation, so level 2 gives plain "radiation detected".
                int level = Utilities.getLevel(mDoseRate);
                if (level >= 3) {
                    parameters.put(JSON_ID.EVENT, JSON_ID.ALARM);
                } else {
                    parameters.put(JSON_ID.EVENT, JSON_ID.ALERT);
                }
            }

        } catch (JSONException e) {
            // Rethrown unchecked, as in the other builders, so the failure reaches the caller of
            // generate().
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return parameters;
    }
}
