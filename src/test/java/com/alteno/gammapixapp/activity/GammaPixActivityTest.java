/*
 * Exercises GammaPixActivity under Robolectric. It covers how the splash screen hands over to it,
 * its four tabs and pager, the settings menu, when it binds and unbinds the service, and the
 * permission requests that the Detect tab's Continue button starts. Every test begins with the
 * EULA accepted and onboarding turned off. The service's state machine answers on its own thread,
 * so screen texts are awaited with showsSoon, which alternates real sleeps with draining the main
 * looper. idle() only advances the main looper's clock.
 */
package com.alteno.gammapixapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.alteno.MainScreen;
import com.alteno.ReadingRuns;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

/** The main screen from the splash screen, and the permissions asked from the Detect tab. */
@RunWith(RobolectricTestRunner.class)
public class GammaPixActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test and marks the EULA accepted and onboarding as not to be shown.
     */
    @Before
    public void onboarded()
    {
        Settings.setHasAcceptedEula(app, true);
        Settings.setShowOnboarding(app, false);
    }

    @Test
    public void splashOpensMainScreenWithTabsBoundServiceAndSettingsMenu() throws Exception
    {
        // a splash left at once (Back) opens nothing
        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash is paused, stopped and destroyed at once; after 1.5 s of real time and a
        // drained looper, it must have started no activity.
        left.pause().stop().destroy();
        Thread.sleep(1500);
        idle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent main = null;
        // Polls up to 50 times, 100 ms apart (about 5 s), for the splash to start its next
        // activity.
        for (int i = 0; i < 50 && main == null; i++)
        {
            Thread.sleep(100);
            idle();
            main = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(GammaPixActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        GammaPixActivity activity = start(main).get();
        ActionBar bar = activity.getActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++)
        {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("RECORDS", "DETECT", "MAP", "ABOUT"), tabs);
        // Index 1 is DETECT, the tab selected when the screen opens.
        assertEquals(1, bar.getSelectedNavigationIndex());

        // The service is started, and bound: the Detect tab shows the screen its state machine asks for.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GammaPixService.class.getName(), service.getComponent().getClassName());
        // The start intent's source extra must be 42; the key is written out here as a literal.
        assertEquals(42, service.getIntExtra("com.alteno.gammapix.source", -1));
        assertTrue(showsSoon(activity, "Permissions needed"));

        ViewPager pager = activity.findViewById(R.id.pager);
        // Selecting a tab moves the pager, and moving the pager selects the tab; both directions
        // are checked.
        bar.getTabAt(3).select();
        idle();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(0);
        idle();
        assertEquals(0, bar.getSelectedNavigationIndex());

        // The settings menu item must be handled and must start SettingsActivity, which must then
        // stay open.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void bindingOutlivesOwnScreensButNotLeavingTheApp()
    {
        ActivityController<GammaPixActivity> controller = start(new Intent(app, GammaPixActivity.class));
        // One connection is bound once the main screen is up.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Opening Settings first means the following stop must not unbind the service.
        assertTrue(shadowOf(controller.get()).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0));
        controller.pause().stop();
        assertEquals(0, shadowOf(app).getUnboundServiceConnections().size());
        // After a restart and resume, one bound connection is reported.
        controller.restart().resume();
        idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // A stop that does not come from opening one of the app's own screens unbinds once.
        controller.pause().stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void continueAsksEachPermissionInTurnThenShowsTheStartScreen() throws Exception
    {
        GammaPixActivity activity = start(new Intent(app, GammaPixActivity.class)).get();
        assertTrue(showsSoon(activity, "Permissions needed"));
        // Continue starts the chain of permission requests.
        activity.findViewById(R.id.continueButton).performClick();
        List<String> asked = new ArrayList<>();
        ShadowActivity.PermissionsRequest last = null;
        // Each granted answer makes the activity request the next permission; the loop stops when
        // an answer leaves the last request unchanged, so asked holds the permissions in request
        // order.
        for (ShadowActivity.PermissionsRequest r; (r = shadowOf(activity).getLastRequestedPermission()) != last; )
        {
            asked.add(r.requestedPermissions[0]);
            ReadingRuns.answerPermissionRequest(activity, last = r, PackageManager.PERMISSION_GRANTED);
        }
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS), asked);
        // Once all four are granted, the Detect tab moves on to the Start screen.
        assertTrue(showsSoon(activity, "Start"));
        assertFalse(shows(activity, "Permissions needed"));
    }

    @Test
    public void deniedPermissionShowsRationaleOrSendsToAppSettings() throws Exception
    {
        GammaPixActivity activity = start(new Intent(app, GammaPixActivity.class)).get();
        assertTrue(showsSoon(activity, "Permissions needed"));
        activity.findViewById(R.id.continueButton).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        // Android may still ask: the rationale, and OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With a rationale allowed, a denial shows the location rationale, and its OK button
        // requests the same permission again as a new request.
        ReadingRuns.answerPermissionRequest(activity, first, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_location_rationale), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertTrue(again != first);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, again.requestedPermissions[0]);

        // Denied for good: OK opens the app's system settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // With the rationale no longer allowed, a denial shows the denied-for-good message
        // instead.
        ReadingRuns.answerPermissionRequest(activity, again, PackageManager.PERMISSION_DENIED);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_denied_location), shadowOf(dialog).getMessage());
        // Clears activities started earlier, so the next one read is the settings page.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The Detect tab still shows Permissions needed after the settings page is opened.
        assertTrue(shows(activity, "Permissions needed"));
    }

    /** Starts the main screen; Android binds the activity to the service that the code starts. */
    private ActivityController<GammaPixActivity> start(Intent intent)
    {
        // Only the controller is kept from MainScreen.start's result, and it is returned after two
        // seconds of main looper time.
        ActivityController<GammaPixActivity> controller = MainScreen.start(intent).controller;
        idle();
        return controller;
    }

    private static void idle()
    {
        // Advances the main looper's clock by two seconds, running any delayed tasks that fall due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The service's state machine answers from its own thread. */
    private static boolean showsSoon(Activity activity, String text) throws InterruptedException
    {
        // Up to 100 tries, 50 ms apart (about 5 s in all); returns false if the text never
        // appears.
        for (int i = 0; i < 100 && !shows(activity, text); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shows(activity, text);
    }

    private static boolean shows(Activity activity, String text)
    {
        // Looks the text up among the texts that MainScreen collects from the activity's screen.
        return MainScreen.textsOnScreen(activity).contains(text);
    }
}
