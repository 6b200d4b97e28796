/*
 * Calls the boot receiver declared in the manifest with boot actions, then checks the results
 * through the application shadow. Old preferences are migrated, and the service named by
 * AppConfig.SERVICE_CLASS starts and runs in the foreground. When camera and location are missing,
 * a permissions notification is posted instead of starting the service. The legal page opens only
 * when the kiosk setting is on in cargo or radon mode. AppConfig is process-wide, so normalMode
 * restores its three fields after each test.
 */
package com.alteno.gammapix;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.alteno.AppConfig;
import com.alteno.gammapixapp.activity.LegalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The boot broadcast upgrades old settings, starts the service and, in kiosk mode, opens the legal page. */
@RunWith(RobolectricTestRunner.class)
public class GammaPixBootReceiverTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void normalMode()
    {
        AppConfig.get().CARGO_MODE = false;
        AppConfig.get().RADON_MODE = false;
        AppConfig.get().SERVICE_CLASS = GammaPixService.class;
    }

    @Test
    public void bootUpgradesOldSettingsAndStartsTheService() throws Exception
    {
        // Camera and fine location are granted, which the kiosk test shows the service start
        // needs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Seeds the old preferences file with a countdown of 7 and a licence hash of 5.
        app.getSharedPreferences("tritiumPreferences", Context.MODE_PRIVATE).edit()
                .putInt("countdown", 7).putInt("licenseFileHashCode", 5).commit();

        boot(Intent.ACTION_BOOT_COMPLETED);

        // The countdown moves into the current settings, and the old file must be left empty.
        assertEquals(7, Settings.getCountdownSec(app));
        assertTrue(app.getSharedPreferences("tritiumPreferences", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GammaPixService.class.getName(), started.getComponent().getClassName());
        // Runs the started intent through create and startCommand (flags 0, start id 1) so the
        // foreground notification is posted.
        GammaPixService service = Robolectric.buildService(GammaPixService.class, started).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_monitoring_radiation), shadowOf(foreground).getContentText());
        // Kiosk mode is off here, so no activity opens.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the service AppConfig names is the one started
        AppConfig.get().SERVICE_CLASS = GammaPixSimService.class;
        // Booting again with another SERVICE_CLASS must start that class instead.
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(GammaPixSimService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void kioskModeOpensLegalPageAndMissingPermissionsOnlyNotify() throws Exception
    {
        // The kiosk switch lives in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Settings.KEY_PREF_ENABLE_KIOSK_MODE, true).commit();

        // Without camera and location the service is not started; a notification asks for them.
        // Outside cargo and radon mode the kiosk setting opens nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Only the notification permission is granted, so camera and location stay missing; the
        // locked-boot action is handled like a normal boot.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ask = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.permissions_required_title), shadowOf(ask).getContentTitle());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With cargo mode on and the kiosk switch still on, boot opens the legal page.
        AppConfig.get().CARGO_MODE = true;
        boot(Intent.ACTION_BOOT_COMPLETED);
        Intent legal = shadowOf(app).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
        // Starting an activity from a receiver's non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((legal.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LegalActivity page = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        WebView eula = page.findViewById(com.alteno.gammapixapp.R.id.contentWebView);
        // The page loads the agreement HTML through loadDataWithBaseURL.
        assertTrue(shadowOf(eula).getLastLoadDataWithBaseURL().data.contains("End User License Agreement"));

        // Radon mode is a kiosk too; with the kiosk setting off nothing opens.
        AppConfig.get().CARGO_MODE = false;
        AppConfig.get().RADON_MODE = true;
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(LegalActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Settings.KEY_PREF_ENABLE_KIOSK_MODE, false).commit();
        // Radon mode with the kiosk switch off must open nothing.
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Delivers the broadcast to the receiver the manifest declares for boot, as Android does. */
    private void boot(String action) throws Exception
    {
        // The receiver is found by the plain boot action whatever action is delivered, and the
        // first match is used. It is then built by reflection from the manifest name, so a
        // receiver that is renamed or not registered fails the assert. onReceive gets the
        // requested action, such as LOCKED_BOOT_COMPLETED.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        String name = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name;
        assertEquals(GammaPixBootReceiver.class.getName(), name);
        ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(app, new Intent(action));
    }
}
