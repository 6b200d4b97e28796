package com.alteno.gammapixapp;

import android.content.Context;
import android.database.Cursor;

import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Record;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record row for the list and the map: the Record read from the cursor's current row, plus its
 * row id, stored result and metadata.
 */
public class RecordLabel extends Record {

    private final long mId;
    private final float mResult_mSvHr;
    private final String mMetadata;

    public RecordLabel(Context context, Cursor c) {
        super(context, c);
        mId = c.getLong(c.getColumnIndex(RecordsProviderContract._ID));
        mResult_mSvHr = c.getFloat(c.getColumnIndex(RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR));
        mMetadata = c.getString(c.getColumnIndex(RecordsProviderContract.COLUMN_NAME_METADATA));
    }

    public long getId() {
        return mId;
    }

    public String getFormattedResult(Context context, RadiationUnit radiationUnit) {
        return Utilities.doseRateText(context, mResult_mSvHr, radiationUnit);
    }

    public int getMapIcon() {
        switch (Utilities.getLevel(mResult_mSvHr)) {
            case 1: return R.drawable.map_pin_1;
            case 2: return R.drawable.map_pin_2;
            case 3: return R.drawable.map_pin_3;
            case 4: return R.drawable.map_pin_4;
            case 5: return R.drawable.map_pin_5;
            default: return R.drawable.map_pin_0;
        }
    }

    /**
     * Rows without metadata are continuous monitoring; rows with it are cargo inspections, shown
     * with the vehicle's licence number when the metadata has one.
     */
    public String getCargoInspectionInfo(Context context) {
        if (mMetadata == null) {
            return context.getString(R.string.record_continuous_monitoring);
        }
        try {
            JSONObject vehicle = new JSONObject(mMetadata).getJSONObject("vehicle");
            return context.getString(R.string.record_cargo_inspection) + " " + vehicle.getString("licenseNumber");
        } catch (JSONException e) {
            return context.getString(R.string.record_cargo_inspection);
        }
    }

    /**
     * The running time of a radon session, read from the accumulateSession metadata; empty when
     * the row has none.
     */
    public String getAdditionalReadingInfo(Context context) {
        if (mMetadata == null) {
            return "";
        }
        try {
            JSONObject details = new JSONObject(mMetadata).getJSONObject("accumulateSession");
            return context.getString(R.string.running_time_text) + details.getLong("runningTime")
                    + context.getString(R.string.time_unit_secs);
        } catch (JSONException e) {
            return "";
        }
    }
}
