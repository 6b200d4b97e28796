/*
 * Drives GammaPixService under Robolectric through its wake-and-take paths: a broadcast that
 * starts it, minute ticks run by hand, and start commands whose source extra is 63 or 77. Each
 * test that builds the service cancels its timer right away, so a tick happens only when the test
 * calls timerTask.run(). Results are read back in one of two ways: as submissions the local
 * TestServer received, or, with data sharing off, as records stored on the phone. Their failure
 * modes show which check refused each attempt. setUp grants permissions, accepts the EULA and
 * deactivates the UI state, so those checks pass unless a test undoes them.
 */
package com.alteno.gammapix;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.view.Display;

import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.TestServer;
import com.alteno.gammapix.state.State;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.ReadingType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Wake-and-take readings from the service's minute timer and the start intents 59, 63 and 77. */
@RunWith(RobolectricTestRunner.class)
public class WakeAndTakeTest
{
    private Application app;
    /**
     * Started in each setUp and stopped in tearDown, so no test sees another test's uploads.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ReadingRuns.grantPermissions(app);
        ReadingRuns.acceptEula(app);
        UIStateFactory.getInstance().deactivate(); // no screen of the app shows (earlier tests' screens stay resumed)
        server = TestServer.start(app);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Posts a sticky battery broadcast with scale 100, so percent is the level directly; 80 means
     * 80 of 100, discharging.
     */
    private void setBattery(int percent)
    {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Collects the failure mode of every stored record in the order ReadingRuns.records returns
     * them; the list assertions compare against that order.
     */
    private List<FailureMode> failureModes()
    {
        List<FailureMode> modes = new ArrayList<>();
        for (Record record : ReadingRuns.records(app))
        {
            modes.add(record.getSubmission().getFailure().getFailureMode());
        }
        return modes;
    }

    /**
     * Sets the default display's shadow state to off; while it stays on, a wake-and-take is
     * refused with SCREEN_ON, as the second test shows.
     */
    private void screenOff()
    {
        Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        shadowOf(display).setState(Display.STATE_OFF);
    }

    /** The pro broadcast's intent 59 takes a background reading with the camera, which ends at the licence refusal as a Start does. */
    @Test
    public void broadcastReadingEndsOnLicenceRefusalAndUploadsIt() throws Exception
    {
        ReadingRuns.addCameras(app, 1);
        setBattery(80);
        // The receiver gets an empty intent; the service start it makes is captured rather than
        // run by Android.
        new ProBroadcastReceiver().onReceive(app, new Intent());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GammaPixService.TAKE_READING_ID, intent.getIntExtra(GammaPixService.SOURCE_INTENT_KEY, -1));
        // The service is built by hand from the captured intent, so onStartCommand sees exactly
        // the extras the receiver set.
        GammaPixService service = Robolectric.buildService(GammaPixService.class, intent).create().startCommand(0, 1).get();
        // Cancelled so no minute tick adds a second attempt while the upload is awaited.
        service.timerTask.cancel();

        // The reading ends on other threads, so the test polls until exactly one submission has
        // arrived.
        MainScreen.idleUntil("failure uploaded", () -> ReadingRuns.submissions(server).size() == 1);
        JSONObject submission = ReadingRuns.submissions(server).get(0);
        assertEquals("invalid license", submission.getJSONObject("failure").getString("failureMode"));
        assertEquals(ReadingType.INITIALIZATION.toString(), submission.getJSONObject("readingControl").getString("readingType"));
        assertEquals("0", submission.getJSONObject("device").getString("cameraID"));
    }

    /** Each check that refuses a wake-and-take stores its failure; a reading runs once all pass. */
    @Test
    public void refusalsStoreTheirFailures()
    {
        ReadingRuns.addCameras(app, 1);
        Settings.setSharingData(app, false); // failures stay on the phone, in the records
        Settings.setAutomaticMonitoringDurationMin(app, 2);
        ServiceController<GammaPixService> controller = Robolectric.buildService(GammaPixService.class).create();
        GammaPixService service = controller.get();
        service.timerTask.cancel(); // the test makes the minute ticks itself
        Intent intent = new Intent(app, GammaPixService.class);

        // First tick counts down one of the two monitoring minutes.
        service.timerTask.run();
        // A start with source 63 comes between ticks; the tick right after it must not yet reach
        // zero.
        controller.withIntent(intent.putExtra(GammaPixService.SOURCE_INTENT_KEY, 63)).startCommand(0, 2);
        service.timerTask.run();
        assertEquals(0, ReadingRuns.records(app).size()); // 63 set the countdown back to two minutes
        // The second tick after the reset reaches zero and tries a reading, which is refused
        // because the display is still on.
        service.timerTask.run();
        assertEquals(Arrays.asList(FailureMode.SCREEN_ON), failureModes());

        // From here each start command meets exactly one refusing condition: the previous cause is
        // cleared before the next one is set, so each call stores one failure in turn.
        screenOff();
        intent.putExtra(GammaPixService.SOURCE_INTENT_KEY, 77);
        // The UI state is active only around this one start, which therefore stores UI_ACTIVE.
        UIStateFactory.getInstance().activate();
        controller.withIntent(intent).startCommand(0, 3);
        UIStateFactory.getInstance().deactivate();
        Settings settings = Settings.loadSettings(app);
        settings.setAutomaticMonitoringEnabled(false);
        settings.write(app);
        controller.withIntent(intent).startCommand(0, 4); // monitoring off: nothing stored
        settings.setAutomaticMonitoringEnabled(true);
        settings.write(app);
        // Monitoring is switched back on before the EULA flag is set, so the next start is refused
        // for the EULA alone.
        settings.setShowEula(true);
        settings.write(app);
        controller.withIntent(intent).startCommand(0, 5);
        Settings.disableEula(app);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        controller.withIntent(intent).startCommand(0, 6);
        // Permissions are restored, but this test has sent no battery broadcast yet, so the next
        // start is refused for the battery.
        ReadingRuns.grantPermissions(app);
        controller.withIntent(intent).startCommand(0, 7); // no battery reading yet
        assertEquals(Arrays.asList(FailureMode.SCREEN_ON, FailureMode.UI_ACTIVE, FailureMode.EULA,
                FailureMode.CAMERA_PERMISSION, FailureMode.BATTERY), failureModes());

        // With a battery level every check passes and a reading runs; it ends at the licence
        // refusal, like the broadcast reading.
        setBattery(80);
        controller.withIntent(intent).startCommand(0, 8);
        // Five failures were stored earlier, so the reading's record is the sixth, at index 5.
        MainScreen.idleUntil("reading's failure", () -> ReadingRuns.records(app).size() == 6);
        Record reading = ReadingRuns.records(app).get(5);
        assertEquals(FailureMode.INVALID_LICENSE, reading.getSubmission().getFailure().getFailureMode());
        assertEquals(ReadingType.INITIALIZATION, reading.getReadingType());
        assertEquals(0, reading.getCameraIndex());
    }

    /** Successive wake-and-takes try the camera that needs a background, then the default one, then give up. */
    @Test
    public void camerasAreTriedInTurn()
    {
        ReadingRuns.addCameras(app, 2);
        // Camera 0 already has its background, so camera 1 is the one that still needs one.
        Settings.setBackgroundEstablished(app, 0, true);
        Settings.setSharingData(app, false);
        screenOff();
        setBattery(80);
        ServiceController<GammaPixService> controller = Robolectric.buildService(GammaPixService.class).create();
        GammaPixService service = controller.get();
        service.timerTask.cancel();
        Intent intent = new Intent(app, GammaPixService.class).putExtra(GammaPixService.SOURCE_INTENT_KEY, 77);

        // Expected camera for each start: 1 needs a background (INITIALIZATION), then 0 gives
        // WAKE_AND_TAKE, then -1 means no camera is left and nothing is stored, and the fourth
        // start goes back to camera 1.
        int[] cameras = {1, 0, -1, 1};
        ReadingType[] types = {ReadingType.INITIALIZATION, ReadingType.WAKE_AND_TAKE, null, ReadingType.INITIALIZATION};
        // Count of records expected so far; only starts that take a reading raise it.
        int stored = 0;
        for (int i = 0; i < cameras.length; i++)
        {
            controller.withIntent(intent).startCommand(0, i + 1);
            if (cameras[i] < 0)
            {
                assertEquals(stored, ReadingRuns.records(app).size()); // every camera tried: none this time
                continue;
            }
            // Copied into a final local because the lambda below cannot capture the changing
            // counter.
            int expected = ++stored;
            // the reading has ended once its managers are closed, which leaves the service's state unknown
            MainScreen.idleUntil("reading's end", () -> ReadingRuns.records(app).size() == expected
                    && service.getState() == State.UNKNOWN);
            Record reading = ReadingRuns.records(app).get(expected - 1);
            assertEquals(cameras[i], reading.getCameraIndex());
            assertEquals(types[i], reading.getReadingType());
            assertEquals(FailureMode.INVALID_LICENSE, reading.getSubmission().getFailure().getFailureMode());
        }
    }
}
