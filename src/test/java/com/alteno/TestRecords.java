package com.alteno;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.location.LocationManagerListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;
import java.util.Arrays;

/** Stores records as the service does (ReadingsManager.addRecord) or as bare rows, and counts them. */
public final class TestRecords
{
    private TestRecords()
    {
    }

    /** A result as the measuring library reports it: mode mSvHr, 3 to 5 times background, 7 to 11 weeks. */
    public static Result result(ResultPresented presented, double mSvHr)
    {
        return new Result("test", null, presented, true, 1, 0, null, false, "mSv/hr", mSvHr, mSvHr / 2,
                mSvHr * 2, 3, 5, AnnualUnit.WEEKS, 7, 11, 30, null, false, 64, null, Double.NaN, Double.NaN,
                null);
    }

    /**
     * Stores a reading taken with a camera (index -1: none, a simulation; index 1 faces front) and,
     * when latLon is given, a location fix; a real-time reading keeps two stage results.
     */
    public static long add(Context context, ReadingType type, int camera, ResultPresented presented,
                           double mSvHr, double... latLon) throws InterruptedException
    {
        Result result = result(presented, mSvHr);
        LocationManagerListener location = null;
        if (latLon.length == 2)
        {
            location = new LocationManagerListener(context);
            Location fix = new Location("gps");
            fix.setLatitude(latLon[0]);
            fix.setLongitude(latLon[1]);
            fix.setTime(System.currentTimeMillis());
            location.onLocationChanged(fix);
        }
        CameraSettingsInfo cameraInfo = null;
        if (camera > -1)
        {
            cameraInfo = new CameraSettingsInfo(context, camera, PreferenceManager.getDefaultSharedPreferences(context));
            cameraInfo.setFrontFacing(camera == 1);
        }
        ReadingRequest request = new ReadingRequest(cameraInfo, Settings.getRadiationUnits(context), true, false,
                false, 30, false, 2, type);
        ArrayList<Result> stages = type == ReadingType.RAPID_FIRE ? new ArrayList<>(Arrays.asList(result, result)) : null;
        // Records are told apart and sorted by their millisecond time.
        Thread.sleep(5);
        return ReadingsManager.addRecord(context, result, stages, request, location, null, true);
    }

    /** Inserts a row of just these values, the not-null columns without a default left empty. */
    public static void insertRow(Context context, ContentValues values)
    {
        for (String column : new String[]{RecordsProviderContract.COLUMN_NAME_RESULT_PRESENTED,
                RecordsProviderContract.COLUMN_NAME_LOCATION, RecordsProviderContract.COLUMN_NAME_LOCATION_DESCRIPTION,
                RecordsProviderContract.COLUMN_NAME_DATA})
        {
            values.put(column, "");
        }
        context.getContentResolver().insert(RecordsProviderContract.CONTENT_URI, values);
    }

    /** How many stored rows match the selection (all of them when it is null). */
    public static int rows(Context context, String selection)
    {
        try (Cursor cursor = context.getContentResolver().query(RecordsProviderContract.CONTENT_URI, null,
                selection, null, null))
        {
            return cursor.getCount();
        }
    }
}
