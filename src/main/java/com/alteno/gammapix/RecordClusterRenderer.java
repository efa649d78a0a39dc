package com.alteno.gammapix;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Shows each record with its level's pin and an info window (result and time). Below the map's
 * maximum zoom, nearby records are grouped as the default renderer does; at the maximum zoom a
 * cluster could not be split by zooming in any further, so every record gets its own pin there and
 * every info window stays reachable.
 */
public class RecordClusterRenderer extends DefaultClusterRenderer<RecordMapItem> {
    private final float mMaxZoom;
    private float mZoom;

    public RecordClusterRenderer(
            Context context,
            GoogleMap map,
            ClusterManager<RecordMapItem> clusterManager,
            float maxZoom) {
        super(context, map, clusterManager);
        mMaxZoom = maxZoom;
        mZoom = map.getCameraPosition().zoom;
    }

    /**
     * The camera's zoom, set on every camera idle before the cluster manager re-clusters.
     */
    public void setZoom(float zoom) {
        mZoom = zoom;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<RecordMapItem> cluster) {
        return (mZoom < mMaxZoom) && super.shouldRenderAsCluster(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(RecordMapItem item, MarkerOptions markerOptions) {
        markerOptions
                .icon(BitmapDescriptorFactory.fromResource(item.getIconId()))
                .title(item.getTitle())
                .snippet(item.getSnippet());
    }
}
