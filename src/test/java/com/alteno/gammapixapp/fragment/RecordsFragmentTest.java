/*
 * Robolectric test of the Records tab. It stores three successful records and one failure, then
 * checks that the list shows only the successful ones, newest first, with their camera label,
 * value in the chosen unit and result icon. recordsList and row are public static helpers: one
 * selects the tab and returns its ListView, the other renders a row as "camera | result | icon
 * id". The test then switches the unit preference and pauses and resumes the activity to see the
 * list redrawn in the new unit.
 */
package com.alteno.gammapixapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.alteno.MainScreen;
import com.alteno.TestRecords;
import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.ResultPresented;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsFragmentTest
{
    /** The list of the Records tab, once the tab is selected. */
    public static ListView recordsList(GammaPixActivity activity)
    {
        // Tab 0 is selected, then the first RecordsFragment found supplies the list; if there is
        // none, the test fails with "no Records tab".
        activity.getActionBar().getTabAt(0).select();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof RecordsFragment)
            {
                return ((RecordsFragment) fragment).getListView();
            }
        }
        throw new AssertionError("no Records tab");
    }

    /** A row as the list shows it: camera | result | icon resource. */
    public static String row(ListView list, int position)
    {
        // getView with a null convertView builds a new row. The timestamp must be non-empty but is
        // left out of the string because its text changes from run to run.
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(((TextView) row.findViewById(R.id.recordTimestampTextView)).getText().length() > 0);
        return ((TextView) row.findViewById(R.id.cameraTextView)).getText() + " | "
                + ((TextView) row.findViewById(R.id.recordResultTextView)).getText() + " | "
                + shadowOf(((ImageView) row.findViewById(R.id.recordResultImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsTabListsSuccessfulRecordsNewestFirstInTheChosenUnits() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_radiation_units", "0").commit();
        // Camera 0 is listed as "Camera 1 rear facing", camera 1 as "Camera 2 front facing" and
        // camera -1 as "Simulation", as the row checks below show.
        long rear = TestRecords.add(context, ReadingType.THREE_STAGE, 0, ResultPresented.CLEAR, 0.001, 35.08, -80.81);
        long front = TestRecords.add(context, ReadingType.RAPID_FIRE, 1, ResultPresented.ALARM, 0.5);
        // A failure sent between the records must not appear in the list, which is why three rows
        // are expected from four stored results.
        ReadingsManager.sendFailureResults(context, FailureMode.NOISY_DEVICE, "noisy", null);
        long simulated = TestRecords.add(context, ReadingType.SINGLE_STAGE_SECS, -1, ResultPresented.ALARM, 1.0);

        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<GammaPixActivity> main = MainScreen.startConnectingAfterLayout(new Intent()).controller;
        ListView list = recordsList(main.get());
        MainScreen.idleUntil("three records listed", () -> list.getAdapter().getCount() == 3);

        // The failure is not listed; the newest comes first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(simulated, list.getAdapter().getItemId(0));
        assertEquals(front, list.getAdapter().getItemId(1));
        assertEquals(rear, list.getAdapter().getItemId(2));
        assertEquals("Simulation | 114 mrad/h | " + R.drawable.results_5, row(list, 0));
        assertEquals("Camera 2 front facing | 57 mrad/h | " + R.drawable.results_4, row(list, 1));
        assertEquals("Camera 1 rear facing | 0.114 mrad/h | " + R.drawable.results_1, row(list, 2));

        // Units switched in Settings: the list follows when it shows again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_radiation_units", "1").commit();
        main.pause().resume();
        // The redraw may come after resume returns, so the test waits until the first row shows
        // mSv.
        MainScreen.idleUntil("list in mSv", () -> row(list, 0).contains("mSv"));
        assertEquals("Simulation | 1 mSv/h | " + R.drawable.results_5, row(list, 0));
    }
}
