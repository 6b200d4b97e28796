/*
 * Robolectric tests that open the main screen's About tab, tap each row of its list and check the
 * page or intent that row produces. A TestServer runs around every test because the main screen
 * starts a service that uploads. openAboutTab must run first, since it stores the activity and the
 * resumed AboutFragment's ListView in fields that tap reads. Each tap returns the started intent,
 * and content builds an AboutActivity from it and returns its text. The second test turns
 * AppConfig flags on for a detailed About page and sets them back in finally.
 */
package com.alteno.gammapixapp.fragment;

import android.app.ActionBar;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.alteno.AppConfig;
import com.alteno.MainScreen;
import com.alteno.TestServer;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.AboutActivity;
import com.alteno.gammapixapp.activity.AboutWebActivity;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.gammapixapp.activity.kotlin.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest
{
    /**
     * One application object serves the settings calls, the server and the date format, so values
     * written through Settings are the ones the About page reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GammaPixActivity main;
    private ListView list;
    private TestServer server;

    @Before
    public void startServer() throws Exception
    {
        // the service the main screen starts uploads what it records
        server = TestServer.start(app);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** The main screen with its About tab selected. */
    private void openAboutTab()
    {
        // The loop selects each tab whose text equals "About"; contentEquals is used because
        // getText returns a CharSequence rather than a String.
        main = MainScreen.start(new Intent()).activity;
        ActionBar actionBar = main.getActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++)
        {
            if ("About".contentEquals(actionBar.getTabAt(i).getText()))
            {
                actionBar.getTabAt(i).select();
            }
        }
        // Running the main looper lets the tab's fragment transaction finish; without it the
        // AboutFragment may not be resumed yet and list would stay null.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
        {
            // Only a resumed AboutFragment is taken, so the list belongs to the tab shown now.
            if (fragment instanceof AboutFragment && fragment.isResumed())
            {
                list = ((AboutFragment) fragment).getListView();
            }
        }
    }

    /** Taps the row showing caption and returns the intent it starts. */
    private Intent tap(String caption)
    {
        // Checking that the row exists makes a wrong caption fail here, instead of clicking
        // nothing and returning a null intent.
        assertTrue(shadowOf(list).findIndexOfItemContainingText(caption) >= 0);
        shadowOf(list).clickFirstItemContainingText(caption);
        // getNextStartedActivity removes the intent from the queue, so each tap sees only the
        // activity its own click started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String content(Intent intent)
    {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The page title must equal the intent's "caption" extra, which ties each row to its own
        // page.
        assertEquals(intent.getStringExtra("caption"), about.getTitle().toString());
        return ((TextView) about.findViewById(R.id.contentTextView)).getText().toString();
    }

    @Test
    public void aboutTabListsItsRowsAndEachOpensItsPage()
    {
        openAboutTab();
        // The About list has exactly six rows: About, the licence agreement, privacy, radon,
        // support and onboarding.
        assertEquals(6, list.getAdapter().getCount());
        // With no expiry stored, the page shows "Unknown" on the expiry line.
        assertTrue(content(tap("About")).startsWith("Version: 1.0\nLicense expires: Unknown\n"));

        // The expiry is stored in seconds and multiplied by 1000 below, because Date takes
        // milliseconds; the expected text uses the device date format, so it follows the test's
        // locale.
        long expiry = 1893456000L;
        Settings.setLicenseExpiry(app, expiry);
        // A new AboutActivity is built for this tap, so it reads the expiry just stored.
        String about = content(tap("About"));
        assertTrue(about.startsWith("Version: 1.0\nLicense expires: "
                + DateFormat.getDateFormat(app).format(new Date(expiry * 1000)) + "\n\nThis app turns"));

        Intent eula = tap("End User License Agreement");
        AboutWebActivity web = Robolectric.buildActivity(AboutWebActivity.class, eula).setup().get();
        assertEquals("End User License Agreement", web.getTitle().toString());
        // The licence agreement is loaded into a WebView as HTML data, so the test checks the last
        // data passed to loadDataWithBaseURL.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL().data
                .contains("<h2>End User License Agreement</h2>"));

        Intent privacy = tap("Privacy Policy");
        // The privacy and radon rows start ACTION_VIEW intents for a web address instead of
        // opening an in-app page.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://example.com/privacy", privacy.getDataString());
        assertEquals("https://example.com/radon", tap("Radon Information").getDataString());

        assertEquals("For help with the app, write to support@example.com.", content(tap("Support")));

        // Clearing the flag first proves that the tap itself sets it back to true.
        Settings.setShowOnboarding(app, false);
        Intent onboarding = tap("Onboarding Screens");
        assertTrue(Settings.showOnboarding(app));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, onboarding).setup().get();
        NavHostFragment host = (NavHostFragment) launch.getSupportFragmentManager().findFragmentById(R.id.hostFragment);
        // The launch activity opened by the onboarding row must use the onboarding navigation
        // graph and must stay open.
        assertEquals(R.id.onboarding_graph, host.getNavController().getGraph().getId());
        assertFalse(launch.isFinishing());
    }

    @Test
    public void detailedAboutShowsTheLibraryVersionsAndNoExpiryWithoutOne()
    {
        // The flags are written on the object AppConfig.get returns; the finally block resets them
        // to false, false and true even when an assertion fails.
        AppConfig config = AppConfig.get();
        config.SHOW_DETAILED_ABOUT = true;
        config.DOSE_INTEGRATOR = true;
        config.LIBRARY_EXPIRY = false;
        try
        {
            openAboutTab();
            String about = content(tap("About"));
            // (?s) lets .* cross newlines. Each library line needs two spaces, then a non-space
            // version; the page text is the failure message.
            assertTrue(about, about.matches("(?s)Version: 1\\.0\n\\w+ Library:  \\S.*\n"
                    + "LocationEncrypt Library:  \\S.*\nDoseIntegrator Library:  \\S.*\nBuild Date: .*"));
            // With LIBRARY_EXPIRY off, no licence expiry line may appear at all.
            assertFalse(about, about.contains("License expires"));
        }
        finally
        {
            config.SHOW_DETAILED_ABOUT = false;
            config.DOSE_INTEGRATOR = false;
            config.LIBRARY_EXPIRY = true;
        }
    }
}
