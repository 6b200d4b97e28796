/*
 * Queries the exported provider path as another app would. An empty store answers null. After two
 * records, a single row comes back for the newer ALARM record, with its id and dose rate, units,
 * "true"/"false" text for elevated and successful, and a time close to now. A third, clear record
 * then becomes the newest, and elevated reads "false".
 */
package com.alteno.gammapix;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alteno.TestRecords;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.ResultPresented;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RecordsProviderTest
{
    /** The address another app queries: the authority the manifest exports, path "exported". */
    private static final Uri EXPORTED = Uri.parse("content://com.AlteNo.GammaPixLite.provider/exported");

    @Test
    public void exportedQueryAnswersTheNewestRecord() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // With no records the query returns null, not an empty cursor.
        assertNull(resolver.query(EXPORTED, null, null, null, null));

        TestRecords.add(context, ReadingType.THREE_STAGE, 0, ResultPresented.CLEAR, 0.001);
        // The alarm's id is kept so the returned _id can be matched to it.
        long alarm = TestRecords.add(context, ReadingType.SINGLE_STAGE_SECS, 0, ResultPresented.ALARM, 0.5);
        try (Cursor newest = resolver.query(EXPORTED, null, null, null, null))
        {
            // Only one row comes back even though two records exist.
            assertEquals(1, newest.getCount());
            newest.moveToFirst();
            assertEquals(alarm, newest.getLong(newest.getColumnIndex("_id")));
            assertEquals(0.5, newest.getDouble(newest.getColumnIndex("result_msv_hr")), 1e-6);
            assertEquals("mSv/hr", newest.getString(newest.getColumnIndex("units")));
            assertEquals("true", newest.getString(newest.getColumnIndex("elevated")));
            assertEquals("true", newest.getString(newest.getColumnIndex("successful")));
            long time = newest.getLong(newest.getColumnIndex("time"));
            // The stored time must be within a minute of now.
            assertEquals(System.currentTimeMillis(), time, 60000);
        }

        // The record added last is the one answered, so the clear result replaces the alarm.
        TestRecords.add(context, ReadingType.THREE_STAGE, 0, ResultPresented.CLEAR, 0.001);
        try (Cursor newest = resolver.query(EXPORTED, null, null, null, null))
        {
            newest.moveToFirst();
            assertEquals("false", newest.getString(newest.getColumnIndex("elevated")));
        }
    }
}
