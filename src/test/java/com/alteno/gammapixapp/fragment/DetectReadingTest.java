/*
 * Robolectric tests that press the Detect tab's buttons while the measuring library refuses its
 * licence, so every reading ends on the fatal error screen and uploads a failure. setUp grants
 * permissions, accepts the licence agreement and starts the server; tearDown stops it and
 * deactivates the UI state. openDetectTab starts the service and then builds the activity and
 * keeps its DetectFragment. shown() reads whichever child fragment fills the detect layout, and
 * tap and the assertions poll it. assertFailuresUploaded waits until the server holds as many
 * submissions as reading types and checks them in order.
 */
package com.alteno.gammapixapp.fragment;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.TestServer;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.magnesium.ReadingType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Readings started from the Detect tab's buttons, while the measuring library refuses its licence. */
@RunWith(RobolectricTestRunner.class)
public class DetectReadingTest
{
    private Application app;
    private TestServer server;
    private GammaPixActivity activity;
    private DetectFragment detect;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Permissions and the licence agreement are handled before the server or any screen
        // starts, so a reading can begin when its button is pressed.
        ReadingRuns.grantPermissions(app);
        ReadingRuns.acceptEula(app);
        server = TestServer.start(app);
    }

    @After
    public void tearDown()
    {
        server.stop();
        UIStateFactory.getInstance().deactivate(); // the process-wide UI state outlives this test's screen
    }

    private Fragment shown()
    {
        // This is the child fragment in detectRelativeLayout, which changes with each reading
        // state; it can be null before the first transaction runs.
        return detect.getChildFragmentManager().findFragmentById(R.id.detectRelativeLayout);
    }

    private void openDetectTab()
    {
        // The service is started before the activity is built, so the screen can connect to it as
        // it comes up.
        ReadingRuns.startService(app, 42);
        activity = Robolectric.buildActivity(GammaPixActivity.class).setup().get();
        // If more than one DetectFragment is present, the last one in the list is kept.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof DetectFragment)
            {
                detect = (DetectFragment) fragment;
            }
        }
    }

    /** Taps the shown button with this text, a second after the last tap (the buttons drop quicker taps). */
    private void tap(int textId)
    {
        // Idling two seconds of looper time before each tap covers the one-second gap the buttons
        // need and runs any pending work.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The button is looked up only in the shown fragment's view, so it must belong to the
        // screen displayed now.
        MainScreen.findByText(shown().getView(), app.getString(textId)).performClick();
    }

    private void assertLicenceErrorShown()
    {
        MainScreen.idleUntil("licence error screen", () -> shown() instanceof ErrorFatalFragment);
        View error = shown().getView();
        // Both the caption and the instructions must be the invalid-licence strings, not another
        // fatal error.
        assertEquals(app.getString(R.string.caption_invalid_license),
                ((TextView) error.findViewById(R.id.errorFatalTitleTextView)).getText().toString());
        assertEquals(app.getString(R.string.instructions_license_invalid),
                ((TextView) error.findViewById(R.id.errorFatalInstructionsTextView)).getText().toString());
    }

    /** Waits for the failures to reach the server stand-in; uploaded failures are then cleared from the records. */
    private void assertFailuresUploaded(String... readingTypes) throws Exception
    {
        // Submissions are checked by index, so the server must receive them in the same order as
        // the arguments.
        MainScreen.idleUntil("failures uploaded", () -> ReadingRuns.submissions(server).size() == readingTypes.length);
        List<JSONObject> submissions = ReadingRuns.submissions(server);
        for (int i = 0; i < readingTypes.length; i++)
        {
            // Each submission must carry failureMode "invalid license" in its failure object and
            // the expected reading type in readingControl.
            assertEquals("invalid license", submissions.get(i).getJSONObject("failure").getString("failureMode"));
            assertEquals(readingTypes[i], submissions.get(i).getJSONObject("readingControl").getString("readingType"));
        }
        MainScreen.idleUntil("uploaded failures cleared", () -> ReadingRuns.records(app).isEmpty());
    }

    /** Start on the initialization screen; the library refuses its licence. */
    @Test
    public void startEndsOnLicenceErrorWithFailureUploaded() throws Exception
    {
        openDetectTab();
        // The start button is only on the initialization screen, so the test waits for it before
        // tapping.
        MainScreen.idleUntil("initialization screen", () -> shown() instanceof InitializationFragment);

        tap(R.string.detect_button_start);

        assertLicenceErrorShown();
        // The start button uploads its failure as an INITIALIZATION reading.
        assertFailuresUploaded(ReadingType.INITIALIZATION.toString());
    }

    /** Each measure button runs its reading type to the licence error; OK or Back returns to the measure screen. */
    @Test
    public void measureButtonsEachEndOnLicenceError() throws Exception
    {
        // Marking camera 0's background as established is what lets this test reach the measure
        // screen rather than the initialization screen.
        Settings.setBackgroundEstablished(app, 0, true);
        openDetectTab();
        int[] buttons = {R.string.detect_button_single_stage, R.string.detect_button_three_stage,
                R.string.detect_button_real_time};
        for (int i = 0; i < buttons.length; i++)
        {
            MainScreen.idleUntil("measure screen", () -> shown() instanceof MeasureFragment);
            tap(buttons[i]);
            assertLicenceErrorShown();
            // The first two errors are dismissed with OK and the last one with Back, so both ways
            // of returning to the measure screen are exercised.
            if (i < buttons.length - 1)
            {
                tap(R.string.button_ok);
            }
            else
            {
                activity.onBackPressed();
            }
        }
        MainScreen.idleUntil("measure screen again", () -> shown() instanceof MeasureFragment);
        // The three buttons upload, in order, as SINGLE_STAGE_SECS, THREE_STAGE and RAPID_FIRE;
        // the real-time button maps to RAPID_FIRE.
        assertFailuresUploaded(ReadingType.SINGLE_STAGE_SECS.toString(), ReadingType.THREE_STAGE.toString(),
                ReadingType.RAPID_FIRE.toString());
    }
}
