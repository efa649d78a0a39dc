// Stand-in for the Google Maps Android utility library (maps-utils 0.5): DefaultClusterRenderer.
// It puts one marker on the map per cluster, or one per item when shouldRenderAsCluster says no,
// keeps an item's marker while the item stays unclustered, and knows which item a marker shows.
// Cluster markers get the default pin and no title; nothing is drawn.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap mMap;
    private final Map<T, Marker> mItemMarkers = new IdentityHashMap<>();
    private final Map<Marker, T> mMarkerItems = new IdentityHashMap<>();
    private final List<Marker> mClusterMarkers = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /**
     * A cluster of more than one item is shown as one marker.
     */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    /**
     * Lets a subclass set the title, snippet and icon of an item's marker. The position is set.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Called by the ClusterManager on the main thread with the new clusters; replaces the markers
     * on the map.
     */
    public void onClustersChanged(Collection<? extends Cluster<T>> clusters) {
        for (final Marker marker : mClusterMarkers) {
            marker.remove();
        }
        mClusterMarkers.clear();

        final Map<T, Marker> oldItemMarkers = new IdentityHashMap<>(mItemMarkers);
        mItemMarkers.clear();
        mMarkerItems.clear();

        for (final Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                mClusterMarkers.add(mMap.addMarker(new MarkerOptions().position(cluster.getPosition())));
                continue;
            }
            for (final T item : cluster.getItems()) {
                Marker marker = oldItemMarkers.remove(item);
                if (marker == null) {
                    final MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, markerOptions);
                    marker = mMap.addMarker(markerOptions);
                }
                mItemMarkers.put(item, marker);
                mMarkerItems.put(marker, item);
            }
        }

        for (final Marker marker : oldItemMarkers.values()) {
            marker.remove();
        }
    }

    /**
     * @return the item a marker shows, or null for a cluster marker or a marker not made here
     */
    public T getClusterItem(Marker marker) {
        return mMarkerItems.get(marker);
    }
}
