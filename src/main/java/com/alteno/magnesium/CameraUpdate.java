/*
 * Holds a camera id and an integer status, and converts them to and from JSON text under the keys
 * "id" and "status". The public String constructor decodes one object, CameraUpdateList decodes an
 * array by passing each element to the private JSONObject constructor, and generate writes the
 * reverse form. In both directions Integer.MIN_VALUE marks an absent status and a null id maps to
 * JSON null. Decoding errors inside the constructors are swallowed and leave fields unset rather
 * than thrown.
 */
package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraUpdate implements Submittable {

    private final String mId;
    private final int mStatus;

    public CameraUpdate(String id, int status) {
        mId = id;
        mStatus = status;
    }

    /**
     * A null jsonObject leaves id null and status at Integer.MIN_VALUE; this constructor is only
     * reached through CameraUpdateList.
     */
    private CameraUpdate(JSONObject jsonObject) {
        int status = Integer.MIN_VALUE;
        String id = null;
        try {
            if (jsonObject != null) {
                id = jsonObject.isNull(JSON_ID.ID) ? null : jsonObject.getString(JSON_ID.ID);
                // isNull is true for both a missing key and a JSON null, so either gives
                // MIN_VALUE. Because id is assigned first, a non-integer status throws after id is
                // set, and the object keeps its id with an unset status.
                status = jsonObject.isNull(JSON_ID.STATUS) ? Integer.MIN_VALUE : jsonObject.getInt(JSON_ID.STATUS);
            }
        }
        catch (Exception e) {
        }
        mId = id;
        mStatus = status;
    }

    /**
     * This constructor decodes a JSONObject encoded as a String. Fields that
     * cannot be decoded are left unset.
     * @param jsonString The JSONObject encoded as a string
     */
    public CameraUpdate(String jsonString) throws IllegalArgumentException {
        int status = Integer.MIN_VALUE;
        String id = null;
        try {
            // Decode the JSONObject
            JSONObject jsonObject = new JSONObject(jsonString);
            id = jsonObject.isNull(JSON_ID.ID) ? null : jsonObject.getString(JSON_ID.ID);
            // Same order as the private constructor: a bad status is swallowed after id has
            // already been decoded.
            status = jsonObject.isNull(JSON_ID.STATUS) ? Integer.MIN_VALUE : jsonObject.getInt(JSON_ID.STATUS);
        }
        catch (Exception e) {
        }
        mId = id;
        mStatus = status;
    }
    /**
     * Text that is not a JSON array gives an empty list. If element i is not an object, the loop
     * stops, and elements before i stay in the list: [{"id":"a"},5] yields one update.
     */
    public static ArrayList<CameraUpdate> CameraUpdateList(String jsonString) {
        ArrayList<CameraUpdate> cameraUpdateList = new ArrayList<CameraUpdate>();
        try {
            // Decode the JsonArray
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                cameraUpdateList.add(new CameraUpdate(jsonArray.getJSONObject(i)));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return cameraUpdateList;
    }
    /**
     * @return The id of the camera
     */
    public String getId() {
        return mId;
    }

    /**
     * @return The status of the camera
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * @exception IllegalStateException If any of the class fields cannot be converted
     *   for some reason.
     */
    @Override
    public String generate() throws IllegalStateException {
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject();
            if (mId != null) {
                jsonObject.put(JSON_ID.ID, mId);
            }
            else {
                jsonObject.put(JSON_ID.ID, JSONObject.NULL);
            }
            // Writing the MIN_VALUE sentinel as null lets the decoding constructors turn it back
            // into MIN_VALUE, so a round trip keeps equality.
            if (mStatus != Integer.MIN_VALUE) {
                jsonObject.put(JSON_ID.STATUS, mStatus);
            }
            else {
                jsonObject.put(JSON_ID.STATUS, JSONObject.NULL);
            }
            jsonString = jsonObject.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
        return jsonString;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        // Uses the same two fields as equals, so equal updates hash alike.
        result = prime * result + mStatus;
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
        CameraUpdate other = (CameraUpdate) obj;
        if (mId == null) {
            if (other.mId != null) {
                return false;
            }
        }
        else if (!mId.equals(other.mId)) {
            return false;
        }
        if (mStatus != other.mStatus) {
            return false;
        }
        return true;
    }

    /**
     * Class used to indicate the fields to be found in the JSONObject encoded
     * string passed to the other constructor.
     */
    private static final class JSON_ID {

        /**
         * These keys are shared by both decoders and generate; renaming one changes the wire
         * format in both directions.
         */
        private static final String ID = "id";
        private static final String STATUS = "status";

        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }
}
