package com.alteno.gammapix;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;

/**
 * One record on the map: its pin, and the info window's title (the result) and snippet (the time).
 */
public class RecordMapItem implements ClusterItem {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final int mIconId;
    private final long mId;

    public RecordMapItem(Context context, @NonNull RecordLabel recordLabel, RadiationUnit units) {
        final GeoCoord location = recordLabel.getLocation();
        mPosition = new LatLng(location.latitude, location.longitude);
        mTitle = recordLabel.getFormattedResult(context, units);

        // Date and time as the records list shows them.
        final Date date = new Date(recordLabel.getTimeOfReading_mSec());
        mSnippet = DateFormat.getMediumDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);

        mIconId = getPinId(recordLabel.getResult_mSvHr());
        mId = recordLabel.getId();
    }

    public RecordMapItem(LatLng position, String title, String snippet, int icon, long id) {
        mPosition = position;
        mTitle = title;
        mSnippet = snippet;
        mIconId = icon;
        mId = id;
    }

    /**
     * The pin for a result, by level as {@link Record#getImageId()} picks its drawable: levels 1 to
     * 5 have their own pin, any other level uses map_pin_0.
     */
    private static int getPinId(float result_mSvHr) {
        switch (Utilities.getLevel(result_mSvHr)) {
            case 1:
                return R.drawable.map_pin_1;
            case 2:
                return R.drawable.map_pin_2;
            case 3:
                return R.drawable.map_pin_3;
            case 4:
                return R.drawable.map_pin_4;
            case 5:
                return R.drawable.map_pin_5;
            default:
                return R.drawable.map_pin_0;
        }
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * The drawable id of the pin, one of map_pin_0..5.
     */
    public int getIconId() {
        return mIconId;
    }

    /**
     * The provider's _id of the record.
     */
    public long getId() {
        return mId;
    }
}
