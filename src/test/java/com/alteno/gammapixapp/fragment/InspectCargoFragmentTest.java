/*
 * Robolectric tests of cargo mode's inspection form. setUp turns CARGO_MODE on, grants camera and
 * fine location, marks camera 0's background established and starts the server. tearDown switches
 * cargo mode off and restores GammaPixService as SERVICE_CLASS, which the second test replaces.
 * The first test checks that an empty form is refused, that a filled form stores the vehicle as
 * JSON, and that the reading uploads an invalid-licence failure. The second test uses the
 * simulated service, so a reading reaches a result, and checks the record screen's vehicle lines.
 * Both use fillIn to fill the form.
 */
package com.alteno.gammapixapp.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.alteno.AppConfig;
import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.TestServer;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.GammaPixSimService;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.RecordActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.alteno.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Cargo mode's inspection form, from the main screen of a camera with an established background. */
@RunWith(RobolectricTestRunner.class)
public class InspectCargoFragmentTest
{
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // CARGO_MODE is set on the shared config before any screen starts, so the main screen
        // offers the inspect-cargo button.
        AppConfig.get().CARGO_MODE = true;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.setBackgroundEstablished(app, 0, true);
        // The server gets the same coordinates as the GPS fix used in the second test.
        server = TestServer.start(app, "51.5", "-0.12");
    }

    @After
    public void tearDown()
    {
        server.stop();
        AppConfig.get().CARGO_MODE = false;
        AppConfig.get().SERVICE_CLASS = GammaPixService.class;
    }

    @Test
    public void formStoresTheVehicleAndStartsTheRealTimeReading() throws Exception
    {
        MainScreen screen = MainScreen.start(new Intent());
        screen.tap(R.string.detect_button_inspect_cargo);
        screen.tap(R.string.detect_button_begin_inspection);
        // An empty form only shows a toast and stores no inspection metadata.
        assertEquals("Please ensure all fields are filled out to continue.", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.getCargoInspectionMetadata(app));

        fillIn(screen);
        screen.tap(R.string.detect_button_begin_inspection);

        // The metadata is stored as a JSON string, and the vehicle fields sit in its "vehicle"
        // object.
        JSONObject vehicle = new JSONObject(Settings.getCargoInspectionMetadata(app)).getJSONObject("vehicle");
        assertEquals("ABC123", vehicle.getString("licenseNumber"));
        assertEquals("1HGCM82633A004352", vehicle.getString("vin"));
        assertEquals("Volvo", vehicle.getString("make"));
        assertEquals("FH16", vehicle.getString("model"));
        // "Alaska" is expected because fillIn picks element 1 of states_array; reordering that
        // array changes this value.
        assertEquals("Alaska", vehicle.getString("state"));
        waitFor(() -> screen.shows(R.string.caption_invalid_license));
        // With the normal service, the inspection runs a RapidFire reading that the library
        // refuses, so the upload is an invalid-licence failure.
        JSONObject submission = MainScreen.submitted(server, "RapidFire");
        assertEquals("invalid license", submission.getJSONObject("failure").getString("failureMode"));
    }

    @Test
    public void inspectionRecordShowsTheVehicle()
    {
        // Only the simulated variant's readings get past the measuring library's licence to a result.
        AppConfig.get().SERVICE_CLASS = GammaPixSimService.class;
        // Setting the number of real-time measurements to 1 keeps the simulated real-time reading
        // to a single measurement.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(Settings.KEY_NUMBER_OF_REALTIME_MEASUREMENTS_PREF, 1).commit();
        Location fix = ReadingRuns.gpsFix(51.5, -0.12);
        // A last known GPS location is set so the reading finds a location fix.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainScreen screen = MainScreen.start(new Intent());
        screen.tap(R.string.detect_button_inspect_cargo);
        fillIn(screen);
        screen.tap(R.string.detect_button_begin_inspection);
        // A one-element array lets the lambda store the intent; getNextStartedActivity removes it
        // from the queue, so it cannot be asked for twice.
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(screen.activity).getNextStartedActivity()) != null);

        assertEquals(RecordActivity.class.getName(), opened[0].getComponent().getClassName());
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, opened[0]).setup().get();
        // Idling the main looper runs work the record screen posts after setup, before its views
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("License Number: ABC123", text(record, R.id.vehicleLicenseNumber));
        assertEquals("VIN: 1HGCM82633A004352", text(record, R.id.vehicleVinNumber));
    }

    private static String text(android.app.Activity activity, int id)
    {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    private void fillIn(MainScreen screen)
    {
        // The form's views appear only after the inspect-cargo tap is processed, so the test waits
        // for the licence field before filling any field.
        waitFor(() -> screen.activity.findViewById(R.id.vehicleLicenseEditText) != null);
        ((EditText) screen.activity.findViewById(R.id.vehicleLicenseEditText)).setText("ABC123");
        ((EditText) screen.activity.findViewById(R.id.vehicleVinEditText)).setText("1HGCM82633A004352");
        ((EditText) screen.activity.findViewById(R.id.vehicleMakeEditText)).setText("Volvo");
        ((EditText) screen.activity.findViewById(R.id.vehicleModelEditText)).setText("FH16");
        ((EditText) screen.activity.findViewById(R.id.licensePlateStateEditText))
                .setText(app.getResources().getStringArray(R.array.states_array)[1]);
    }
}
