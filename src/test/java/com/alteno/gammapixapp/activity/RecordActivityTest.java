/*
 * Follows a record from the main screen into RecordActivity, either by tapping it in the records
 * list or through a notification intent, and checks the fragments it shows: the donut summary, the
 * More page, the real-time graph, the share text and deletion. Records are inserted through
 * TestRecords before the main screen starts, and the list is idled until its adapter reflects
 * them. The @Before method stores radiation unit "0", and every expected text is written in
 * mrad/h, so those texts depend on that stored unit. shown idles the main looper before looking up
 * the fragment, because fragment transactions are committed asynchronously.
 */
package com.alteno.gammapixapp.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.alteno.AppConfig;
import com.alteno.MainScreen;
import com.alteno.TestRecords;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.WakeAndTakeModel;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.fragment.RealTimeFragment;
import com.alteno.gammapixapp.fragment.RecordsFragmentTest;
import com.alteno.gammapixapp.fragment.ResultMoreFragment;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.ResultPresented;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void rads()
    {
        // commit writes synchronously, so the unit is stored before any activity in the test reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_radiation_units", "0").commit();
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Fragment shown(RecordActivity activity)
    {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns null when no fragment was added to recordRelativeLayout, as in the
        // missing-record case.
        return activity.getSupportFragmentManager().findFragmentById(R.id.recordRelativeLayout);
    }

    private static void click(View root, String label)
    {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case; the
        // first match is clicked, and an empty result throws, which fails the test.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void tappedRecordShowsDonutMoreShareAndDeletes() throws Exception
    {
        TestRecords.add(context, ReadingType.THREE_STAGE, 0, ResultPresented.CLEAR, 0.001);
        // The alarm record's id is kept so the row can be queried after deletion.
        long alarm = TestRecords.add(context, ReadingType.THREE_STAGE, 0, ResultPresented.ALARM, 0.5, 35.08, -80.81);
        GammaPixActivity main = MainScreen.startConnectingAfterLayout(new Intent()).activity;
        ListView list = RecordsFragmentTest.recordsList(main);
        // The list loads asynchronously, so the loop idles until both inserted rows are in the
        // adapter.
        MainScreen.idleUntil("both records listed", () -> list.getAdapter().getCount() == 2);

        // Passes the adapter's own view and item id, as a real tap would; position 0 is the alarm
        // record, which the texts and the delete check below refer to.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), opened.getComponent().getClassName());
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, opened).setup().get();
        View donut = shown(record).requireView();
        assertNotEquals("Records", record.getTitle().toString());
        // The value and its units sit in separate views, so they are joined with a space for one
        // comparison.
        assertEquals("57 mrad/h", text(donut, R.id.circle_text) + " " + text(donut, R.id.circle_text_units));
        assertEquals("7 to 11", text(donut, R.id.annual_dose_card_text));
        assertEquals("3 to 5", text(donut, R.id.times_background_card_text));

        click(donut, "More");
        View more = shown(record).requireView();
        // More replaces the donut with ResultMoreFragment in the same container.
        assertTrue(shown(record) instanceof ResultMoreFragment);
        assertTrue(text(more, R.id.moreResultsSummaryTextView).startsWith("The dose rate was about 57 mrad/h, 3 to 5 times"));
        assertFalse(text(more, R.id.moreResultsSummaryTextView).contains("***"));

        shadowOf(record).clickMenuItem(R.id.menu_item_share);
        Intent share = shadowOf(record).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from the reading's dose rate and Build.MODEL.
        assertEquals("I measured 57 mrad/h with the camera of my " + Build.MODEL + ".",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(record).clickMenuItem(R.id.menu_item_delete);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this record? This cannot be undone.", shadowOf(ask).getMessage().toString());
        // The positive button confirms the delete; the row is removed and the activity finishes.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(record.isFinishing());
        try (Cursor row = context.getContentResolver().query(
                ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, alarm), null, null, null, null))
        {
            // A query by the deleted id returns no rows.
            assertEquals(0, row.getCount());
        }
        // The main screen is still alive and reloads its list, which drops from two records to
        // one.
        MainScreen.idleUntil("deleted record gone from the list", () -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void notifiedRealTimeRecordShowsItsGraphAndAMissingRecordNothing() throws Exception
    {
        long realTime = TestRecords.add(context, ReadingType.RAPID_FIRE, 1, ResultPresented.CLEAR, 0.001);
        // A notification-style intent that carries RECORD_ID_KEY; the main screen is expected to
        // pass the id on to RecordActivity as KEY_RECORD_ID.
        Intent notification = new Intent(AppConfig.get().ACTIVITY_CLASS_NAME).putExtra(WakeAndTakeModel.RECORD_ID_KEY, realTime);
        GammaPixActivity main = MainScreen.startConnectingAfterLayout(notification).activity;
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(realTime, opened.getLongExtra(RecordActivity.KEY_RECORD_ID, -1));

        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, opened).setup().get();
        View donut = shown(record).requireView();
        assertEquals("All clear", text(donut, R.id.circle_text));
        // For this real-time record the donut hides its left card.
        assertEquals(View.GONE, donut.findViewById(R.id.left_cardview).getVisibility());
        click(donut, "More");
        // For this record More opens RealTimeFragment instead of ResultMoreFragment.
        assertTrue(shown(record) instanceof RealTimeFragment);
        View graph = shown(record).requireView();
        assertEquals(View.VISIBLE, graph.findViewById(R.id.realTimeGraph).getVisibility());
        assertEquals("Camera 2 front facing", text(graph, R.id.realTimeTitleTextView));

        // An id 1000 past the only inserted record matches no row, so the activity keeps the
        // Records title and adds no fragment.
        Intent missing = new Intent(context, RecordActivity.class).putExtra(RecordActivity.KEY_RECORD_ID, realTime + 1000);
        RecordActivity none = Robolectric.buildActivity(RecordActivity.class, missing).setup().get();
        assertEquals("Records", none.getTitle().toString());
        assertEquals(null, shown(none));
    }
}
