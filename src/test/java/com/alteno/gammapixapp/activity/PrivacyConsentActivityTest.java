/*
 * Drives the privacy consent screen under Robolectric. Each test starts a local TestServer, walks
 * the two consent pages by clicking their buttons, then checks the stored settings, the next
 * activity started and the consent body the activity posts. Every start and click is followed by
 * idling the main looper, so work the activity posted has run before the asserts. uploadedChoices
 * polls the server because the upload happens off the main thread, and it reads the posted payload
 * back through Consent. Each test stops its server in a finally block, so a failed assertion does
 * not leave a server running into the next test.
 */
package com.alteno.gammapixapp.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.alteno.AppConfig;
import com.alteno.TestServer;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;
import com.alteno.magnesium.Consent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentActivityTest
{
    /**
     * Robolectric's application for the current test; it is passed to Settings, TestServer.start
     * and the intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the consent the activity uploads on its own thread and reads it back with Consent's reader. */
    static JSONObject uploadedChoices(TestServer server) throws Exception
    {
        // Polls at most 200 times with 50 ms sleeps, so it gives up after about ten seconds, but
        // it returns as soon as the first request is seen.
        for (int i = 0; i < 200; i++)
        {
            JSONArray received = server.received();
            if (received.length() > 0)
            {
                // Exactly one request must be present when the first one is seen, so a second
                // upload of the same consent fails the test instead of being ignored.
                assertEquals(1, received.length());
                JSONObject kept = received.getJSONObject(0);
                assertEquals("/submissions", kept.getString("path"));
                assertTrue(kept.getBoolean("check"));
                // The payload is a JSON array held in a string; its first element goes to Consent,
                // whose getChoices yields the object with the bugReporting and shareData flags the
                // tests read.
                return new Consent(new JSONArray(kept.getString("payload")).getString(0)).getChoices();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no consent reached the server stand-in");
    }

    private PrivacyConsentActivity start(Intent intent)
    {
        // setup runs create, start and resume; the idle afterwards lets anything posted during
        // those steps finish before the caller looks at the screen.
        PrivacyConsentActivity activity = Robolectric.buildActivity(PrivacyConsentActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(PrivacyConsentActivity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted, such as the page change or finish, before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String title(PrivacyConsentActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.consentTitleTextView)).getText().toString();
    }

    @Test
    public void afterAcceptBothPagesStoreTheChoicesUploadTheConsentAndOpenTheNextScreen() throws Exception
    {
        TestServer server = TestServer.start(app);
        try
        {
            // the intent onboarding's Accept sends, and the screen turns before the first choice
            PrivacyConsentActivity activity = Robolectric.buildActivity(PrivacyConsentActivity.class,
                    new Intent(app, PrivacyConsentActivity.class)).setup().recreate().get();
            // Settles the activity that recreate rebuilt, so the page checks below see the rebuilt
            // instance's state.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Automatic Bug Reporting", title(activity));
            // The two pages show different buttons: Understand is hidden on the bug-reporting
            // page, and Accept is hidden on the data-sharing page.
            assertFalse(activity.findViewById(R.id.buttonUnderstandConsent).isShown());
            // Declining the first page turns bug reporting off and moves the same activity on to
            // Data Sharing.
            click(activity, R.id.buttonDeclineConsent);
            assertFalse(Settings.isBugReportingEnabled(app));

            assertEquals("Data Sharing", title(activity));
            assertFalse(activity.findViewById(R.id.buttonAcceptConsent).isShown());
            // Understand on the second page stores share data as true, clears the flag that shows
            // the privacy pages, starts the splash screen and finishes.
            click(activity, R.id.buttonUnderstandConsent);
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Settings.KEY_SHARE_DATA_PREF, false));
            assertFalse(Settings.showPrivacySettings(app));
            assertEquals(SplashScreenActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());

            // The single upload carries both answers: bugReporting false from the Decline and
            // shareData true from Understand.
            JSONObject choices = uploadedChoices(server);
            assertFalse(choices.getBoolean("bugReporting"));
            assertTrue(choices.getBoolean("shareData"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void backReturnsToTheFirstPageSettingsShowOnlyItAndALaterStartSkipsToRegistration() throws Exception
    {
        TestServer server = TestServer.start(app);
        try
        {
            PrivacyConsentActivity activity = start(new Intent(app, PrivacyConsentActivity.class));
            // Accept on the first page only advances to the second page; nothing is finished or
            // uploaded yet.
            click(activity, R.id.buttonAcceptConsent);
            assertEquals("Data Sharing", title(activity));
            // Back on the second page returns to the first page instead of closing the activity.
            activity.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Automatic Bug Reporting", title(activity));
            assertFalse(activity.isFinishing());

            // from Settings' privacy entry: the bug-reporting page alone, then it closes
            Intent fromSettings = new Intent(app, PrivacyConsentActivity.class)
                    .putExtra(PrivacyConsentActivity.IS_SETTINGS_ID, true);
            PrivacyConsentActivity settings = start(fromSettings);
            click(settings, R.id.buttonDeclineConsent);
            assertTrue(settings.isFinishing());
            assertNull(shadowOf(settings).getNextStartedActivity());
            // uploadedChoices requires exactly one received request, so this also shows that the
            // unfinished walk above uploaded nothing.
            assertFalse(uploadedChoices(server).getBoolean("bugReporting"));

            // once the consent pages were answered, a start goes straight on; registration first with STORE_EXPIRY
            Settings.disableInitialPrivacySettings(app);
            // STORE_EXPIRY lives on the shared AppConfig instance; the finally block resets it so
            // later tests see false.
            AppConfig.get().STORE_EXPIRY = true;
            // With the initial privacy pages disabled, the activity forwards straight to
            // RegistrationActivity and finishes without showing a page.
            PrivacyConsentActivity later = start(new Intent(app, PrivacyConsentActivity.class));
            assertEquals(RegistrationActivity.class.getName(),
                    shadowOf(later).getNextStartedActivity().getComponent().getClassName());
            assertTrue(later.isFinishing());
        }
        finally
        {
            AppConfig.get().STORE_EXPIRY = false;
            server.stop();
        }
    }
}
