// Stand-in for the Google Maps Android utility library (maps-utils 0.5): ClusterItem, a point that a
// ClusterManager groups with its neighbours.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
