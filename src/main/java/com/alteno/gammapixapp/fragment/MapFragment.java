/*
 * Shows records from the records content provider as clustered markers on a Google map, and opens
 * a record's screen when its info window is tapped. An AsyncQueryHandler fetches the rows, and a
 * worker thread turns the cursor into RecordMapItems. Back on the UI thread, an AsyncTask hands
 * only the items inside the visible region to the ClusterManager. A content observer, registered
 * while resumed, re-runs the query when the provider changes. asyncQueryHandler also acts as the
 * in-flight flag, so a new query starts only after the previous one's results are applied.
 */
package com.alteno.gammapixapp.fragment;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GeoCoord;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.RecordClusterRenderer;
import com.alteno.gammapixapp.RecordLabel;
import com.alteno.gammapixapp.RecordMapItem;
import com.alteno.gammapixapp.activity.RecordActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MapFragment extends Fragment implements OnMapReadyCallback,
        ClusterManager.OnClusterItemInfoWindowClickListener<RecordMapItem>
{
    /**
     * The token is only passed to startQuery; onQueryComplete ignores it.
     */
    private static final int LOADER_TOKEN = 4;

    /**
     * Only rows with successful=1 and a non-negative dose rate are shown, newest first.
     */
    private static final String DEFAULT_SELECTION = "successful=1 AND result_msv_hr>=0";
    private static final String SORT_ORDER="time DESC";

    /**
     * The Handler binds to the looper of the thread that builds the fragment, so onChange arrives
     * there. The isAdded check keeps requireActivity from throwing once the fragment is detached.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if(!isAdded())
                return;
            Utilities.Log("in MapFragment.onChange");
            makeBackgroundQuery();
        }
    };

    /**
     * This list is replaced on each load; DynamicallyAddMarkerTask iterates it while holding its
     * lock.
     */
    private List<RecordMapItem> mListOfMarkers;
    private GoogleMap mMap;
    private ClusterManager<RecordMapItem> mClusterManager;
    private RecordClusterRenderer mRecordClusterRenderer;
    private RadiationUnit mRadiationUnit;
    /**
     * The map limit is kept as text: null or "0" adds no limit parameter to the query URI.
     */
    private String mLimit;
    /**
     * Cleared by the first located record seen after the map exists, so only that first load moves
     * the camera.
     */
    private boolean mFirstLoad = true;
    private DynamicallyAddMarkerTask mAddMarkerTask = null;
    /**
     * Non-null while a query is pending or its results are still being applied. It is set back to
     * null on the UI thread after updateMarkersToShow.
     */
    MapFragmentAsyncQueryHandler asyncQueryHandler = null;

    public MapFragment()
    {
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With the MAP flag off, no map is requested, but the query still runs and builds the
        // marker list.
        if(AppConfig.get().MAP)
        {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.supportMapFragment);
            if (supportMapFragment != null)
            {
                supportMapFragment.getMapAsync(this);
            }
        }
        mRadiationUnit = Settings.getRadiationUnits(requireContext());
        mLimit = Settings.getMapLimit(requireContext());
        makeBackgroundQuery();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Passing true also reports changes to URIs below CONTENT_URI. The observer is removed
        // again in onPause.
        requireActivity().getContentResolver().registerContentObserver(RecordsProviderContract.CONTENT_URI,
                true, mObserver);
        // Units and limit are re-read because they may have changed while paused; the query below
        // rebuilds every marker with the current values.
        RadiationUnit new_units = Settings.getRadiationUnits(requireContext());
        if(new_units != mRadiationUnit) {
            mRadiationUnit = new_units;
        }
        String new_limit = Settings.getMapLimit(requireContext());
        if(mLimit == null || !mLimit.equals(new_limit)) {
           mLimit = new_limit;
        }
        // This runs on every resume as well as from onActivityCreated; if the earlier query is
        // still pending, this call only logs and returns.
        makeBackgroundQuery();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mObserver!=null)
            requireActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * A static class that keeps an explicit fragment reference and forwards each finished cursor
     * to it.
     */
    private static class MapFragmentAsyncQueryHandler extends AsyncQueryHandler {
        private final MapFragment mapFragment;

        public MapFragmentAsyncQueryHandler(MapFragment fragment, ContentResolver cr) {
            super(cr);
            mapFragment = fragment;
        }


        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            mapFragment.onQueryComplete(cursor);
        }
    }

    /**
     * Building markers reads every row, so it runs on a plain thread, which also closes the
     * cursor. Moving the camera and showing markers happen back on the UI thread. Clearing
     * asyncQueryHandler comes last there, so the next makeBackgroundQuery can start.
     */
    private void onQueryComplete(Cursor data) {

        new Thread()
        {
            @Override
            public void run()
            {
                CameraUpdate cu = updateMarkersFromDatabase(data);
                if (data != null)
                    data.close();

                if (getActivity() != null)
                {
                    requireActivity().runOnUiThread(() ->
                    {
                        if(cu != null && mMap != null)
                            mMap.moveCamera(cu);
                        updateMarkersToShow();
                        asyncQueryHandler = null;
                    });
                }
            }
        }.start();

    }

    /**
     * For example, an mLimit of "500" gives CONTENT_URI?limit=500, while "0" or null queries
     * without a limit.
     */
    void makeBackgroundQuery()
    {
        if(asyncQueryHandler!=null)
        {
            Utilities.Log("already running query");
        }
        else {
            Utilities.Log("starting new query");
            asyncQueryHandler =
                    new MapFragmentAsyncQueryHandler(this, requireActivity().getContentResolver());
            Uri        uri = RecordsProviderContract.CONTENT_URI;
            if(mLimit != null && !mLimit.equals("0")) {
                uri = uri.buildUpon().appendQueryParameter(
                        "limit", mLimit).build();
            }
            asyncQueryHandler.startQuery(LOADER_TOKEN,
                                     null,
                                     uri,
                                     null,
                                     DEFAULT_SELECTION,
                                     null,
                                     SORT_ORDER);
        }
    }

    /**
     * Returns null when the fragment is not visible, leaving the previous marker list in place.
     * Otherwise it replaces the list, so an empty or null cursor leaves an empty list. The result
     * is the camera move for the first located record, or null.
     */
    CameraUpdate updateMarkersFromDatabase(Cursor data)
    {
        CameraUpdate cu = null;
        if(!isVisible())
            return null;

        Context context = requireContext();
        mListOfMarkers = Collections.synchronizedList(new ArrayList<>());
        if (data != null && data.getCount() > 0)
        {
            data.moveToFirst();
            Utilities.Log("making new list of markers: "+data.getCount());
            while (!data.isAfterLast())
            {
                // Don't crash the app on bad input data
                RecordLabel record = null;
                // A row that fails to parse is reported and skipped, and the loop goes on with the
                // next row.
                try {
                    record = new RecordLabel(context, data);
                } catch (Exception e) {
                    AutomaticErrorReporting.reportError(e);
                }
                if(record != null) {
                    LatLng latLng = addMarker(record, mRadiationUnit);
                    // mFirstLoad is cleared once, so later reloads leave the user's camera
                    // position alone. CameraUpdateFactory works only once the map is ready.
                    if(latLng != null && mFirstLoad && mMap != null) {
                        mFirstLoad = false;
                        cu = CameraUpdateFactory.newLatLngZoom(latLng,16);
                    }
                }
                data.moveToNext();
            }
        }
        return(cu);
    }

    /**
     * Any running filter task is cancelled so that only the latest viewport is applied. The
     * visible bounds are captured here and passed in as the task's parameter.
     */
    private void updateMarkersToShow()
    {
        if(mMap!=null) {

            if (mAddMarkerTask != null) {
                mAddMarkerTask.cancel(true);
                mAddMarkerTask = null;
            }
            mAddMarkerTask = new DynamicallyAddMarkerTask();
            mAddMarkerTask.execute(mMap.getProjection().getVisibleRegion().latLngBounds);
        }
    }

    /**
     * Returns null for a record at exactly (0,0); such a record counts as having no location and
     * gets no marker. For example, (0, 12.5) still gets one.
     */
    private LatLng addMarker(RecordLabel label, RadiationUnit desiredUnits) {

        LatLng latLng = null;

        if (label != null) {
            GeoCoord geoCoord = label.getLocation();
            latLng = new LatLng(geoCoord.latitude, geoCoord.longitude);

            if (latLng.latitude != 0 || latLng.longitude != 0) {

                // Items are only created while the fragment has a context; without one the
                // location is still returned, but no marker is added.
                if (mListOfMarkers != null && getContext() != null) {
                    mListOfMarkers.add(new RecordMapItem(requireContext(), label, desiredUnits));
                }
            } else {
                latLng = null;
            }
        }
        return(latLng);
    }

    private void generateSimulatedMarkers() {
        Random rng = new Random();

        // Generates 10000 points, each within ±0.5 degrees of a fixed centre. nextInt(4)+1 gives
        // levels 1 to 4, so pins map_pin_1 to map_pin_4 are picked.
        for(int i=0;i < 10000;++i) {
            double deltaLat = rng.nextDouble() - 0.5;
            double newLat = 41.613889 + deltaLat;
            double deltaLon = rng.nextDouble() - 0.5;
            double newLon = -72.7725 + deltaLon;
            int icon;
            int level = rng.nextInt(4) + 1;
            switch(level) {
                case 1:
                    icon = R.drawable.map_pin_1;
                    break;
                case 2:
                    icon = R.drawable.map_pin_2;
                    break;
                case 3:
                    icon = R.drawable.map_pin_3;
                    break;
                case 4:
                    icon = R.drawable.map_pin_4;
                    break;
                case 5:
                    icon = R.drawable.map_pin_5;
                    break;
                default:
                    icon = R.drawable.map_pin_0;
                    break;
            }
            mListOfMarkers.add(new RecordMapItem(new LatLng(newLat, newLon), "Some title", "Some snippet", icon, i));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        setMyLocationEnabled();
        mMap.setBuildingsEnabled(true);
        mMap.setIndoorEnabled(true);
        // setUpClusterer makes the ClusterManager the camera-idle listener, but the listener set
        // next replaces it. That is why the lambda forwards onCameraIdle itself.
        setUpClusterer();

        mMap.setOnCameraIdleListener( () ->
        {
            // Re-filtering on each idle camera keeps the cluster manager holding only the items
            // inside the current view.
            updateMarkersToShow();
            if(mRecordClusterRenderer != null) {
                mRecordClusterRenderer.setZoom(mMap.getCameraPosition().zoom);
            }

            if(mClusterManager != null)
                mClusterManager.onCameraIdle();

        });
    }

    /**
     * Turns on the my-location layer only if fine location is already granted; this method
     * requests no permission.
     */
    public void setMyLocationEnabled() {
        Utilities.LogDetailed("MapFragment", "setMyLocationEnabled", "entered");
        if(mMap != null) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    private void setUpClusterer() {

        if(mMap!=null) {
            mClusterManager = new ClusterManager<>(requireActivity(), mMap);
            // The renderer is given the map's maximum zoom level, and setZoom later keeps it
            // updated with the current zoom.
            mRecordClusterRenderer = new RecordClusterRenderer(requireActivity(), mMap, mClusterManager, mMap.getMaxZoomLevel());
            mClusterManager.setRenderer(mRecordClusterRenderer);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);
            mMap.setOnCameraIdleListener(mClusterManager);
            // Routing marker and info-window clicks through the manager is what leads a tap to
            // reach onClusterItemInfoWindowClick.
            mMap.setOnMarkerClickListener(mClusterManager);
            mMap.setOnInfoWindowClickListener(mClusterManager);

            // Shows any markers that loaded before the map was ready.
            updateMarkersToShow();
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(RecordMapItem recordMapItem)
    {
        Intent intent = new Intent(requireContext(), RecordActivity.class);
        Bundle extras = new Bundle();
        // The record id and a viewed-later flag of false go to RecordActivity under these extra
        // keys.
        extras.putLong("com.alteno.gammapix.recordId", recordMapItem.getId());
        extras.putBoolean("com.alteno.gammapix.recordViewedLater", false);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private class DynamicallyAddMarkerTask extends AsyncTask<LatLngBounds, Void, Void> {

        @Override
        protected Void doInBackground(LatLngBounds... params)
        {
            Utilities.Log("DynamicallyAddMarkerTask::doInBackground");
            List<RecordMapItem> markers = mListOfMarkers;
            // Nothing is cleared if the task was cancelled or the fragment is hidden, so the
            // clusters already shown stay as they are.
            if(!isCancelled() && mClusterManager != null && markers != null && isVisible()) {
                mClusterManager.clearItems();
                // Iterating a Collections.synchronizedList requires holding its lock by hand, or a
                // concurrent replace could interfere.
                synchronized (markers) {
                    Utilities.Log("Number of markers:  " + markers.size());
                    for (RecordMapItem markerItem : markers) {
                        // params[0] holds the visible bounds captured in updateMarkersToShow;
                        // points outside them are left out.
                        if (params[0].contains(markerItem.getPosition())) {
                            mClusterManager.addItem(markerItem);
                        }
                        // Checking cancellation after each item lets a newer task take over
                        // without waiting for this loop to finish.
                        if(isCancelled())
                            break;
                    }
                }
            }
            return(null);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if (mClusterManager != null && getActivity() != null) {
                // cluster() redraws the map from the items just added.
                requireActivity().runOnUiThread(() -> mClusterManager.cluster());
            }
        }
    }

}
