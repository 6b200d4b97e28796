/*
 * With GammaPixSimService as the service and a server whose source is at 51.5, -0.12, a
 * three-stage reading takes its dose rate from the server's /source answer for the current fix.
 * With a fix, it stores a successful record, shows it in the records list, and uploads it as the
 * second POST. Without a fix, the reading ends on the network-unavailable caption with nothing
 * stored or posted. startThreeStageReading waits for COUNTDOWN so the fix arrives during the
 * reading.
 */
package com.alteno.gammapix;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alteno.AppConfig;
import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.TestRecords;
import com.alteno.TestServer;
import com.alteno.gammapix.state.State;
import com.alteno.gammapixapp.R;
import com.alteno.magnesium.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.alteno.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With GammaPixSimService as the app's service, a reading's dose rate comes from the server. */
@RunWith(RobolectricTestRunner.class)
public class GammaPixSimServiceTest
{
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        AppConfig.get().SERVICE_CLASS = GammaPixSimService.class;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The two values are the point /source measures distances from.
        server = TestServer.start(app, "51.5", "-0.12");
    }

    @After
    public void tearDown()
    {
        server.stop();
        AppConfig.get().SERVICE_CLASS = GammaPixService.class;
    }

    @Test
    public void threeStageReadingStoresTheDoseRateOfItsLocation() throws Exception
    {
        MainScreen screen = startThreeStageReading();
        // A fix about 100 m north of the server's source arrives while the countdown runs.
        Location fix = ReadingRuns.gpsFix(51.5009, -0.12);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Waits until the reading has stored a successful row.
        waitFor(() -> TestRecords.rows(app, "successful=1") > 0);

        // The first POST is the /source query; the record upload comes later.
        JSONObject source = server.received().getJSONObject(0);
        assertEquals("/source", source.getString("path"));
        assertTrue(source.getBoolean("check"));
        try (Cursor cursor = app.getContentResolver().query(RecordsProviderContract.CONTENT_URI, null, null,
                null, null))
        {
            cursor.moveToFirst();
            Result result = new Record(app, cursor).getResults();
            // The stored dose rate must be the server's answer for that fix, 0.5006 mSv/h within
            // 0.001.
            assertEquals(0.5006, result.getRadiationMode(), 0.001);
            assertEquals("mSv/h", result.getRadiationUnit());
        }

        // Navigation item 0 shows the records list; the test waits for a row to exist before
        // reading its text.
        screen.activity.getActionBar().setSelectedNavigationItem(0);
        waitFor(() -> ((ListView) screen.activity.findViewById(android.R.id.list)).getChildCount() > 0);
        TextView shown = screen.activity.findViewById(R.id.recordResultTextView);
        assertEquals("57.071 mrad/h", shown.getText().toString());
        // The record goes on to the server as well.
        waitFor(() -> received() == 2);
    }

    @Test
    public void readingWithoutAFixEndsOnTheNetworkError()
    {
        MainScreen screen = startThreeStageReading();

        waitFor(() -> screen.shows(R.string.result_network_unavailable));
        assertEquals(0, TestRecords.rows(app, "successful=1"));
        // Zero POSTs: without a fix, not even /source is queried.
        assertEquals(0, received());
    }

    private MainScreen startThreeStageReading()
    {
        MainScreen screen = MainScreen.start(new Intent());
        screen.tap(R.string.detect_button_three_stage);
        waitFor(() -> screen.service.getState() == State.COUNTDOWN);
        return screen;
    }

    private int received()
    {
        // Wraps the checked exception so the count can be used inside waitFor conditions.
        try
        {
            return server.received().length();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
