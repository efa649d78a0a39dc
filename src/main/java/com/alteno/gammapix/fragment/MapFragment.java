package com.alteno.gammapix.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GeoCoord;
import com.alteno.gammapix.R;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.RecordClusterRenderer;
import com.alteno.gammapix.RecordLabel;
import com.alteno.gammapix.RecordMapItem;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.activity.RecordActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Fragment for displaying a GoogleMap.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback,
        LoaderManager.LoaderCallbacks<Cursor>,
        ClusterManager.OnClusterItemInfoWindowClickListener<RecordMapItem> {
    /**
     * Null until onMapReady; every use checks it first, and onLoadFinished ignores cursors that
     * arrive before then.
     */
    private GoogleMap mMap;

    /**
     * Clusters the markers shown on the map. {@link DynamicallyAddMarkerTask} fills it
     * with the markers inside the visible region.
     */
    private ClusterManager<RecordMapItem> mClusterManager;

    /**
     * This is {@code null} until {@link #onMapReady(GoogleMap)} has been called.
     */
    private RecordClusterRenderer mRecordClusterRenderer;

    /**
     * Every marker built from the last cursor. The background task copies only those inside the
     * visible bounds into the cluster manager. Each load replaces the list rather than clearing
     * it.
     */
    private List<RecordMapItem> mListOfMarkers;
    /**
     * The units and limit the current loader was built with. onResume compares the settings
     * against these to decide whether to restart the loader.
     */
    private RadiationUnit mRadiationUnit;
    private String mLimit;
    private SupportMapFragment mSupportMapFragment;

    /**
     * The same id is used to init and restart the loader, and by mObserver to look the loader up,
     * so all three must match.
     */
    private static final int LOADER_TOKEN = 4;

    /**
     * SQL WHERE clause for the CursorLoader: only successful records with a non-negative result.
     */
    private static final String DEFAULT_SELECTION = "successful=1 AND result_msv_hr>=0";

    /**
     * Newest first, so a "limit" keeps the newest N records, and the first record with a location
     * is the newest one.
     */
    private static final String SORT_ORDER = "time DESC";

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map fragment is nested in this fragment's layout, so it is found through the child
        // fragment manager.
        mSupportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.supportMapFragment);

        if (mSupportMapFragment != null) {
            /*
             * Map is not immediately ready. See onMapReady(GoogleMap) for the code
             * that executes when the map becomes available.
             */
            mSupportMapFragment.getMapAsync(this);
        }

        // Both settings must be read before initLoader, because onCreateLoader builds its URI from
        // mLimit.
        mRadiationUnit = Settings.getRadiationUnits(requireContext());
        mLimit = Settings.getMapLimit(requireContext());
        getLoaderManager().initLoader(LOADER_TOKEN, null, this);
    } // onActivityCreated

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // notifyForDescendants is true, so a change to any URI under CONTENT_URI triggers a
        // reload. Paired with the unregister in onPause.
        requireActivity().getContentResolver().registerContentObserver(
                RecordsProviderContract.CONTENT_URI, true, mObserver);

        /*
         * If the radiation units or the map limit have changed, the loader needs to be
         * restarted so that the markers are rebuilt. Otherwise there's no sense in
         * re-loading the map markers.
         */
        boolean restartLoader = false;
        final RadiationUnit radiationUnit = Settings.getRadiationUnits(requireContext());

        if (radiationUnit != mRadiationUnit) {
            restartLoader = true;
            mRadiationUnit = radiationUnit;
        }

        final String limit = Settings.getMapLimit(requireContext());

        if ((mLimit != null) && (!mLimit.equals(limit))) {
            restartLoader = true;
            mLimit = limit;
        }

        if (restartLoader) {
            // Restarting discards the old loader so onCreateLoader runs again with the new mLimit.
            // onLoadFinished then rebuilds every marker with the new units.
            getLoaderManager().restartLoader(LOADER_TOKEN, null, this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mObserver != null) {
            requireActivity().getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    /**
     * A cancelled task gets onCancelled instead of onPostExecute, which needs the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAddMarkerTask != null) {
            mAddMarkerTask.cancel(true);
            mAddMarkerTask = null;
        }
    }

    /*
     * LoaderCallbacks for Cursor
     */

    /**
     * Returns a loader for the successful records, newest first, limited to the
     * map limit from the user's Settings ("0" means no limit).
     */
    @Nullable
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = RecordsProviderContract.CONTENT_URI;

        // "0" means no limit. Any other value goes in as a query parameter; for example "100" adds
        // limit=100.
        if ((mLimit != null) && (!mLimit.equals("0"))) {
            uri = RecordsProviderContract.CONTENT_URI.buildUpon()
                    .appendQueryParameter(
                            "limit",
                            mLimit).build();
        }

        return
                new CursorLoader(
                        requireContext(),
                        uri,
                        null,
                        DEFAULT_SELECTION,
                        null,
                        SORT_ORDER);
    } // onCreateLoader

    /**
     * Rebuilds the markers from the contents of the cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Utilities.Log("onLoadFinished");

        /*
         * Only update when the map is available; before the map has been
         * built, mMap is null.
         */
        if (null != mMap) {
            // Order matters: rebuild the full list first, then start the task that filters it to
            // the visible region.
            updateMarkersFromDatabase(data);
            updateMarkersToShow();
        }
    } // onLoadFinished

    void updateMarkersFromDatabase(@Nullable final Cursor data) {
        // When the fragment isn't visible, the previous list is kept unchanged.
        if (isVisible()) {
            final Context context = requireContext();

            mListOfMarkers = new ArrayList<>();

            // An empty or null cursor leaves an empty list, so the next task clears all clustered
            // items.
            if ((data != null) && (data.getCount() > 0)) {
                data.moveToFirst();

                Utilities.Log("making new list of markers: " + data.getCount());

                while (!data.isAfterLast()) {
                    RecordLabel recordLabel = null;

                    // A row that can't be turned into a label is reported and skipped, so one bad
                    // row doesn't drop the rest.
                    try {
                        recordLabel = new RecordLabel(context, data);
                    } catch (Exception e) {
                        // Error creating RecordLabel. Report but don't crash.
                        AutomaticErrorReporting.reportError(e);
                    }

                    if (recordLabel != null) {
                        final LatLng location = addMarker(recordLabel, mRadiationUnit);

                        // The camera moves only once per fragment instance, to the first record
                        // with a location, at zoom level 16.
                        if ((location != null)
                                && (mFirstLoad)) {
                            mFirstLoad = false;
                            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 16);
                            mMap.moveCamera(update);
                        }
                    }   // On failure, just go to next record.

                    data.moveToNext();

                } // Iterating over database records.
            } // If data != null and count > 0
        } // If fragment is visible
    } // updateMarkersFromDatabase

    private void updateMarkersToShow() {
        if (null != mMap) {
            // Cancel a task that is still running before starting a new one
            if (mAddMarkerTask != null) {
                // cancel(true) interrupts the old task; doInBackground checks isCancelled after
                // each marker. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                // it never clusters.
                mAddMarkerTask.cancel(true);
                mAddMarkerTask = null;
            }

            mAddMarkerTask = new DynamicallyAddMarkerTask();
            // The bounds are read here on the UI thread, because GoogleMap must only be used from
            // the main thread.
            mAddMarkerTask.execute(mMap.getProjection().getVisibleRegion().latLngBounds);
        }
    }

    /**
     * Adds a marker to the list of markers, unless the record has no location.
     *
     * @return the marker's position, or {@code null} if no marker was added
     */
    @Nullable
    private LatLng addMarker(
            @Nullable final RecordLabel recordLabel,
            final RadiationUnit units) {
        if (recordLabel != null) {
            final GeoCoord geoCoord = recordLabel.getLocation();
            final LatLng location =
                    new LatLng(
                            geoCoord.latitude,
                            geoCoord.longitude);

            // (0, 0) is treated as "no location", so a record exactly there gets no marker. The
            // location is still returned when the list is null.
            if ((location.latitude != 0)
                    || (location.longitude != 0)) {
                if (mListOfMarkers != null) {
                    mListOfMarkers.add(
                            new RecordMapItem(
                                    requireContext(),
                                    recordLabel,
                                    units));
                }

                return location;
            }
        }

        return null;
    } // addMarker

    /**
     * Asynchronous task that puts the markers inside the given map bounds into the
     * ClusterManager on a background thread, and clusters them afterwards.
     */
    private class DynamicallyAddMarkerTask
            extends AsyncTask<LatLngBounds, Void, Void> {

        /**
         * Taken on the UI thread when the task is made, because the next load refills the list
         * there while this task may still be running.
         */
        @Nullable
        private final List<RecordMapItem> mMarkers =
                mListOfMarkers == null ? null : new ArrayList<>(mListOfMarkers);

        /**
         * The guards are checked once before the loop; only cancellation is checked again per
         * marker.
         */
        @Override
        @Nullable
        protected Void doInBackground(LatLngBounds... latLngBounds) {
            Utilities.Log("DynamicallyAddMarkerTask::doInBackground");

            /* Only update if...
             * - The task isn't cancelled.
             * - The ClusterManager is initialized.
             * - There are markers to display
             * - The fragment is visible
             */
            if (!isCancelled()
                    && (null != mClusterManager)
                    && (mMarkers != null)
                    && isVisible()) {
                // Clear first so markers that left the visible region drop out.
                mClusterManager.clearItems();

                Utilities.Log("Number of markers:  " + mMarkers.size());

                // Add markers that are visible
                for (final RecordMapItem recordMapItem : mMarkers) {
                    // Only markers inside the visible region are added
                    if (latLngBounds[0].contains(recordMapItem.getPosition())) {
                        mClusterManager.addItem(recordMapItem);
                    }

                    if (isCancelled()) {
                        break;
                    }
                } // looping over list of markers
            } // Checking to see if allowed to run.

            return null;
        } // doInBackground

        /**
         * Clusters the added markers on the UI thread.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (mClusterManager != null) {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mClusterManager.cluster();
                    }
                });
            }
        }

    } // DynamicallyAddMarkerTask

    /**
     * Manipulates the map when it's available.
     * The API invokes this callback when the map is ready to be used.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if (null != googleMap) {
            // Must be assigned first: setMyLocationEnabled and setUpClusterer return early while
            // mMap is null.
            mMap = googleMap;

            setMyLocationEnabled();

            mMap.setBuildingsEnabled(true);

            mMap.setIndoorEnabled(true);

            // setUpClusterer makes the cluster manager the camera-idle listener. The listener set
            // below replaces it, which is why it forwards onCameraIdle to the cluster manager
            // itself.
            setUpClusterer();

            // A load that finished before the map was ready was not shown, so load again.
            final Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_TOKEN);
            if (null != loader) {
                loader.forceLoad();
            }

            /*
             * When the user changes the camera, the map markers update and the
             * cluster manager is informed.
             */
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // Re-filter the markers for the region now in view.
                    updateMarkersToShow();

                    if (null != mRecordClusterRenderer) {
                        mRecordClusterRenderer.setZoom(mMap.getCameraPosition().zoom);
                    }

                    if (null != mClusterManager) {
                        mClusterManager.onCameraIdle();
                    }
                }
            });
        } // If able to access map.
    } // onMapReady

    /**
     * If fine location permission has been granted, enable the map's my-location feature.
     */
    public void setMyLocationEnabled() {
        Utilities.LogDetailed("MapFragment", "setMyLocationEnabled", "entered");

        // GoogleMap.setMyLocationEnabled throws SecurityException without location permission, so
        // it is called only once fine location is granted.
        if ((null == mMap) || (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    private void setUpClusterer() {
        if (null != mMap) {
            // Initialize the manager with the context and the map.
            mClusterManager = new ClusterManager<>(requireActivity(), mMap);

            mRecordClusterRenderer = new RecordClusterRenderer(
                    requireActivity(),
                    mMap,
                    mClusterManager,
                    mMap.getMaxZoomLevel());

            // The renderer must be set before items are added and clustered.
            mClusterManager.setRenderer(mRecordClusterRenderer);

            mClusterManager.setOnClusterItemInfoWindowClickListener(this);

            // Point the map's listeners at the listeners implemented by the cluster manager
            mMap.setOnCameraIdleListener(mClusterManager);
            // Marker and info-window clicks go to the cluster manager, which passes item
            // info-window clicks to onClusterItemInfoWindowClick.
            mMap.setOnMarkerClickListener(mClusterManager);
            mMap.setOnInfoWindowClickListener(mClusterManager);

            // If no load has finished yet, mListOfMarkers is null and this task does nothing.
            updateMarkersToShow();
        }
    }

    /**
     * Opens the record in a RecordActivity when the user taps the info window of an item.
     */
    @Override
    public void onClusterItemInfoWindowClick(RecordMapItem recordMapItem) {
        final Intent recordActivityIntent =
                new Intent(requireContext(), RecordActivity.class);

        final Bundle extras = new Bundle();
        extras.putLong(RecordActivity.KEY_RECORD_ID, recordMapItem.getId());
        extras.putBoolean(RecordActivity.KEY_RECORD_VIEWED_LATER, false);

        recordActivityIntent.putExtras(extras);
        startActivity(recordActivityIntent);
    } // onClusterItemInfoWindowClick

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Fills the list with 10000 markers, each up to 0.5 degrees either side of a fixed point, with
     * a random pin icon. Requires mListOfMarkers to be non-null.
     */
    private void generateSimulatedMarkers() {
        final Random random = new Random();

        final String TITLE = "Some title";
        final String SNIPPET = "Some snippet";

        for (int i = 0; i < 10000; ++i) {
            // nextDouble() - 0.5 lies in [-0.5, 0.5).
            double lat = 41.613889 + (random.nextDouble() - 0.5);
            double lng = -72.772500 + (random.nextDouble() - 0.5);

            // Gives 1 to 4.
            int randomNumber = random.nextInt(4) + 1;
            final int icon;

            switch (randomNumber) {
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
            }

            final RecordMapItem recordMapItem =
                    new RecordMapItem(
                            new LatLng(lat, lng),
                            TITLE,
                            SNIPPET,
                            icon,
                            i);

            mListOfMarkers.add(recordMapItem);
        }
    }

    /**
     * Reloads the markers when the database changes while this fragment is added.
     */
    @Nullable
    private final ContentObserver mObserver =
            new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // requireActivity() throws once the fragment is detached, so changes arriving
                    // then are ignored.
                    if (!isAdded()) {
                        return;
                    }

                    // The loader must be forced in order to reload and display the added record.
                    @Nullable
                    Loader loader = getLoaderManager().getLoader(LOADER_TOKEN);

                    if (null != loader) {
                        // forceLoad reloads even though a cursor was already delivered;
                        // onLoadFinished then rebuilds the markers.
                        loader.forceLoad();
                    }
                }
            };

    /*
     * Variable used for determining if this is the first time the map has been laid out or not
     */
    private boolean mFirstLoad = true;

    /**
     * Used to dynamically change the markers, based on the view being looked at
     */
    @Nullable
    private DynamicallyAddMarkerTask mAddMarkerTask = null;
} // MapFragment
