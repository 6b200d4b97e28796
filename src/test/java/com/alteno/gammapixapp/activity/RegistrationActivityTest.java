/*
 * Exercises the registration screen: validation of the name and key fields, formatting of the key
 * as it is typed, the error dialog after a refused key, cancelling, and a rotation while the
 * registration request is in flight. Both tests submit the key AB12CD34EF56GH78 and expect the
 * "not valid" dialog. The result arrives after the click returns, so the tests wait for it with
 * idleUntil instead of asserting right away.
 */
package com.alteno.gammapixapp.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alteno.MainScreen;
import com.alteno.gammapix.Settings;
import com.alteno.gammapixapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private static String error(RegistrationActivity activity, int id)
    {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // getError is null when no error is set, and the helper keeps that null instead of turning
        // it into the string "null".
        return error == null ? null : error.toString();
    }

    @Test
    public void nameAndKeyAreCheckedAndTheRefusingLicenceKitGetsTheErrorDialog()
    {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(app, RegistrationActivity.class)).setup().get();
        assertEquals(app.getString(R.string.app_name)
                        + " must be registered before use. Enter a name for this device and your license key.",
                ((TextView) activity.findViewById(R.id.regInstructText)).getText().toString());
        EditText name = activity.findViewById(R.id.input_name);
        EditText key = activity.findViewById(R.id.input_key);

        // With both fields empty, each field gets its own error and no request is made.
        activity.findViewById(R.id.registrationButtonNext).performClick();
        assertEquals("Enter a device name", error(activity, R.id.input_name));
        assertEquals("Enter the license key", error(activity, R.id.input_key));

        name.setText("Phone one");
        // The text is reformatted as it is entered: "ab12cd" becomes upper case with a dash after
        // every four characters, giving "AB12-CD".
        key.setText("ab12cd");
        assertEquals("AB12-CD", key.getText().toString());
        activity.findViewById(R.id.registrationButtonNext).performClick();
        // Six key characters fail the length check before any request is sent.
        assertEquals("The license key is too short", error(activity, R.id.input_key));

        key.setText("AB12CD34EF56GH78");
        assertEquals("AB12-CD34-EF56-GH78", key.getText().toString());
        activity.findViewById(R.id.registrationButtonNext).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait also checks the title to skip the
        // progress dialog and stop only at the error dialog.
        MainScreen.idleUntil("the registration error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Registration Error".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Registration Error", shadowOf(dialog).getTitle().toString());
        assertEquals("The license key is not valid.", shadowOf(dialog).getMessage().toString());
        assertFalse(Settings.isAppRegistered(app));
        // A refused key leaves the app unregistered and starts no next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancel shows a toast and finishes, and the app is still not registered.
        activity.findViewById(R.id.registrationButtonCancel).performClick();
        assertEquals("You must register to use this app.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(Settings.isAppRegistered(app));
    }

    @Test
    public void turningTheScreenWhileRegisteringKeepsTheScreenThatGetsTheResult()
    {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(
                RegistrationActivity.class, new Intent(app, RegistrationActivity.class)).setup();
        RegistrationActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.input_name)).setText("Phone one");
        ((EditText) activity.findViewById(R.id.input_key)).setText("AB12CD34EF56GH78");
        activity.findViewById(R.id.registrationButtonNext).performClick();
        // The click shows a progress dialog while the request runs; it is kept so the test can
        // check later that it was dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        RuntimeEnvironment.setQualifiers("+land");
        // controller.get() still returns the same instance, which is not destroyed, so the
        // rotation reaches the running activity instead of recreating it; the result dialog and
        // the dismissed progress dialog belong to that same screen.
        controller.configurationChange();
        MainScreen.idleUntil("the registration result", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(activity, controller.get());
        assertFalse(activity.isDestroyed());
        assertFalse(progress.isShowing());
        assertEquals("The license key is not valid.", shadowOf(dialog).getMessage().toString());
    }
}
