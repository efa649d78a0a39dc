/*
 * Shows stored detection records as a list, newest first, keeping only rows marked successful with
 * a non-negative dose rate. A CursorLoader queries the records content provider and hands each
 * cursor to the inner adapter, which builds one row per record through RecordLabel in the
 * radiation unit cached in mRadiationUnit. The unit is read from Settings when the activity is
 * created and read again on each resume; a change restarts the loader so every row is rebound in
 * the new unit. Tapping a row notifies the optional listener and then opens RecordActivity for
 * that record's id.
 */
package com.alteno.gammapix.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.RecordLabel;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.activity.NewActivityListener;
import com.alteno.gammapix.activity.RecordActivity;

import java.util.Date;
import java.util.Locale;

/**
 * Lists the successful detection records
 */
public class RecordsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * SQL WHERE clause passed to the provider, so rows that failed or hold a negative result never
     * reach the list.
     */
    private static final String DEFAULT_SELECTION = "successful=1 AND result_msv_hr>=0";

    /**
     * Sorts on the time column descending so the most recent reading sits at the top.
     */
    private static final String SORT_ORDER = "time DESC";
    /**
     * The same loader id is used by initLoader and restartLoader, so a restart replaces the
     * existing loader instead of adding a second one.
     */
    private static final int LOADER_TOKEN = 1;

    private ReadingsAdapter mReadingsAdapter;
    /**
     * Unit that bindView formats results in; onResume compares it with the current setting to
     * detect a change.
     */
    private RadiationUnit mRadiationUnit;

    /**
     * Optional; when null, a click opens the record without any notification.
     */
    private NewActivityListener mNewActivityListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment builds its default list view, and the background is applied only when it
        // returned one.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        if (result != null) {
            result.setBackgroundResource(R.drawable.background_records);
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The listener is told before the new activity is started.
        onNewActivity();

        Intent i = new Intent(requireActivity().getApplicationContext(), RecordActivity.class);
        Bundle bundle = new Bundle();
        // The id is the row's _id value that CursorAdapter supplies, passed as the record key; the
        // viewed-later flag is always true because every record reached from this list is a past
        // one.
        bundle.putLong(RecordActivity.KEY_RECORD_ID, id);
        bundle.putBoolean(RecordActivity.KEY_RECORD_VIEWED_LATER, true);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void onNewActivity() {
        if (mNewActivityListener != null) {
            mNewActivityListener.onNewActivity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRadiationUnit = Settings.getRadiationUnits(requireContext());
        // The unit is cached before the loader starts, so the first bind already uses the current
        // setting.
        getLoaderManager().initLoader(LOADER_TOKEN, null, this);

        // The CursorAdapter will update this as records are created and deleted.
        mReadingsAdapter = new ReadingsAdapter(requireActivity(), null, 0);
        // The adapter starts with no cursor and flags 0, so it registers no observers of its own;
        // new data arrives only when onLoadFinished swaps in a cursor.
        setListAdapter(mReadingsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        RadiationUnit radiationUnit = Settings.getRadiationUnits(requireContext());
        // RadiationUnit values are compared by identity; an unchanged unit avoids a needless
        // reload.
        if (radiationUnit != mRadiationUnit) {
            mRadiationUnit = radiationUnit;
            // The restart delivers a fresh cursor, and swapping it in rebinds the visible rows
            // with the new unit.
            getLoaderManager().restartLoader(LOADER_TOKEN, null, this);
        }
    }

    public void setNewActivityListener(final NewActivityListener newActivityListener) {
        mNewActivityListener = newActivityListener;
    }

    @Nullable
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column, leaving RecordLabel free to read whichever it
        // needs from the cursor.
        return new CursorLoader(requireActivity(), RecordsProviderContract.CONTENT_URI,
                null, DEFAULT_SELECTION, null, SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it; the loader owns its cursors and
        // closes them.
        mReadingsAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so no row is bound
        // from a closed cursor.
        mReadingsAdapter.swapCursor(null);
    }

    public class ReadingsAdapter extends CursorAdapter {

        /**
         * Recommended constructor.
         *
         * @param context The context
         * @param c       The cursor from which to get the data.
         * @param flags   Flags used to determine the behavior of the adapter
         */
        public ReadingsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return LayoutInflater.from(context).inflate(R.layout.records_list_item, parent, false);
        }

        @Override
        public void bindView(@NonNull View view, Context context, Cursor cursor) {
            // CursorAdapter has already moved the cursor to this row, so RecordLabel reads the
            // record being bound.
            RecordLabel recordLabel = new RecordLabel(requireActivity(), cursor);

            // Populate the time field
            TextView tv = view.findViewById(R.id.recordTimestampTextView);
            // The reading time is in milliseconds since the epoch and is shown as the locale's
            // medium date followed by its time format.
            Date date = new Date(recordLabel.getTimeOfReading_mSec());
            tv.setText(DateFormat.getMediumDateFormat(requireActivity()).format(date) + " " +
                    DateFormat.getTimeFormat(requireActivity()).format(date));

            // Populate the camera field
            tv = view.findViewById(R.id.cameraTextView);
            StringBuilder sb = new StringBuilder();
            // A non-negative index is a real camera shown one-based, so index 0 on a rear camera
            // reads "Camera 1" plus the rear-facing label; any negative index is labelled as a
            // simulation.
            if (recordLabel.getCameraIndex() > -1) {
                sb.append(getString(R.string.camera));
                sb.append(" ");
                sb.append(String.format(Locale.getDefault(), "%d", recordLabel.getCameraIndex() + 1));
                sb.append(" ");
                if (recordLabel.isFrontFacing())
                    sb.append(getString(R.string.camera_front_facing));
                else
                    sb.append(getString(R.string.camera_rear_facing));
            } else {
                sb.append("Simulation");
            }
            tv.setText(sb.toString());

            // Populate the reading result field
            tv = view.findViewById(R.id.recordResultTextView);
            // The row layout may lack the result view, in which case the dose text is skipped.
            if (tv != null) {
                tv.setText(recordLabel.getFormattedResult(context, mRadiationUnit));
            }

            ImageView iv = view.findViewById(R.id.recordResultImageView);
            iv.setImageResource(recordLabel.getImageId());
        }
    }
}
