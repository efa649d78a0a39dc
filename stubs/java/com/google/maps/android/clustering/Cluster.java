// Stand-in for the Google Maps Android utility library (maps-utils 0.5): Cluster, a group of items
// lying close together at the zoom they were clustered at.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
