/*
 * Tests LegalActivity, the EULA screen. When opened it shows the agreement in a WebView and a
 * toast. Disagree finishes it, tells the user and uploads the refused choice. Agree appears only
 * once the page has loaded; it records acceptance and moves on to PrivacyConsentActivity. A later
 * start then skips straight to consent and finishes.
 */
package com.alteno.gammapixapp.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alteno.TestServer;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.LegalScrollView;
import com.alteno.gammapixapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up the activity, then drains the main looper so posted work such as the
     * scroll toast has run.
     */
    private LegalActivity start()
    {
        LegalActivity activity = Robolectric.buildActivity(LegalActivity.class, new Intent(app, LegalActivity.class))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheEulaAndDisagreeUploadsTheConsentTellsAndCloses() throws Exception
    {
        // A local server receives the consent upload; the finally block stops it even when an
        // assertion fails.
        TestServer server = TestServer.start(app);
        try
        {
            LegalActivity activity = start();
            assertEquals("End User License Agreement",
                    ((TextView) activity.findViewById(R.id.captionTextView)).getText().toString());
            WebView eula = activity.findViewById(R.id.contentWebView);
            assertTrue(eula.getParent() instanceof LegalScrollView);
            // The EULA is loaded as HTML data into the WebView that sits inside the
            // LegalScrollView.
            assertTrue(shadowOf(eula).getLastLoadDataWithBaseURL().data.contains("<h2>End User License Agreement</h2>"));
            assertEquals("Scroll down to read the whole agreement.", ShadowToast.getTextOfLatestToast());

            activity.findViewById(R.id.disagreeButton).performClick();
            assertEquals("You must agree to the license agreement to use this app.", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // Disagree starts no other screen and leaves the EULA unaccepted, yet the refused
            // choice still reaches the server.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(PrivacyConsentActivityTest.uploadedChoices(server).getBoolean("acceptedEula"));
            assertFalse(Settings.hasAcceptedEula(app));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void agreeMovesOnToConsentAndALaterStartSkipsTheEula()
    {
        LegalActivity activity = start();
        View agree = activity.findViewById(R.id.agreeButton);
        assertEquals(View.INVISIBLE, agree.getVisibility()); // until the reader reaches the end
        WebView eula = activity.findViewById(R.id.contentWebView);
        // Finishing the page load is what reveals Agree here; one second of looper time lets the
        // posted change run.
        shadowOf(eula).getWebViewClient().onPageFinished(eula, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, agree.getVisibility());
        agree.performClick();
        assertTrue(Settings.hasAcceptedEula(app));
        assertEquals(PrivacyConsentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Acceptance is now stored, so a second start forwards to consent at once and finishes.
        LegalActivity later = start();
        assertEquals(PrivacyConsentActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
