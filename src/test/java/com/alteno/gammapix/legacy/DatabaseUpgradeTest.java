/*
 * Checks the move from an older app's storage to the current one. The test writes preferences
 * under the old file name and keys, plus a readings table in readings.db whose rows carry
 * encrypted data. It then starts the main screen, whose service start runs the upgrades. It waits
 * until the records list shows the carried-over readings and DatabaseUpgrade reports nothing left
 * to do. Finally it reads the readings back through the records content provider and checks the
 * new settings.
 */
package com.alteno.gammapix.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.alteno.MainScreen;
import com.alteno.TestRecords;
import com.alteno.gammapix.Record;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.fragment.RecordsFragmentTest;
import com.alteno.magnesium.Device;
import com.alteno.magnesium.Location;
import com.alteno.magnesium.ReadingControl;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.ResultPresented;
import com.alteno.magnesium.Submission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.OffsetDateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** Adds a reading to the old app's readings table, encrypted as the old app stored it. */
    private void addOldReading(SQLiteDatabase old, String time, ReadingType type, String camera, double mSvHr,
                               boolean successful)
    {
        // Builds the reading as a Submission; its generate() output is what gets encrypted into
        // the data column, and mSvHr is the value the upgraded record later reports as its
        // radiation mode.
        Submission reading = new Submission(null, new Device("maker", "model", "id", camera),
                TestRecords.result(ResultPresented.ALARM, mSvHr), null, null, null,
                new Location(null, "35.08", "-80.81", null, 10, Double.NaN, 0, null, 0, null, "gps"),
                OffsetDateTime.parse(time), null, null,
                new ReadingControl(type, null, null, Integer.MIN_VALUE, null, null, null, null), null,
                Submission.JSON_VERSION, Submission.JSON_VERSION, null);
        ContentValues row = new ContentValues();
        // The timestamp column holds the reading time in epoch milliseconds, the same value later
        // expected from getTimeOfReading_mSec.
        row.put(DatabaseUpgrade.COLUMN_TIMESTAMP, reading.getTimeOfReading().toInstant().toEpochMilli());
        row.put(DatabaseUpgrade.COLUMN_DATA, AES128.Encrypt(reading.generate()));
        // Every row is marked uploaded; only the successful flag differs between rows.
        row.put(DatabaseUpgrade.COLUMN_UPLOADED, 1);
        row.put(DatabaseUpgrade.COLUMN_SUCCESSFUL, successful ? 1 : 0);
        // The camera string must parse as an integer, because the same value fills both the Device
        // and the cameraIndex column.
        row.put(DatabaseUpgrade.COLUMN_CAMERA_INDEX, Integer.parseInt(camera));
        row.put(DatabaseUpgrade.COLUMN_CALIBRATED, 1);
        // The list item JSON holds an encrypted location description; after the upgrade the record
        // shows it with the first space turned into a line break and the colons into degree signs.
        row.put(DatabaseUpgrade.COLUMN_LIST_ITEM_JSON, "{\"location\":\"" + AES128.Encrypt("Charlotte N 35:4 W 80:48") + "\"}");
        row.put(DatabaseUpgrade.COLUMN_TYPE, type.toString());
        old.insert("readings", null, row);
    }

    @Test
    public void serviceStartCarriesOldSettingsAndReadingsOver() throws Exception
    {
        // Old preferences: the countdown of 20, the sharing-off flag and the long third stage flag
        // must carry over, while a rapid-fire count of 4 must not.
        context.getSharedPreferences("tritiumPreferences", 0).edit().putInt("licenseFileHashCode", 5)
                .putInt("countdown", 20).putInt("rapidFire", 4).putBoolean("longThirdStage", true)
                .putBoolean("sendDataToServer", false).commit();
        SQLiteDatabase old = context.openOrCreateDatabase("readings.db", 0, null);
        // Only the columns addOldReading fills, in the old table layout.
        old.execSQL("CREATE TABLE readings (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data TEXT,"
                + " uploaded INTEGER, successfulReading INTEGER, cameraIndex INTEGER, calibrated INTEGER,"
                + " listItemJson TEXT, type TEXT)");
        // Two successful readings and one unsuccessful one; only the two successful ones should
        // reach the list and the provider query.
        addOldReading(old, "2019-05-01T10:00:00.000Z", ReadingType.RAPID_FIRE, "1", 0.5, true);
        addOldReading(old, "2019-05-02T10:00:00.000Z", ReadingType.THREE_STAGE, "0", 0.001, true);
        addOldReading(old, "2019-05-03T10:00:00.000Z", ReadingType.THREE_STAGE, "0", 0.001, false);
        old.close();

        // The main screen starts and binds the service; its start runs the upgrades.
        ListView list = RecordsFragmentTest.recordsList(MainScreen.startConnectingAfterLayout(new Intent()).activity);
        // The upgrade finishes off the main thread, so the test polls until both the list count
        // and the upgrade flag are settled.
        MainScreen.idleUntil("old readings listed",
                () -> list.getAdapter().getCount() == 2 && !DatabaseUpgrade.needsUpgrade(context));

        assertEquals(2, list.getAdapter().getCount());
        assertFalse(DatabaseUpgrade.needsUpgrade(context));
        // Sorted by ascending time, so the rapid-fire reading comes first.
        try (Cursor records = context.getContentResolver().query(RecordsProviderContract.CONTENT_URI, null,
                "successful=1", null, "time ASC"))
        {
            assertEquals(2, records.getCount());
            records.moveToFirst();
            Record realTime = new Record(context, records);
            assertEquals(ReadingType.RAPID_FIRE, realTime.getReadingType());
            assertEquals(OffsetDateTime.parse("2019-05-01T10:00:00.000Z").toInstant().toEpochMilli(),
                    realTime.getTimeOfReading_mSec());
            assertEquals(1, realTime.getCameraIndex());
            assertEquals(35.08, realTime.getLocation().latitude, 1e-9);
            assertEquals("Charlotte\nN 35°4 W 80°48", realTime.getLocationDescription());
            assertEquals(0.5, realTime.getResults().getRadiationMode(), 1e-9);
            records.moveToNext();
            assertEquals(ReadingType.THREE_STAGE, new Record(context, records).getReadingType());
        }

        assertEquals(20, Settings.getCountdownSec(context));
        assertFalse(Settings.isSharingData(context));
        // Old counts of 4 stages or fewer are not carried over.
        assertEquals(Settings.PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT, PreferenceManager
                .getDefaultSharedPreferences(context).getInt(Settings.KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, 0));
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                Settings.KEY_USE_LONG_THIRD_STAGE_PREF, false));
        // The settings upgrade must also be finished once the service has started.
        assertFalse(SettingsUpdgrade.needsSettingsUpgrade(context));
    }
}
