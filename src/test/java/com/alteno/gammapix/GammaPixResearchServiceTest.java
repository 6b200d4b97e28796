/*
 * Makes GammaPixResearchService the app's service, grants camera, fine and background location,
 * and starts a TestServer. Tapping start on the main screen must end with the invalid-licence
 * caption and an Initialization submission whose failure mode is "invalid license". tearDown stops
 * the server and restores GammaPixService, because AppConfig is shared across tests.
 */
package com.alteno.gammapix;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.alteno.AppConfig;
import com.alteno.MainScreen;
import com.alteno.TestServer;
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

/** Research mode's background reading, ended by the measuring library's licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class GammaPixResearchServiceTest
{
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Set before the main screen starts, so the screen works with the research service.
        AppConfig.get().SERVICE_CLASS = GammaPixResearchService.class;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        server = TestServer.start(app);
    }

    @After
    public void tearDown()
    {
        server.stop();
        AppConfig.get().SERVICE_CLASS = GammaPixService.class;
    }

    @Test
    public void backgroundReadingEndsAtTheLicenceRefusal() throws Exception
    {
        MainScreen screen = MainScreen.start(new Intent());
        // No licence refusal is set up here; the test expects the measuring library to refuse on
        // its own.
        screen.tap(R.string.detect_button_start);

        waitFor(() -> screen.shows(R.string.caption_invalid_license));
        JSONObject submission = MainScreen.submitted(server, "Initialization");
        assertEquals("invalid license", submission.getJSONObject("failure").getString("failureMode"));
    }
}
