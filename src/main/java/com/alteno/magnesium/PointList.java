package com.alteno.magnesium;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of pixel positions, each an Integer[] such as {x, y}, written as a JSON array of arrays:
 * [[x, y], ...]. Unlike ArrayList, equals and hashCode compare the arrays by content.
 */
public final class PointList extends ArrayList<Integer[]> {

    private static final long serialVersionUID = 1L;

    public PointList() {
        super();
    }

    /**
     * @param array A JSON array of integer arrays
     * @throws JSONException If an element is not an array of integers
     */
    public PointList(JSONArray array) throws JSONException {
        super(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONArray point = array.getJSONArray(i);
            Integer[] values = new Integer[point.length()];
            for (int j = 0; j < values.length; j++) {
                values[j] = point.getInt(j);
            }
            add(values);
        }
    }

    /**
     * @return The points as a JSON array of arrays
     * @throws JSONException If a point cannot be written (a null coordinate)
     */
    public JSONArray toJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        for (Integer[] point : this) {
            JSONArray values = new JSONArray();
            for (Integer value : point) {
                if (value == null) {
                    throw new JSONException("null coordinate");
                }
                values.put(value.intValue());
            }
            array.put(values);
        }
        return array;
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (Integer[] point : this) {
            result = 31 * result + Arrays.hashCode(point);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        PointList other = (PointList) obj;
        if (size() != other.size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!Arrays.equals(get(i), other.get(i)))
                return false;
        }
        return true;
    }
}
