/*
 * Stores readings in a local "records" SQLite table, one row per submission. The location, the
 * description and the serialized submission are encrypted with AES128 before insertion, and all
 * instances open their handle through one shared RecordsDatabaseHelper. Uploading takes two calls
 * in order: getRecordsForUploading builds a JSON array from rows with uploaded=0 and remembers
 * their ids, then markReadingsAsUploaded sets uploaded=1 on exactly those ids and clears the list.
 * Public methods synchronize on the instance, and mLock also guards the pending-id list.
 */
package com.alteno.gammapix.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Submission;

import java.util.ArrayList;

public class RecordsDatabase {

    public static final String KEY_TIME = "time";

    public static final String KEY_UPLOADED = "uploaded";

    public static final String KEY_SUCCESSFUL = "successful";

    public static final String KEY_RESULT_MSVPHR = "result_msv_hr";

    public static final String KEY_RESULT_PRESENTED = "result_presented";

    public static final String KEY_LOCATION = "location";

    public static final String KEY_LOCATION_DESCRIPTION = "location_description";

    public static final String KEY_CALIBRATED = "calibrated";

    public static final String KEY_CAMERA_INDEX = "camera_index";

    public static final String KEY_FRONT_FACING = "front_facing";

    public static final String KEY_TYPE = "reading_type";

    public static final String KEY_DATA = "data";

    public static final String KEY_METADATA = "metadata";

    private static final String RECORDS_TABLE_NAME = "records";

    public static final String KEY_ID = "_id";

    public static final String DATABASE_NAME = "records.db";

    private static final String COMMA_SEP = ",";

    /**
     * This schema already includes metadata, which matches what onUpgrade adds when moving from
     * version 1. metadata is the only nullable column and no insert here fills it, so it stays
     * null.
     */
    private static final String SQL_RECORDS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + RECORDS_TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TIME + " INTEGER not null default 0, " + KEY_UPLOADED + " BOOLEAN not null default 0"
            + COMMA_SEP + " " + KEY_SUCCESSFUL + " BOOLEAN not null default 1"
            + COMMA_SEP + " " + KEY_RESULT_MSVPHR + " REAL not null default -1.0"
            + COMMA_SEP + " " + KEY_RESULT_PRESENTED + " TEXT not null"
            + COMMA_SEP + " " + KEY_LOCATION + " TEXT not null"
            + COMMA_SEP + " " + KEY_LOCATION_DESCRIPTION + " TEXT not null"
            + COMMA_SEP + " " + KEY_CALIBRATED + " BOOLEAN not null default 0"
            + COMMA_SEP + " " + KEY_CAMERA_INDEX + " INTEGER not null default 0"
            + COMMA_SEP + " " + KEY_FRONT_FACING + " BOOLEAN not null default 0"
            + COMMA_SEP + " " + KEY_TYPE + " INTEGER not null default 0"
            + COMMA_SEP + " " + KEY_DATA + " TEXT not null"
            + COMMA_SEP + " " + KEY_METADATA + " TEXT" + ");";

    /**
     * The twelve placeholders bind in the same order as the values array in insert, so adding a
     * column means changing both. _id is left to AUTOINCREMENT.
     */
    private static final String SQL_RECORDS_TABLE_INSERT = "INSERT INTO "
            + RECORDS_TABLE_NAME
            + "("
            + KEY_TIME
            + COMMA_SEP + ""
            + KEY_UPLOADED
            + COMMA_SEP + ""
            + KEY_SUCCESSFUL
            + COMMA_SEP + ""
            + KEY_RESULT_MSVPHR
            + COMMA_SEP + ""
            + KEY_RESULT_PRESENTED
            + COMMA_SEP + ""
            + KEY_LOCATION
            + COMMA_SEP + ""
            + KEY_LOCATION_DESCRIPTION
            + COMMA_SEP + ""
            + KEY_CALIBRATED
            + COMMA_SEP + ""
            + KEY_CAMERA_INDEX + COMMA_SEP + ""
            + KEY_FRONT_FACING + COMMA_SEP + ""
            + KEY_TYPE + COMMA_SEP + ""
            + KEY_DATA + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";

    private static final String SQL_RECORDS_TABLE_DELETE = "DROP TABLE IF EXISTS "
            + RECORDS_TABLE_NAME;

    /**
     * Callers append the id as text, so a delete reads "DELETE FROM records WHERE _id=5".
     */
    private static final String SQL_RECORDS_TABLE_DELETE_BY_ID = "DELETE FROM "
            + RECORDS_TABLE_NAME
            + " WHERE "
            + KEY_ID
            + "=";

    private static final String SQL_RECORDS_TABLE_GET_BY_TIME = "SELECT * FROM "
            + RECORDS_TABLE_NAME
            + " WHERE "
            + KEY_TIME
            + "=";

    private static final String SQL_RECORDS_TABLE_GET_BY_ID = "SELECT * FROM "
            + RECORDS_TABLE_NAME
            + " WHERE "
            + KEY_ID
            + "=";

    /**
     * Like the delete, the id is appended as text rather than bound as a parameter.
     */
    private static final String SQL_RECORDS_TABLE_SET_UPLOADED = "UPDATE "
            + RECORDS_TABLE_NAME
            + " set "
            + KEY_UPLOADED + "=1 WHERE " + KEY_ID + "=";

    /**
     * Newest rows come first because they are sorted by _id in descending order.
     */
    private static final String SQL_RECORDS_TABLE_SUCCESSFUL = "SELECT * FROM "
            + RECORDS_TABLE_NAME
            + " WHERE "
            + KEY_SUCCESSFUL
            + "=1 ORDER BY " + KEY_ID + " DESC";

    private static final String SQL_RECORDS_TABLE_NOT_UPLOADED = "SELECT * FROM "
            + RECORDS_TABLE_NAME
            + " WHERE "
            + KEY_UPLOADED
            + "=0";


    /**
     * Failed rows are removed only after they are uploaded; failed rows still waiting for upload
     * stay in the table.
     */
    private static final String SQL_RECORDS_TABLE_DELETE_FAILURES = "DELETE FROM "
            + RECORDS_TABLE_NAME
            + " where "
            + KEY_SUCCESSFUL
            + "=0 AND " + KEY_UPLOADED + "=1";


    /**
     * Guards mPendingUpload so one batch of ids is built and marked without another call replacing
     * it in between.
     */
    private final Object mLock = new Object();

    // Variable to hold the database instance
    private SQLiteDatabase mDatabase;

    // ids of the records prepared for upload
    private ArrayList<Integer> mPendingUpload = null;

    /**
     * The first getWritableDatabase call on the shared helper may create the file or move it to
     * version 2 through onCreate or onUpgrade.
     */
    public RecordsDatabase(Context context) {
        RecordsDatabaseHelper dbHelper = RecordsDatabaseHelper
                .getInstance(context);
        mDatabase = dbHelper.getWritableDatabase();
    }

    /**
     * The helper is a singleton, so closing it closes the handle that every instance got from it.
     */
    public void close(Context context) {
        RecordsDatabaseHelper dbHelper = RecordsDatabaseHelper
                .getInstance(context);
        dbHelper.close();
    }

    /**
     * Add a record to the database.
     *
     * @param reading
     * @return long represting the row of the record in the database
     */
    public synchronized long addRecord(Submission reading, String location, String listDescription, boolean frontFacing, boolean isCalibrated, boolean uploaded) {
        // Returns -1 for a null submission or any exception. On success it returns what insert
        // returns, which is the reading time in epoch milliseconds.
        long record = -1;
        try {
            // AES128.Encrypt turns a null location or description into "" before storage.
            if (reading != null) {
                ReadingType type = ReadingType.UNKNOWN;
                // When there is no result, NaN stays and is bound as the text "NaN".
                double radiationReading = Double.NaN;

                String resultDescription = "";

                if (reading.getReadingControl() != null) {
                    type = reading.getReadingControl().getReadingType();
                }

                // if failed reading == null
                boolean isSuccessfulReading = reading.getFailure() == null;

                if (reading.getResult() != null) {
                    radiationReading = reading.getResult().getRadiationMode();
                    resultDescription = reading.getResult().getResultPresented()
                            .toString();
                }

                // Stays -1 when there is no device or the camera id does not parse as an integer.
                int cameraIndex = -1;
                if (reading.getDevice() != null) {
                    try {
                        cameraIndex = Integer.parseInt(reading.getDevice()
                                .getCameraId());
                    } catch (Exception e) {
                        AutomaticErrorReporting.reportError(e);
                    }
                }

                // do it
                record = insert(reading.getTimeOfReading().toInstant().toEpochMilli(), uploaded, isSuccessfulReading, radiationReading, resultDescription, AES128.Encrypt(location), AES128.Encrypt(listDescription), isCalibrated, cameraIndex, frontFacing, type.toID(), AES128.Encrypt(reading.generate()));
            } else {
                AutomaticErrorReporting.reportError(new Exception("addReading null submission"));
                Utilities.Log("addReading null submission");
            }
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        return record;
    }

    /**
     * Inserts a record into the database.
     *
     * @return long indicating the result of the insert. A value of -1 indicates a problem.
     */
    private synchronized long insert(long time, boolean uploaded, boolean successful, double result, String resultPresented, String location, String locationDescription, boolean calibration, int cameraIndex, boolean frontFacing, int readingType, String data) {
        String sqlInsertString = SQL_RECORDS_TABLE_INSERT;
        // Numbers and text are bound as strings through String.valueOf, so a null string argument
        // is stored as the text "null", which keeps the not-null columns satisfied.
        Object[] values = new Object[] {
                time,
                (uploaded ? 1 : 0),
                (successful ? 1 : 0),
                String.valueOf(result),
                String.valueOf(resultPresented),
                String.valueOf(location),
                String.valueOf(locationDescription),
                (calibration ? 1 : 0),
                cameraIndex,
                (frontFacing ? 1 : 0),
                readingType,
                String.valueOf(data) };

        long record = -1;

        try {
            if (mDatabase != null) {
                mDatabase.execSQL(sqlInsertString, values);
                Utilities.Log("added reading to database table");
                // The result is the time value, not the row id, so two readings taken in the same
                // millisecond return the same value.
                record = time;
            } else {
                AutomaticErrorReporting.reportError(new Exception("error null database"));
                Utilities.Log("database null, not created");
            }
        } catch (SQLException e) {
            AutomaticErrorReporting.reportError(e);
            Utilities.Log("insert exception " + e.getMessage());
        }

        return record;
    }

    /**
     * Returns a database cursor containing all successful readings.
     */
    public synchronized Cursor getCursorForSuccessfulReadings(Context ctx) {
        // If the handle is null or closed, a new one is opened through the helper and replaces
        // mDatabase, so later calls use it as well. The caller must close the returned cursor.
        Cursor cursor = null;

        if (mDatabase != null && mDatabase.isOpen()) {
            cursor = mDatabase.rawQuery(SQL_RECORDS_TABLE_SUCCESSFUL, null);
        } else {
            Utilities.Log("getCursorForSuccessfulReadings fallback");
            RecordsDatabaseHelper dbHelper = RecordsDatabaseHelper.getInstance(ctx);
            mDatabase = dbHelper.getWritableDatabase();
            cursor = mDatabase.rawQuery(SQL_RECORDS_TABLE_SUCCESSFUL, null);
        }

        return cursor;
    }


    /**
     * Returns a database cursor with a single record at the requested id.
     */
    public synchronized Cursor getCursor(int recordID) {
        // Returns null when there is no handle; the id is appended to the query as text.
        Cursor cursor = null;
        String query = "";

        if (mDatabase != null) {
            query = SQL_RECORDS_TABLE_GET_BY_ID + recordID;
            cursor = mDatabase.rawQuery(query, null);
        }

        return cursor;
    }

    /**
     * Returns a JSON array of the submissions not yet uploaded, up to a size limit,
     * and remembers their ids for markReadingsAsUploaded.
     */
    synchronized String getRecordsForUploading(Context context) {
        // The size check runs before each row is appended, so the last submission can push the
        // text past 524288 characters. For example, 524000 characters plus a 1000-character
        // submission is still accepted.
        StringBuilder builder = new StringBuilder();

        Cursor cursor = mDatabase.rawQuery(SQL_RECORDS_TABLE_NOT_UPLOADED, null);

        synchronized (mLock) {
            // Each call replaces the pending list, so calling this twice before
            // markReadingsAsUploaded loses the ids of the first batch.
            mPendingUpload = new ArrayList<Integer>();
            // loop through
            cursor.moveToFirst();

            while (!cursor.isAfterLast() && builder.length() < 524288) {
                try {
                    // add a new string
                    String decryptedSubmission = getSubmission(cursor);

                    // Rows whose decryption is null, or whose parsing throws, are left out and
                    // their ids are not recorded, so they stay not uploaded.
                    if (decryptedSubmission != null) {
                        Submission submission = new Submission(decryptedSubmission);

                        // The first item opens the array with "[" and later items are joined by
                        // commas.
                        if (builder.length() != 0) {
                            builder.append(",");
                        } else {
                            builder.append("[");
                        }

                        builder.append(submission.generate());

                        // pair them, we need to remove the correct id
                        mPendingUpload.add(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                    }
                } catch (Exception e) {
                    AutomaticErrorReporting.reportError(e);
                }

                cursor.moveToNext();
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // Two rows give "[a,b]"; no rows give "" rather than "[]".
        if (builder.length() != 0) {
            builder.append("]");
        }

        return builder.toString();
    }

    /**
     * The stored payload is the AES128 Base-64 text written by addRecord.
     */
    private synchronized String getSubmission(Cursor cursor) {
        return AES128.Decrypt(cursor.getString(cursor.getColumnIndex(KEY_DATA)));
    }

    /**
     * 'nuke ' the database, delete all records
     */
    public synchronized void removeAllReadings(Context context) {
        // The table is dropped and then recreated empty through the helper's onCreate on the same
        // handle, so every record is lost.
        if (mDatabase != null) {
            mDatabase.execSQL(SQL_RECORDS_TABLE_DELETE);
        }
        RecordsDatabaseHelper dbHelper = RecordsDatabaseHelper
                .getInstance(context);
        dbHelper.onCreate(mDatabase);
    }

    /**
     * Remove a record in the database by its id.
     */
    public synchronized void delete(long id) {
        if (mDatabase != null) {
            String sqlDeleteString = SQL_RECORDS_TABLE_DELETE_BY_ID + id;
            mDatabase.execSQL(sqlDeleteString);
        }
    }


    /**
     * getRecordsForUploading must run first, because mPendingUpload stays null until it does. A
     * failure on one id is reported and the remaining ids are still updated before the list is
     * cleared.
     */
    public synchronized void markReadingsAsUploaded() {
        synchronized (mLock) {
            for (Integer i : mPendingUpload) {
                try {
                    String sql = SQL_RECORDS_TABLE_SET_UPLOADED + i;
                    Utilities.Log(" updating..." + i.toString());
                    mDatabase.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                    AutomaticErrorReporting.reportError(e);
                }
            }

            mPendingUpload.clear();
        }
    }

    /**
     * Delete all failed readings that were also uploaded
     */
    public synchronized void deleteFailures() {
        // Errors are reported but never thrown to the caller.
        try {
            mDatabase.execSQL(SQL_RECORDS_TABLE_DELETE_FAILURES);
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
    }

    /**
     * Only one helper exists per process; it is created lazily inside the synchronized
     * getInstance.
     */
    static class RecordsDatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 2;

        private static RecordsDatabaseHelper sDatabaseHelper = null;

        public static synchronized RecordsDatabaseHelper getInstance(
                Context context) {

            if (sDatabaseHelper == null) {
                // The application context is stored, so the singleton holds no shorter-lived
                // context passed in by a caller.
                sDatabaseHelper = new RecordsDatabaseHelper(context
                        .getApplicationContext());
            }

            return sDatabaseHelper;
        }

        private RecordsDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_RECORDS_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Moving from version 1 to 2 adds the metadata column and keeps existing rows. Any
            // other version pair drops the table and recreates it, which deletes all records.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE " + RecordsDatabase.RECORDS_TABLE_NAME + " ADD COLUMN " + RecordsDatabase.KEY_METADATA + " STRING DEFAULT null");
            } else {
                Utilities.Log(" onUpgrade dropping database...");
                db.execSQL("DROP TABLE IF EXISTS " + RECORDS_TABLE_NAME);
                onCreate(db);
            }
        }
    }
}
