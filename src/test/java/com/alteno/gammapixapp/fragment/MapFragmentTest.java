/*
 * Robolectric test that stores three records, two with coordinates and one without, opens the map
 * tab and checks the pins the MapFragment builds. The pins are read by reflection from the
 * fragment's private mListOfMarkers field. pins() copies that list on every poll, so each snapshot
 * in seen stays fixed while the fragment goes on changing its own list.
 */
package com.alteno.gammapixapp.fragment;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.alteno.MainScreen;
import com.alteno.TestRecords;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.RecordMapItem;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.ResultPresented;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest
{
    @Test
    public void mapTabBuildsALabelledPinForEachLocatedRecord() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Unit preference "0" fixes the unit shown in pin snippets, here mrad/h.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_radiation_units", "0").commit();
        long low = TestRecords.add(context, ReadingType.THREE_STAGE, 0, ResultPresented.CLEAR, 0.001, 35.08, -80.81);
        // This record has no coordinates, so it must get no pin; three records give two pins.
        TestRecords.add(context, ReadingType.THREE_STAGE, 0, ResultPresented.ALARM, 0.1);
        long high = TestRecords.add(context, ReadingType.RAPID_FIRE, 1, ResultPresented.ALARM, 1.0, 48.2, 16.37);

        GammaPixActivity main = MainScreen.startConnectingAfterLayout(new Intent()).activity;
        // Tab index 2 is expected to hold the MapFragment.
        main.getActionBar().getTabAt(2).select();
        MapFragment map = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof MapFragment)
            {
                map = (MapFragment) fragment;
            }
        }
        assertTrue(map.isVisible());
        // Google Maps can't draw here, so the pins are read from the list the map would cluster.
        Field markers = MapFragment.class.getDeclaredField("mListOfMarkers");
        markers.setAccessible(true);
        MapFragment shown = map;
        List<List<RecordMapItem>> seen = new ArrayList<>();
        // Each poll appends a snapshot; add returns true, so only the size test decides, and the
        // last snapshot is the one that reached two pins.
        MainScreen.idleUntil("two pins", () -> seen.add(pins(markers, shown)) && seen.get(seen.size() - 1).size() == 2);

        List<RecordMapItem> pins = seen.get(seen.size() - 1);
        assertEquals(2, pins.size());
        // The RAPID_FIRE alarm record with value 1.0 comes first and the CLEAR record with 0.001
        // comes second.
        assertEquals(high, pins.get(0).getId());
        assertEquals(48.2, pins.get(0).getPosition().latitude, 1e-9);
        assertEquals("114 mrad/h", pins.get(0).getSnippet());
        // The icon follows the record: map_pin_5 for the 1.0 alarm and map_pin_1 for the 0.001
        // clear reading below.
        assertEquals(R.drawable.map_pin_5, pins.get(0).getIconId());
        assertEquals(low, pins.get(1).getId());
        assertEquals(-80.81, pins.get(1).getPosition().longitude, 1e-9);
        assertEquals(R.drawable.map_pin_1, pins.get(1).getIconId());
        assertTrue(pins.get(1).getTitle().length() > 0);
    }

    @SuppressWarnings("unchecked")
    private static List<RecordMapItem> pins(Field markers, MapFragment map)
    {
        try
        {
            List<RecordMapItem> list = (List<RecordMapItem>) markers.get(map);
            // A null field, before the markers are built, counts as no pins; copying keeps later
            // changes by the fragment out of the snapshot.
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        catch (IllegalAccessException e)
        {
            // Reflection failures are rethrown as AssertionError so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }
}
