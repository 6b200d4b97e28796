/*
 * Builds a read-only view of one stored reading from a cursor row. Encrypted columns are decrypted
 * with a Cryptor keyed by the reading's time, and the location and submission data are parsed.
 * getImageId maps the stored dose rate to one of six result drawables.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.database.Cursor;

import com.alteno.AppConfig;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.Submission;

import java.util.ArrayList;

public class Record {

    /**
     * The constructor reads each of these columns by name, so a cursor queried with this
     * projection supplies every column it needs.
     */
    public final static String[] PROJECTION = new String[]{"time", "result_msv_hr", "location_description",
            "calibrated", "camera_index", "front_facing", "reading_type",
    "location", "data", "metadata"};

    private final long mTimeOfReading;
    private final float mResult_mSvHr;
    private final boolean mIsCalibrated;
    private final int mCameraIndex;
    private final boolean mIsFrontFacing;
    private final ReadingType mReadingType;
    private final String mLocationDescription;
    private final GeoCoord mLocation;
    private final Submission mSubmission;
    private final String mMetadata;

    public Record(Context context, Cursor c) {
        mTimeOfReading = c.getLong(c.getColumnIndex("time"));
        mResult_mSvHr = c.getFloat(c.getColumnIndex("result_msv_hr"));

        // Every decrypt call takes the reading time as its second argument, which is why the time
        // is read from the row before any decryption.
        Cryptor cryptor = new Cryptor(context, AppConfig.get().ENCRYPTION_STRATEGY);
        String temp = null;
        try {
            // A null or empty description stays null without decrypting, and a decrypt failure is
            // reported and also leaves it null.
            String encrypted = c.getString(c.getColumnIndex("location_description"));
            if (encrypted != null && !encrypted.isEmpty())
                temp = cryptor.decrypt(encrypted, mTimeOfReading);
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
        mLocationDescription = temp;

        mIsCalibrated = c.getShort(c.getColumnIndex("calibrated")) == 1;
        mCameraIndex = c.getShort(c.getColumnIndex("camera_index"));
        mIsFrontFacing = c.getShort(c.getColumnIndex("front_facing")) == 1;
        mReadingType = ReadingType.fromID(c.getShort(c.getColumnIndex("reading_type")));

        String location = cryptor.decrypt(c.getString(c.getColumnIndex("location")), mTimeOfReading);
        mSubmission = new Submission(cryptor.decrypt(c.getString(c.getColumnIndex("data")), mTimeOfReading));
        mMetadata = c.getString(c.getColumnIndex("metadata"));
        // The decrypted location is split on commas: "51.5,-0.1" becomes GeoCoord(51.5, -0.1),
        // while one value, three values or an unparsable number keeps the (0, 0) default.
        String[] locations = location.split(",");
        GeoCoord tempCoord = new GeoCoord(0.0, 0.0);
        try {
            if (locations.length == 2)
                tempCoord = new GeoCoord(Double.parseDouble(locations[0]), Double.parseDouble(locations[1]));
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
        mLocation = tempCoord;
    }

    public ArrayList<Result> getRealTimeResults() {
        if(mSubmission != null)
            return mSubmission.getRapidFireResults();
        else
            return null;
    }

    public Result getResults() {
        if(mSubmission != null)
            return mSubmission.getResult();
        else
            return null;
    }

    public long getTimeOfReading_mSec() {
        return mTimeOfReading;
    }

    public String getLocationDescription() {
        return mLocationDescription;
    }

    public boolean isCalibrated() {
        return mIsCalibrated;
    }

    public int getCameraIndex() {
        return mCameraIndex;
    }

    public boolean isFrontFacing() {
        return mIsFrontFacing;
    }

    public ReadingType getReadingType() {
        return mReadingType;
    }

    public GeoCoord getLocation() {
        return mLocation;
    }

    public Submission getSubmission() {
        return mSubmission;
    }

    /**
     * Utilities.getLevel buckets the dose rate; levels 1 to 5 pick their matching drawable and any
     * other level falls back to results_0.
     */
    public int getImageId() {
        switch(Utilities.getLevel(mResult_mSvHr)) {
            case 1: return R.drawable.results_1;
            case 2: return R.drawable.results_2;
            case 3: return R.drawable.results_3;
            case 4: return R.drawable.results_4;
            case 5: return R.drawable.results_5;
            default: return R.drawable.results_0;
        }
    }
}
