/*
 * Moves readings out of the old "readings.db" SQLite file into the records content provider, then
 * deletes the old file. needsUpgrade reports whether that file is still present, and
 * upgradeFromOld walks each row flagged successfulReading=1. For each row it decrypts the stored
 * payload with AES128 and rebuilds the columns the new table expects. It then re-encrypts the
 * location, the description and the payload with Cryptor, keyed by the reading time, and inserts
 * the row through the ContentResolver. The listener is told the progress after every row, and
 * getLocationDescription recovers the readable location text.
 */
package com.alteno.gammapix.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Cryptor;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Submission;

import java.io.File;

import org.json.JSONObject;

public class DatabaseUpgrade
{
    private static final String DATABASE_TABLE = "readings";
    private static final String DATABASE_NAME = "readings.db";
    private static final int DATABASE_VERSION = 1;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_UPLOADED = "uploaded";
    public static final String COLUMN_SUCCESSFUL = "successfulReading";
    public static final String COLUMN_CAMERA_INDEX = "cameraIndex";
    public static final String COLUMN_CALIBRATED = "calibrated";
    public static final String COLUMN_LIST_ITEM_JSON = "listItemJson";
    public static final String COLUMN_TYPE = "type";
    private static final String LOCATION = "location";

    private static final String databasePath = "";

    /**
     * Returns true only when the old database file exists; a null context or a null path gives
     * false, so callers skip the migration.
     */
    public static boolean needsUpgrade(Context context)
    {
        if (context != null)
        {
            File path = context.getDatabasePath(DATABASE_NAME);
            if (path != null)
            {
                return path.exists();
            }
        }

        return false;
    }

    /**
     * The listener must be non-null because it is called once for every row, including rows that
     * fail. The old database is deleted at the end in every case, so rows skipped by an exception
     * are not migrated on a later run, since needsUpgrade then returns false.
     */
    public static void upgradeFromOld(Context ctx, DatabaseUpgradeListener listener)
    {
        int current = 0;

        // Zero is the value of Context.MODE_PRIVATE.
        int MODE_PRIVATE = 0;
        SQLiteDatabase databaseOpen = ctx.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        if (databaseOpen != null)
        {
            // read all old records
            Cursor cursor = databaseOpen.rawQuery("SELECT * FROM readings WHERE successfulReading=1", null);
            if (cursor != null)
            {
                // maxCount and current feed the listener; with three rows it receives (1,3), (2,3)
                // and (3,3).
                int maxCount = cursor.getCount();

                // On an empty cursor isAfterLast is already true, so the loop never runs and
                // nothing is inserted.
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    current++;

                    try
                    {
                        // Any exception from decrypting or parsing this row falls to the outer
                        // catch, which reports it and goes on to the next row.
                        Submission s = new Submission(AES128.Decrypt(cursor.getString(cursor.getColumnIndex(COLUMN_DATA))));

                        int locationIndex = cursor.getColumnIndex(COLUMN_LIST_ITEM_JSON);

                        String oldInfo = getLocationDescription(cursor.getString(locationIndex));

                        int cameraIndex = -1;
                        boolean isFacingFront = false;
                        if (s.getDevice() != null)
                        {
                            // Any camera id other than "0" counts as front-facing. An id that is
                            // not an integer, such as "abc", leaves cameraIndex at -1 without
                            // dropping the row.
                            isFacingFront = !(s.getDevice().getCameraId().equals("0"));

                            try
                            {
                                cameraIndex = Integer.parseInt(s.getDevice().getCameraId());
                            }
                            catch (Exception cameraException)
                            {
                                AutomaticErrorReporting.reportError(cameraException);
                            }
                        }

                        boolean isCalibrated = cursor.getInt(cursor.getColumnIndex(COLUMN_CALIBRATED)) > 0;
                        boolean isUploaded = cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOADED)) > 0;

                        // Commas become dots so a value written as "52,5" parses as 52.5; the pair
                        // is then joined as, for example, "52.5,13.4".
                        Double lat = Double.parseDouble(s.getLocationDegraded().getLatitude().replaceAll(",", "."));
                        Double lng = Double.parseDouble(s.getLocationDegraded().getLongitude().replaceAll(",", "."));
                        String latLng = lat + "," + lng;

                        ReadingType readingType = ReadingType.UNKNOWN;

                        if (s.getReadingControl() != null)
                        {
                            readingType = s.getReadingControl().getReadingType();
                        }

                        // Rows without a result still count toward progress but are not inserted.
                        if (s.getResult() != null)
                        {
                            double value = s.getResult().getRadiationMode();
                            String presented = s.getResult().getResultPresented().toString();

                            ContentValues v = new ContentValues();

                            try
                            {
                                // Encrypted as Record decrypts: the app's strategy with the record time.
                                Cryptor cryptor = new Cryptor(ctx, AppConfig.get().ENCRYPTION_STRATEGY);
                                // Epoch milliseconds of the reading. The same value is stored in
                                // "time" and passed to every encrypt call below.
                                long time = s.getTimeOfReading().toInstant().toEpochMilli();
                                v.put("time", time);
                                v.put("uploaded", isUploaded);
                                v.put("successful", true);
                                v.put("result_msv_hr", value);
                                v.put("result_presented", presented);
                                v.put("location", cryptor.encrypt(latLng, time));
                                v.put("location_description", cryptor.encrypt(oldInfo, time));
                                v.put("calibrated", isCalibrated);
                                v.put("camera_index", cameraIndex);
                                v.put("front_facing", isFacingFront);
                                v.put("reading_type", readingType.toID());
                                v.put("data", cryptor.encrypt(s.generate(), time));

                                // A failed insert is reported here and the row is dropped, while
                                // the loop continues.
                                ctx.getContentResolver().insert(RecordsProviderContract.CONTENT_URI, v);
                            }
                            catch (Exception insertException)
                            {
                                AutomaticErrorReporting.reportError(insertException);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        AutomaticErrorReporting.reportError(e);
                    }

                    // update the dialog
                    listener.onUpdateUpgradeStage(current, maxCount);

                    cursor.moveToNext();
                }

                cursor.close();
            }

            databaseOpen.close();
        }

        // The delete runs after the cursor and database are closed, and it also runs when opening
        // returned null.
        ctx.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Returns the decrypted "location" field of the list item JSON, placing line breaks before " N
     * " and " S " and turning ':' into a degree sign, so "A N 1:2" becomes "A\nN 1°2". Null or
     * empty input, a missing key or a null decryption all give "".
     */
    private static String getLocationDescription(String listItem)
    {
        String rv = "";

        if (listItem != null && !listItem.isEmpty())
        {
            try
            {
                JSONObject object = new JSONObject(listItem);

                rv = object.getString(LOCATION);

                if (rv != null && !rv.isEmpty())
                {
                    rv = AES128.Decrypt(rv);

                    if (rv != null && !rv.isEmpty())
                    {
                        rv = rv.replace(" N ", "\nN ");
                        rv = rv.replace(" S ", "\nS ");
                        rv = rv.replace(':', '\u00b0');
                    }
                }
            }
            catch (Exception e)
            {
                AutomaticErrorReporting.reportError(e);
            }
        }

        return rv != null ? rv : "";
    }

    /**
     * stage is the 1-based number of the row just handled and maxStages is the total row count.
     */
    public interface DatabaseUpgradeListener
    {
        void onUpdateUpgradeStage(int stage, int maxStages);
    }

}
