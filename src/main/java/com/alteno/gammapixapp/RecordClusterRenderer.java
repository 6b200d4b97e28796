package com.alteno.gammapixapp;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each record with its level pin, and stops clustering once the map is at its maximum zoom
 * so that records there can be told apart.
 */
public class RecordClusterRenderer extends DefaultClusterRenderer<RecordMapItem> {

    private final float mMaxZoom;
    private float mZoom = 0;

    public RecordClusterRenderer(Context context, GoogleMap map, ClusterManager<RecordMapItem> clusterManager, float maxZoom) {
        super(context, map, clusterManager);
        mMaxZoom = maxZoom;
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
    }

    @Override
    protected void onBeforeClusterItemRendered(RecordMapItem item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIconId()));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<RecordMapItem> cluster) {
        return mZoom < mMaxZoom && super.shouldRenderAsCluster(cluster);
    }
}
