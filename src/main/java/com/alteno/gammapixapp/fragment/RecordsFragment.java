package com.alteno.gammapixapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.alteno.AppConfig;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.RecordLabel;
import com.alteno.gammapixapp.activity.NewActivityListener;
import com.alteno.gammapixapp.activity.RecordActivity;

import java.util.Date;
import java.util.Locale;

/**
 * List of the stored readings. Selecting an item opens the record.
 */
public class RecordsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // Used for the CursorLoader
    private static final int LOADER_TOKEN = 1;

    // WHERE clause. This picks a subset of all the Records rows.
    private static final String DEFAULT_SELECTION = "successful=1 AND result_msv_hr>=0";

    // The order in which the Records rows are sorted, in this case
    // descending order by date.
    private static final String SORT_ORDER = "time DESC";

    /**
     * Keeps only rows with metadata. When both record kinds are hidden, this and the clause below
     * together match no row.
     */
    private static final String REMOVE_CONTINUOUS_SELECTION = " AND metadata IS NOT NULL";
    private static final String REMOVE_CARGO_SELECTIONS = " AND metadata IS NULL";

    // An adapter that binds the result Cursor to the ListView
    private ReadingsAdapter mReadingsAdapter;
    private NewActivityListener mNewActivityListener;
    private RadiationUnit mRadiationUnit;
    /**
     * Both flags start true, so if either setting is false, the first onResume restarts the loader
     * once.
     */
    private boolean mShowCargoReadings = true;
    private boolean mShowContinuousReadings = true;

    @Override
    public View onCreateView (final LayoutInflater inflater,
                              final ViewGroup container,
                              final Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            view.setBackgroundResource(R.drawable.background_records);
        }


        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The listener is told before the record activity starts.
        onNewActivity();

        Intent viewPic = new Intent(requireActivity().getApplicationContext(), RecordActivity.class);

        Bundle b = new Bundle();
        // This key is the same one RealTimeFragment reads to load a record's metadata.
        b.putLong("com.alteno.gammapix.recordId", id);
        b.putBoolean("com.alteno.gammapix.recordViewedLater", true);
        viewPic.putExtras(b);

        startActivity(viewPic);
    }

    private void onNewActivity() {
        if (mNewActivityListener != null) {
            mNewActivityListener.onNewActivity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read before the first load so bindView and onResume share the same baseline unit.
        mRadiationUnit = Settings.getRadiationUnits(requireContext());

        //start a Loader using Loader Manager to query database for the readings
        getLoaderManager().initLoader(LOADER_TOKEN, null, this);

        // The adapter starts without a cursor; onLoadFinished supplies it.
        mReadingsAdapter = new ReadingsAdapter(requireActivity(),null,0);
        setListAdapter(mReadingsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if any of the loading parameter changed. If they did
        // reload the data.
        RadiationUnit radiationUnit = Settings.getRadiationUnits(requireContext());
        boolean showCargoInspectionRecords = Settings.getShowCargoInspectionRecords(getContext());
        boolean showContinuousInspectionRecords = Settings.getShowContinuousInspectionRecords(getContext());

        // The data is reloaded only when a value that affects the query or its formatting changed.
        // The fields are updated before restartLoader so bindView formats with the new unit.
        if (radiationUnit != mRadiationUnit
                    || mShowCargoReadings != showCargoInspectionRecords
                    || mShowContinuousReadings != showContinuousInspectionRecords) {

            if (mReadingsAdapter != null) {
                mReadingsAdapter.notifyDataSetChanged();
            }

            mShowCargoReadings = showCargoInspectionRecords;
            mShowContinuousReadings = showContinuousInspectionRecords;
            mRadiationUnit = radiationUnit;
            getLoaderManager().restartLoader(LOADER_TOKEN, null, this);
        }
    }

    public void setNewActivityListener(NewActivityListener newActivityListener) {
        mNewActivityListener = newActivityListener;
    }

    /** Callback that's invoked when the system has initialized the Loader and
     * is ready to start the query. This usually happens when initLoader() is
     * called. The loaderID argument contains the ID value passed to the
     * initLoader() call.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        String selection = DEFAULT_SELECTION;
        Context parentContext = requireContext();

            /*
             * In cargo or radon mode, remove the readings the settings
             * hide from the list displayed
             */
       if (AppConfig.get().CARGO_MODE  || AppConfig.get().RADON_MODE) {
           if (!Settings.getShowCargoInspectionRecords(parentContext)) {
               selection += REMOVE_CARGO_SELECTIONS;
           }

           if (!Settings.getShowContinuousInspectionRecords(parentContext)) {
               selection += REMOVE_CONTINUOUS_SELECTION;
           }
       }

            // Don't pass in the selection variable if we want to show failure
            // records.
            if (AppConfig.get().SHOW_FAILURES)
                selection = null;

            /*
             * Starts a new Loader object which searches for matching record
             * rows in the Records provider. Returns the Cursor for this
             * query.
             */
        return new CursorLoader(requireActivity(), RecordsProviderContract.CONTENT_URI,
                                null, selection, null, SORT_ORDER);
    }

    /*
     * Moves the query results into the adapter, causing the
     * ListView fronting this adapter to reflect the updated data
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, does not close the previous cursor; the loader owns and
        // closes it.
        mReadingsAdapter.swapCursor(cursor);
        if (cursor == null || cursor.isClosed()) {
            Utilities.Log("Cursor is null or closed");
        } else {
            Utilities.Log("There are " + cursor.getCount() + " records in the database.");
        }
    }

    /*
     * Invoked when the CursorLoader is being reset.
     * Releases all previously saved Cursor data references.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's reference so the loader can close the cursor it owns.
        mReadingsAdapter.swapCursor(null);
    }

    /**
     * This class is a simple adapter used to populate the ListView. It
     * translates the Cursor returned from the database provider into
     * selectable views for the ListView.
     */
    public class ReadingsAdapter extends CursorAdapter {

        /**
         * Constructor taking the context, Records cursor, and
         * adapter flags.
         *
         * @param context Context
         * @param c The Records cursor
         * @param flags Flags passed to CursorAdapter
         */
        public ReadingsAdapter (Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        /*
         * This method inflates a new list item view in the ListView.
         */
        @Override
        public View newView (Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).
                                  inflate(R.layout.records_list_item, parent, false);
        }

        /*
         * Display the record timestamp, the camera, the result and
         * the icon indicating the record result.
         */
        @Override
        public void bindView (View view, final Context context, Cursor cursor) {
            /*
             * Get a RecordLabel object for the ListView item. RecordLabel wraps
             * access to the contents of the underlying provider's Cursor object.
             */
            RecordLabel recordLabel = new RecordLabel(requireActivity(), cursor);

            /* Display the record timestamp */
            TextView timestamp = view.findViewById(R.id.recordTimestampTextView);
            // The reading time is in milliseconds since the epoch, which is what Date expects.
            Date date = new Date(recordLabel.getTimeOfReading_mSec());
            java.text.DateFormat dateFormat = DateFormat.
                                                  getMediumDateFormat(requireActivity());
            java.text.DateFormat timeFormat = DateFormat.
                                                  getTimeFormat(requireActivity());
            String timestampText = dateFormat.format(date) + " " + timeFormat.format(date);
            timestamp.setText(timestampText);

            /* Display the camera used for the reading */
            TextView camera = view.findViewById(R.id.cameraTextView);

            StringBuilder cameraLabelBuilder = new StringBuilder();
            // A negative index marks a reading with no camera. Real indexes are shown 1-based, so
            // index 0 reads as camera 1.
            if (recordLabel.getCameraIndex() > -1) {
                cameraLabelBuilder.append(getString(R.string.camera))
                                  .append(" ")
                                  .append(String.format(Locale.getDefault(),
                                                        "%d", recordLabel.getCameraIndex()+1))
                                  .append(" ")
                                  .append(recordLabel.isFrontFacing() ? getString(R.string.camera_front_facing)
                                                                      : getString(R.string.camera_rear_facing));
            } else {
                cameraLabelBuilder.append("Simulation");
            }
            camera.setText(cameraLabelBuilder.toString());

            TextView resultTextView = view.findViewById(R.id.recordResultTextView);
            if (resultTextView != null) {
                resultTextView.setText(recordLabel.getFormattedResult(context, mRadiationUnit));
            }

            /* Display the result icon */
            ImageView result = view.findViewById(R.id.recordResultImageView);
            result.setImageResource(recordLabel.getImageId());

            /* Display flag for when the record reading
             * was a scheduled inspection (cargo) reading */

            TextView  mTextView = view.findViewById(R.id.additionalReadingInfo);
            // In radon mode, the radon info below overwrites this cargo text. Rows are recycled,
            // so visibility is set on every bind.
            if(AppConfig.get().CARGO_MODE  || AppConfig.get().RADON_MODE){
                mTextView.setVisibility(View.VISIBLE);
                String time = recordLabel.getCargoInspectionInfo(getContext());
                mTextView.setText(time);
            }
            if (AppConfig.get().RADON_MODE) {
                mTextView.setVisibility(View.VISIBLE);
                String time = recordLabel.getAdditionalReadingInfo(getContext());
                mTextView.setText(time);
            }
            else if (!AppConfig.get().CARGO_MODE) {
                // Neither mode hides the extra line that a recycled row may still show.
                mTextView.setVisibility(View.GONE);
            }

        }
    }
}
