// Stand-in for the Google Maps Android utility library (maps-utils 0.5): ClusterManager. It keeps
// the items (added from any thread), groups them on cluster() by their distance on screen at the
// camera's zoom, hands the groups to its renderer, and serves as the map's camera-idle, marker-click
// and info-window-click listener, passing info-window clicks on an item's marker to its listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Items closer than this on screen, in dp at the clustering zoom, share a cluster.
     */
    private static final double CLUSTER_DISTANCE_DP = 100.0;
    private static final double TILE_SIZE_DP = 256.0;

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap mMap;
    /**
     * Guarded by itself: items are added on a worker thread while cluster() runs on the main one.
     */
    private final List<T> mItems = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterItemInfoWindowClickListener<T> mOnClusterItemInfoWindowClickListener;
    private float mClusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * The old renderer's markers are taken off the map.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer.onClustersChanged(Collections.<Cluster<T>>emptyList());
        mRenderer = renderer;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mOnClusterItemInfoWindowClickListener = listener;
    }

    /**
     * The map keeps its markers until the next cluster().
     */
    public void clearItems() {
        synchronized (mItems) {
            mItems.clear();
        }
    }

    public void addItem(T item) {
        synchronized (mItems) {
            mItems.add(item);
        }
    }

    /**
     * Groups the items at the camera's zoom and renders them. Call on the main thread. Each
     * cluster starts at the first item not yet placed, in the order added, and takes every other
     * unplaced item within CLUSTER_DISTANCE_DP of it on both axes.
     */
    public void cluster() {
        final List<T> items;
        synchronized (mItems) {
            items = new ArrayList<>(mItems);
        }

        final float zoom = mMap.getCameraPosition().zoom;
        final double worldDp = TILE_SIZE_DP * Math.pow(2.0, zoom);
        final int count = items.size();
        final double[] x = new double[count];
        final double[] y = new double[count];
        for (int i = 0; i < count; ++i) {
            final LatLng position = items.get(i).getPosition();
            x[i] = ((position.longitude + 180.0) / 360.0) * worldDp;
            final double sin = Math.max(-0.9999, Math.min(0.9999,
                    Math.sin(Math.toRadians(position.latitude))));
            y[i] = (0.5 - (Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI))) * worldDp;
        }

        final List<Cluster<T>> clusters = new ArrayList<>();
        final boolean[] placed = new boolean[count];
        for (int i = 0; i < count; ++i) {
            if (placed[i]) {
                continue;
            }
            final List<T> members = new ArrayList<>();
            for (int j = i; j < count; ++j) {
                if (!placed[j]
                        && (Math.abs(x[j] - x[i]) < CLUSTER_DISTANCE_DP)
                        && (Math.abs(y[j] - y[i]) < CLUSTER_DISTANCE_DP)) {
                    placed[j] = true;
                    members.add(items.get(j));
                }
            }
            clusters.add(new ItemCluster<>(items.get(i).getPosition(), members));
        }

        mClusteredZoom = zoom;
        mRenderer.onClustersChanged(clusters);
    }

    /**
     * Clusters depend on the zoom only, so they are rebuilt only when the zoom has changed.
     */
    @Override
    public void onCameraIdle() {
        if (mMap.getCameraPosition().zoom != mClusteredZoom) {
            cluster();
        }
    }

    /**
     * Not handled here, so the map opens the marker's info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        final T item = mRenderer.getClusterItem(marker);
        if ((item != null) && (mOnClusterItemInfoWindowClickListener != null)) {
            mOnClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    private static final class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng mPosition;
        private final List<T> mItems;

        ItemCluster(LatLng position, List<T> items) {
            mPosition = position;
            mItems = Collections.unmodifiableList(items);
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
