package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone and camera a submission was made with. In version-7 documents these keys share the
 * "device" object with the {@link App} keys, so the parser ignores keys it does not know.
 */
public final class Device implements Submittable {

    private static final class JSON_ID {
        private static final String MANUFACTURER = "manufacturer";
        private static final String MODEL = "model";
        private static final String ID = "id";
        private static final String CAMERA_ID = "cameraId";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    private final String mManufacturer;
    private final String mModel;
    private final String mId;
    /**
     * Decimal camera index as text; "-1" means the reading was simulated.
     */
    private final String mCameraId;

    /**
     * @param manufacturer The device manufacturer
     * @param model The device model
     * @param id The device id
     * @param cameraId The decimal camera index, "-1" for a simulated reading
     */
    public Device(String manufacturer, String model, String id, String cameraId) {
        mManufacturer = manufacturer;
        mModel = model;
        mId = id;
        mCameraId = cameraId;
    }

    /**
     * Decodes a JSONObject encoded as a string. Decoding stops at the first field that cannot be
     * read; it and later fields stay null. Never throws.
     *
     * @param json The JSONObject encoded as a string
     */
    public Device(String json) {
        String manufacturer = null;
        String model = null;
        String id = null;
        String cameraId = null;

        try {
            JSONObject obj = new JSONObject(json);
            manufacturer = obj.isNull(JSON_ID.MANUFACTURER) ? null : obj.getString(JSON_ID.MANUFACTURER);
            model = obj.isNull(JSON_ID.MODEL) ? null : obj.getString(JSON_ID.MODEL);
            id = obj.isNull(JSON_ID.ID) ? null : obj.getString(JSON_ID.ID);
            cameraId = obj.isNull(JSON_ID.CAMERA_ID) ? null : obj.getString(JSON_ID.CAMERA_ID);
        }
        catch (Exception e) {
        }

        mManufacturer = manufacturer;
        mModel = model;
        mId = id;
        mCameraId = cameraId;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getId() {
        return mId;
    }

    public String getCameraId() {
        return mCameraId;
    }

    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_ID.MANUFACTURER, mManufacturer != null ? mManufacturer : JSONObject.NULL);
            obj.put(JSON_ID.MODEL, mModel != null ? mModel : JSONObject.NULL);
            obj.put(JSON_ID.ID, mId != null ? mId : JSONObject.NULL);
            obj.put(JSON_ID.CAMERA_ID, mCameraId != null ? mCameraId : JSONObject.NULL);
            return obj.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mManufacturer, mModel, mId, mCameraId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Device other = (Device) obj;
        return Objects.equals(mManufacturer, other.mManufacturer) && Objects.equals(mModel, other.mModel)
                && Objects.equals(mId, other.mId) && Objects.equals(mCameraId, other.mCameraId);
    }
}
