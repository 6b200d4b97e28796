/*
 * Checks that, with radon mode switched on in the shared AppConfig, tapping the radon background
 * button on the main screen runs a reading that ends in an invalid-license failure. The failure is
 * shown on screen and uploaded as an Augment_Background submission. setUp grants camera and
 * location permissions, marks camera 0's background as established and starts the test server.
 * tearDown stops the server and turns radon mode back off, because AppConfig.get() is shared with
 * later tests.
 */
package com.alteno.gammapixapp.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.alteno.AppConfig;
import com.alteno.MainScreen;
import com.alteno.TestServer;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.alteno.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Radon mode's background button, from the main screen of a camera with an established background. */
@RunWith(RobolectricTestRunner.class)
public class RadonModeTest
{
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        AppConfig.get().RADON_MODE = true;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.setBackgroundEstablished(app, 0, true);
        server = TestServer.start(app);
    }

    @After
    public void tearDown()
    {
        server.stop();
        AppConfig.get().RADON_MODE = false;
    }

    @Test
    public void radonBackgroundButtonStartsItsReading() throws Exception
    {
        MainScreen screen = MainScreen.start(new Intent());
        screen.tap(R.string.detect_button_radon_background);

        // waitFor keeps checking until the caption appears, and the submission is looked up only
        // after that, once the reading has ended.
        waitFor(() -> screen.shows(R.string.caption_invalid_license));
        JSONObject submission = MainScreen.submitted(server, "Augment_Background");
        assertEquals("invalid license", submission.getJSONObject("failure").getString("failureMode"));
    }
}
