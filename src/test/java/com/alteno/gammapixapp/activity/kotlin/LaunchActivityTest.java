/*
 * Starts the launcher activity the way the system would, by resolving the package's MAIN/LAUNCHER
 * intent, and drives its onboarding pager with synthetic swipe gestures. The first test swipes
 * through to Accept, recording page titles and granting each permission request as it appears,
 * then checks the stored flags and that a second launch goes straight to the main screen. The
 * second test covers a denied request, the legal page shown alone with its links and Decline, and
 * a replay of onboarding after acceptance that ends in Done. Every step idles the main looper for
 * two seconds, so pager scrolling and posted work settle before the screen's texts are read.
 */
package com.alteno.gammapixapp.activity.kotlin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.gammapixapp.activity.PrivacyConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, the onboarding pager with its permission requests, the legal page and the next start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newUserSwipesThroughOnboardingAcceptsAndNextStartOpensMainScreen()
    {
        // Choices left off from before are turned on by Accept.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Settings.KEY_SOUND_NOTIFICATION_PREF, false)
                .putBoolean(Settings.KEY_AUTOMATIC_MONITORING_PREF, false).commit();
        FragmentActivity activity = launch();
        ViewPager2 pager = activity.findViewById(R.id.viewPager2);
        List<String> titles = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        ShadowActivity.PermissionsRequest last = null;
        // Stops at the page showing Accept, or after 10 pages so a pager that never reaches it
        // cannot loop forever.
        while (!shows(activity, "Accept") && titles.size() < 10)
        {
            titles.add(firstText(activity));
            swipe(pager);
            // Each permission page asks when the user swipes on it; the user allows every request.
            for (ShadowActivity.PermissionsRequest r; (r = shadowOf(activity).getLastRequestedPermission()) != last; )
            {
                // Requests are compared by identity with the last one answered, so each is
                // answered once, and any request made in the meantime is picked up on the next
                // pass; one swipe can therefore yield more than one request.
                asked.add(r.requestedPermissions[0]);
                ReadingRuns.answerPermissionRequest(activity, last = r, PackageManager.PERMISSION_GRANTED);
            }
        }
        // Six titled pages come before Accept; the Accept page's own title is not recorded because
        // the loop ends when Accept shows.
        assertEquals(Arrays.asList("Welcome", "About this app", "The technology", "Location", "Camera",
                "Notifications"), titles);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS), asked);

        // Accept starts the privacy consent screen, finishes the launcher and stores the
        // acceptance, with onboarding marked done.
        activity.findViewById(R.id.acceptButton).performClick();
        idle();
        assertEquals(PrivacyConsentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(Settings.hasAcceptedEula(app));
        assertFalse(Settings.showOnboarding(app));
        Settings stored = Settings.loadSettings(app);
        assertFalse(stored.isShowingEula());
        assertTrue(stored.isAutomaticMonitoringEnabled());
        assertTrue(Settings.isUsingSoundNotifications(app));

        // With onboarding done and the EULA accepted, a new launch forwards straight to
        // GammaPixActivity and finishes.
        FragmentActivity again = launch();
        assertEquals(GammaPixActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void deniedPermissionUnlocksThePageAndLegalPageLinksDeclineAndDone()
    {
        FragmentActivity activity = launch();
        ViewPager2 pager = activity.findViewById(R.id.viewPager2);
        // Three swipes reach the Location page; the fourth, made on that page, asks for the
        // permission and locks the pager instead of advancing.
        for (int i = 0; i < 4; i++)
        {
            swipe(pager);
        }
        // Denied: the page stays and is not advanced, but swiping is unlocked so the user can go on.
        assertFalse(pager.isUserInputEnabled());
        ReadingRuns.answerPermissionRequest(activity, shadowOf(activity).getLastRequestedPermission(),
                PackageManager.PERMISSION_DENIED);
        assertEquals("Location", firstText(activity));
        assertTrue(pager.isUserInputEnabled());
        swipe(pager);
        assertEquals("Camera", firstText(activity));

        // Onboarding done but the EULA not accepted: only the legal page.
        Settings.setShowOnboarding(app, false);
        activity = launch();
        assertEquals("Terms and privacy", firstText(activity));
        activity.findViewById(R.id.eulaUrlTextView).performClick();
        idle();
        // The EULA opens in a dialog whose WebView receives its text through loadDataWithBaseURL.
        WebView eula = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertTrue(shadowOf(eula).getLastLoadDataWithBaseURL().data.contains("End User License Agreement"));
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.privacyPolicyUrlTextView).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The privacy policy link opens the URL from resources in a browser through ACTION_VIEW.
        assertEquals(app.getString(R.string.privacy_policy_url), browser.getDataString());

        // Drops any started intents still queued, so the check after Decline sees only what
        // Decline starts.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.declineButton).performClick();
        idle();
        // Decline shows the declined message and keeps the activity open, with nothing started and
        // the EULA still not accepted.
        assertTrue(shows(activity, app.getString(R.string.user_declined_legal)));
        assertFalse(Settings.hasAcceptedEula(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Onboarding replayed after acceptance: Done only, which opens the main screen.
        Settings.setHasAcceptedEula(app, true);
        Settings.setShowOnboarding(app, true);
        activity = launch();
        assertEquals("Welcome", firstText(activity));
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(6).view.performClick();
        idle();
        assertFalse(shows(activity, "Accept"));
        assertTrue(shows(activity, app.getString(R.string.onboarding_done)));
        activity.findViewById(R.id.doneButton).performClick();
        assertEquals(GammaPixActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Settings.showOnboarding(app));
    }

    private FragmentActivity launch()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(LaunchActivity.class.getName(), name);
        FragmentActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /** A finger drawn from right to left across the pager. */
    private static void swipe(View pager)
    {
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        // The gesture starts 10 px in from the right edge and moves one twelfth of the width per
        // step; for a width of 1200 it goes from x=1190 in ten 100 px moves to x=190, with one
        // move every 10 ms and the lift at 110 ms.
        int x = pager.getWidth() - 10;
        int step = pager.getWidth() / 12;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
        {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
        idle();
    }

    private static void idle()
    {
        // idleFor advances the clock two seconds and runs delayed tasks such as page scrolling,
        // which a plain idle would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The first text the user sees on the screen: the page's title. */
    private static String firstText(Activity activity)
    {
        return MainScreen.textsOnScreen(activity).get(0);
    }

    private static boolean shows(Activity activity, String text)
    {
        // The list's contains compares whole strings, so the text must match a view's text exactly
        // and not only part of it.
        return MainScreen.textsOnScreen(activity).contains(text);
    }
}
