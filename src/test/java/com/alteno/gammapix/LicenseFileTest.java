package com.alteno.gammapix;

import android.app.Application;

import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.gammapix.state.State;
import com.alteno.gammapixapp.activity.GammaPixActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The service's start copies the licence file for the measuring library and updates it as the code stores it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseFileTest
{
    private Application app;
    private GammaPixService service;

    /** Opens the main screen, whose Detect tab starts the service's state machine, and waits for it. */
    private void openMainScreen()
    {
        Robolectric.buildActivity(GammaPixActivity.class).setup();
        MainScreen.idleUntil("state machine started", () -> service.getState() == State.START);
    }

    @After
    public void tearDown()
    {
        UIStateFactory.getInstance().deactivate(); // the process-wide UI state outlives this test's screens
    }

    @Test
    public void licenceFileCopiedThenUpdatedForEachCamera() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ReadingRuns.grantPermissions(app);
        ReadingRuns.acceptEula(app);
        Settings.setSharingData(app, false);
        service = ReadingRuns.startService(app, 42);
        service.timerTask.cancel();
        Settings.setLicenseExpiry(app, 12345);
        int hash = Utilities.readResRawTextFile(app, R.raw.gammapix).hashCode();

        openMainScreen();
        File licence = new File(app.getFilesDir(), "gammapix.license");
        byte[] raw;
        try (InputStream in = app.getResources().openRawResource(R.raw.gammapix))
        {
            raw = in.readAllBytes();
        }
        assertArrayEquals(raw, Files.readAllBytes(licence.toPath()));
        assertEquals(hash, Settings.getLicenseHash(app));
        assertEquals(12345, Settings.getLicenseExpiry(app)); // the library gives no expiry, so none is stored

        Settings.setLicenseHash(app, 1); // as after an update that ships another licence resource
        openMainScreen();
        assertEquals(1, Settings.getLicenseHash(app)); // no camera to update: tried again next time

        ReadingRuns.addCameras(app, 1);
        openMainScreen();
        assertEquals(hash, Settings.getLicenseHash(app));
        assertEquals(Long.MAX_VALUE, Settings.getLicenseExpiry(app)); // the library's 0, stored as never expiring
        assertFalse(new File(app.getFilesDir(), "gammapix.license.update").exists());
        assertFalse(Settings.isCalibrationUpdated(app)); // the library updated no camera's calibration
    }
}
