/*
 * Lets an unregistered device register with a device name and a 16-character license key typed as
 * four hyphen-separated groups, and sends an already registered device straight to LaunchActivity.
 * onCreate sets up the form and its input filters. afterTextChanged reformats the key on every
 * edit, and sLetterFilter rejects anything but digits, capitals and hyphens in their slots.
 * buttonNext, or autoRegisterTask in Radon mode, shows a non-cancelable progress dialog and starts
 * RegisterTask, which verifies the license on a background thread, stores the licensing results in
 * Settings and then calls onPostExecute on the UI thread. That method dismisses the shared
 * mProgressDialog, then either records the registration and launches, or shows the collected error
 * messages.
 */
package com.alteno.gammapixapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alteno.AppConfig;
import com.alteno.gammapix.GcmClient;
import com.alteno.gammapix.Licensing;
import com.alteno.gammapix.Registration;
import com.alteno.gammapix.RegistrationResponse;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.kotlin.LaunchActivity;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device with a name and a license key, then hands off to LaunchActivity
 */
public class RegistrationActivity extends Activity implements TextWatcher, View.OnTouchListener
{
    /**
     * True while afterTextChanged is rewriting the key text, so the change events raised by its
     * own clear and append are ignored.
     */
    private boolean mIsFormatting;
    private EditText mNameEditText;
    private EditText mKeyEditText;
    /**
     * Created by buttonNext or autoRegisterTask and dismissed by RegisterTask.onPostExecute; each
     * registration attempt replaces it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Key sent by autoRegisterTask and shown in the key field in Radon mode.
     */
    private static final String mRadonRegistrationKey = "XXXX-XXXX-XXXX-XXXX";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A registered app never shows the form; it goes straight to registrationSuccessful, which
        // finishes this activity.
        boolean okToContinue = Settings.isAppRegistered(this);
        if (!okToContinue)
        {
            setContentView(R.layout.activity_registration);

            // The deactivation notice is only a toast; the form is still set up below.
            if (Settings.isDeviceDeactivated(this))
            {
                showToast(getString(R.string.store_device_deactivated));
            }

            mNameEditText = findViewById(R.id.input_name);
            mKeyEditText = findViewById(R.id.input_key);

            TextView storeLinkText = findViewById(R.id.storeLinkText);
            TextView regInstructText = findViewById(R.id.regInstructText);

            // Both fields start from whatever name and key Settings already holds.
            mNameEditText.setText(Settings.getDeviceName(this));
            mKeyEditText.setText(Settings.getAppKey(this));

            if (regInstructText != null)
                regInstructText.setText(getString(R.string.app_name) + " " + getString(R.string.instructions_registration));

            if (storeLinkText != null)
                storeLinkText.setOnTouchListener(this);

            // The name filter only strips newlines, so a name is always a single line.
            mNameEditText.setFilters(new InputFilter[]{deviceNameInputFilter});

            // Filters run in order, so AllCaps uppercases letters before sLetterFilter checks
            // them; the 19-character cap fits 16 key characters plus three hyphens.
            mKeyEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(19), sLetterFilter});
            // Visible-password input with no suggestions keeps the keyboard from autocorrecting or
            // masking the key.
            mKeyEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            // The hyphens are inserted by this activity itself, in afterTextChanged.
            mKeyEditText.addTextChangedListener(this);

            // Radon mode registers automatically with a random name and the fixed key instead of
            // waiting for the user to press Next.
            if (AppConfig.get().RADON_MODE)
            {
                mNameEditText.setInputType(129);
                mKeyEditText.setInputType(129);


                // The task starts on its own thread before the fields are filled, and the name it
                // sends is a separate UUID from the one put in the name field.
                autoRegisterTask();
                mNameEditText.setText(String.valueOf(UUID.randomUUID()));
                mKeyEditText.setText(mRadonRegistrationKey);
            }
        }
        else
        {
            registrationSuccessful();
        }
    }

    /**
     * Passes on any extras that started this activity so LaunchActivity receives them, then
     * finishes so Back does not return to the form.
     */
    private void registrationSuccessful()
    {
        Intent intent = new Intent(this, LaunchActivity.class);
        Intent i = getIntent();
        if (i != null)
        {
            Bundle extras = i.getExtras();
            if (extras != null)
            {
                intent.putExtras(extras);
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Display a toast
     *
     * @param message Message of the toast as a String
     */
    void showToast(String message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Closes only this activity, after telling the user that registration is required.
     */
    public void buttonCancel(View view)
    {
        showToast(getString(R.string.must_register));
        finish();
    }

    /**
     * Starts a registration only when the trimmed name is non-empty and the key has the full 19
     * characters; otherwise the failing field shows an inline error. A name error sets the error
     * flag, which blocks registration even when the key is valid.
     */
    public void buttonNext(View view)
    {
        String deviceName = mNameEditText.getText().toString().trim();
        String key = mKeyEditText.getText().toString().trim();
        boolean error = false;

        if (deviceName.isEmpty())
        {
            mNameEditText.setError(getResources().getString(R.string.input_name_error_empty));
            error = true;
        }

        if (key.isEmpty())
        {
            mKeyEditText.setError(getResources().getString(R.string.input_key_empty));
        }
        else if (key.length() < 19)
        {
            // A key under 19 characters has not filled all four groups, e.g. ABCD-EFGH is only 9.
            mKeyEditText.setError(getResources().getString(R.string.input_key_short));
        }
        else if (!error)
        {
            Registration registration = new Registration(this, key, deviceName);
            // The dialog cannot be cancelled, so the user waits until RegisterTask's onPostExecute
            // dismisses it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(getText(R.string.caption_registering));
            mProgressDialog.setMessage(getText(R.string.reg_progress_start));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            // The constructor starts the background thread itself, so the object needs no
            // reference kept.
            new RegisterTask(this, key, deviceName, registration);
        }
    }

    /**
     * Same steps as buttonNext, but with a fresh random UUID as the name, the fixed Radon key and
     * no key-length check.
     */
    public void autoRegisterTask()
    {
        String deviceName = String.valueOf(UUID.randomUUID());
        String key = mRadonRegistrationKey;
        boolean error = false;

        if (deviceName.isEmpty())
        {
            mNameEditText.setError(getResources().getString(R.string.input_name_error_empty));
            error = true;
        }

        if (!error)
        {
            Registration registration = new Registration(this, key, deviceName);
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(getText(R.string.caption_registering));
            mProgressDialog.setMessage(getText(R.string.reg_progress_start));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            new RegisterTask(this, key, deviceName, registration);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Make sure we ignore calls to afterTextChanged caused by the work done below
        if (mIsFormatting)
        {
            return;
        }
        mIsFormatting = true;

        // Place hyphens every four characters
        int selectionStart = Selection.getSelectionStart(s);
        // Hyphens are stripped and re-added at fixed positions, so the text always reads as groups
        // of four separated by hyphens, up to its current length.
        String str = s.toString();
        int countBefore = 0;

        // Count how many hyphens precede the cursor
        for (int i = 0; i < str.length() && i < selectionStart; i++)
        {
            if (str.charAt(i) == '-')
            {
                countBefore++;
            }
        }

        // Remove all existing hyphens
        str = str.replace("-", "");
        int len = str.length();

        // For example, typing E after ABCD gives ABCDE with len 5, which becomes ABCD-E.
        if (len >= 5)
        {
            // Place the first hyphen after the first four characters
            str = str.substring(0, 4) + "-" + str.substring(4);
        }

        // Place the next hyphen after eight characters of string written thus far
        if (len >= 9)
        {
            // Index 9 already counts the hyphen inserted at 4: ABCDEFGHI becomes ABCD-EFGH-I.
            str = str.substring(0, 9) + "-" + str.substring(9);
        }

        // Place the next hyphen after another four characters are written
        if (len >= 13)
        {
            // Index 14 likewise counts both earlier hyphens.
            str = str.substring(0, 14) + "-" + str.substring(14);
        }

        len = str.length();
        // In the ABCD-E example the cursor was at 5, countBefore is 0 and countAfter is 1 because
        // the new hyphen sits at index 4, so the cursor moves to 6, after the E.
        int countAfter = 0;
        // Count how many hyphens precede the position where the cursor will be placed
        for (int i = 0; i < str.length() && i < selectionStart; i++)
        {
            if (str.charAt(i) == '-')
            {
                countAfter++;
            }
        }

        // Set the new cursor position relative to the number of hyphens before the original cursor
        // before and after the new hyphens were inserted.
        int newSelectionStart = selectionStart + countAfter - countBefore;
        // Replacing the whole content calls this method again (stopped by mIsFormatting) and
        // passes the text through the key filters starting at position 0, so the re-added hyphens
        // land at 4, 9 and 14, where sLetterFilter accepts them.
        s.clear();
        s.append(str);
        // Clamped into 0..len so setSelection always gets an index inside the new text.
        if (newSelectionStart < 0)
        {
            newSelectionStart = 0;
        }
        if (newSelectionStart > len)
        {
            newSelectionStart = len;
        }
        Selection.setSelection(s, newSelectionStart);

        mIsFormatting = false;
    }

    /**
     * Accepts an insertion only if every character is a digit, an uppercase letter, or a hyphen
     * landing at position dstart + i of 4, 9 or 14. A single bad character rejects the whole
     * inserted text by returning empty, while null keeps it unchanged; typing a hyphen at position
     * 3, for example, is rejected.
     */
    static final InputFilter sLetterFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            for (int i = start; i < end; i++)
            {
                char c = source.charAt(i);
                if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z')
                {
                    // Character is acceptable
                    continue;
                }
                else if ((c == '-') && (((dstart + i) == 4) || ((dstart + i) == 9) || ((dstart + i) == 14)))
                {
                    // Character is acceptable
                    continue;
                }
                else
                {
                    // This is not an acceptable character; don't allow it
                    return "";
                }
            }

            // All characters were acceptable
            return null;
        }
    };

    /**
     * Newlines are removed from the inserted text rather than the text being rejected, so pressing
     * Enter or pasting several lines leaves a single-line name; without a newline, null keeps the
     * input as typed.
     */
    static final InputFilter deviceNameInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            for (int i = start; i < end; i++)
            {
                char c = source.charAt(i);
                if (c == '\n')
                {
                    return source.toString().replace("\n", "");
                }
            }

            return null;
        }
    };

    /**
     * Opens the store page as soon as the link is pressed and reports every touch event as
     * consumed; on release it calls performClick so the view's click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                sendStoreWebPageIntent();
                return true;
            }

            case MotionEvent.ACTION_UP:
            {
                v.performClick();
                return true;
            }
        }

        return true;
    }

    /**
     * The view intent is started only when some installed app can handle it, so startActivity is
     * never reached without a handler.
     */
    public void sendStoreWebPageIntent()
    {
        Uri uri = Uri.parse(getString(R.string.store_url));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    /**
     * Shows an alert whose only button dismisses it; the activity and the form stay as they are.
     */
    private void showFatalError(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title)
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(getText(R.string.button_ok), (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs one registration attempt: the constructor immediately starts a thread running
     * doInBackground, which posts its JSON result string to onPostExecute on the UI thread.
     * mContext is the activity itself.
     */
    class RegisterTask
    {
        private final Context mContext;
        private final String mDeviceName;
        private final String mKey;
        private final Registration mRegistration;

        public RegisterTask(Context context, String key, String deviceName, Registration registration)
        {
            mContext = context;
            mDeviceName = deviceName;
            mKey = key;
            mRegistration = registration;
            new Thread(() -> doInBackground()).start();
        }

        /**
         * Builds the response object from the Registration, verifies the generated license XML
         * against the key and records status_code. Status 0 means a valid license, and only then
         * are expiry, group ID and upload URL stored in Settings and added to the JSON. The loop
         * ends once a non-empty JSON string exists or the counter runs out, so at most three
         * passes run, with counter at 2, 1 and 0.
         */
        protected String doInBackground(String... args)
        {
            final String TAG = "RegisterTask";
            int counter = 2;
            String temp = "";
            JSONObject obj;

            // Retry while no response was produced, up to two extra attempts
            while (true)
            {
                obj = RegistrationResponse.createResponse(mRegistration);
                try
                {
                    String xmlLicense = mRegistration.generateXml();
                    Licensing licensing = new Licensing();
                    int status = licensing.verifyLicense(getApplicationContext(), xmlLicense, mKey);
                    obj.put("status_code", status);

                    if (status == 0)
                    {
                        Context context = getApplicationContext();
                        Settings.setLicenseExpiry(mContext, licensing.getExpiry());
                        // Reads the stored expiry back so the JSON carries the value Settings now
                        // holds.
                        obj.put("expires", Settings.getLicenseExpiry(mContext));
                        String origGroupId = Settings.getGroupId(context);
                        String groupId = licensing.getGroupId();
                        Settings.setGroupId(context, groupId);
                        Utilities.Log("groupId will now be " + groupId + ", groupId was " + origGroupId);
                        String key = licensing.getUploadUrl();
                        Utilities.Log("setting uploadUrl to " + key);
                        if (key != null)
                        {
                            Settings.setUploadUrl(context, key);
                        }

                        // A changed group ID makes GcmClient recheck its registration, but only
                        // when the build supports remote control and Settings has it enabled.
                        if (!groupId.equals(origGroupId))
                        {
                            if (AppConfig.get().REMOTE_CONTROL)
                            {
                                if (Settings.isRemoteControlEnabled(context))
                                {
                                    Utilities.Log("checking registration because group ID has changed");
                                    GcmClient client = new GcmClient();
                                    client.checkRegistration(context, true);
                                }
                            }
                        }
                        obj.put("group_id", Settings.getGroupId(mContext));
                    }

                    temp = obj.toString();
                }
                catch (JSONException e)
                {
                }

                Utilities.LogDetailed(TAG, "doInBackground", "response: " + temp);

                // temp stays empty only when a JSONException is thrown before it is set, and that
                // leads to another pass.
                if (counter <= 0 || !temp.isEmpty())
                {
                    final String result = temp;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onPostExecute(result);

                        }
                    });
                    return temp;
                }
                counter--;
            }
        }

        /**
         * Runs on the UI thread and always dismisses the progress dialog first.
         */
        protected void onPostExecute(String responseString)
        {
            final String TAG = "RegisterTask";
            RegistrationResponse response = new RegistrationResponse(responseString);
            mProgressDialog.dismiss();

            if (response.isOk())
            {
                // Times are in Unix seconds with a 14-day grace period: a key that expired 10 days
                // ago gives diff = -10 + 14 = 4 days of seconds and is not expired, while one from
                // 15 days ago gives -1 day and is expired.
                long now = (System.currentTimeMillis() / 1000);
                long expiry = response.getExpiry();
                long diff = expiry - now + TimeUnit.DAYS.toSeconds(14);

                boolean isExpired = (diff < 0);

                Utilities.LogDetailed(TAG, "onPostExecute", "expiry: " + Utilities.unixTimeToDate(expiry) + ", now: " + Utilities.getTimestampNow());
                if (isExpired)
                {
                    showFatalError(getString(R.string.caption_registration_error), getString(R.string.caption_registration_error_key_expired));
                }
                else
                {
                    // This is the only place the app becomes registered, with key, name, group and
                    // expiry kept in Settings.
                    Settings.registerApp(mContext, mKey, mDeviceName, response.getGroup(), response.getExpiry());
                    registrationSuccessful();
                }
            }
            else
            {
                // Each failure reason adds its message on its own line, so a taken name plus an
                // invalid key gives two lines.
                String errorMessage = "";
                if (response.isNameTaken())
                    errorMessage = errorMessage + getString(R.string.caption_registration_error_name_taken);
                if (response.isExpired())
                {
                    if (!errorMessage.isEmpty())
                        errorMessage = errorMessage + "\n";
                    errorMessage = errorMessage + getString(R.string.caption_registration_error_key_expired);
                }
                if (response.isKeyInvalid())
                {
                    if (!errorMessage.isEmpty())
                        errorMessage = errorMessage + "\n";
                    errorMessage = errorMessage + getString(R.string.caption_registration_error_key_invalid);
                }
                if (response.isKeyLimit())
                {
                    if (!errorMessage.isEmpty())
                        errorMessage = errorMessage + "\n";
                    errorMessage = errorMessage + getString(R.string.caption_registration_error_key_limit);
                }
                if (response.isProductMismatch())
                {
                    if (!errorMessage.isEmpty())
                        errorMessage = errorMessage + "\n";
                    errorMessage = errorMessage + getString(R.string.caption_registration_error_key_mismatch);
                }
                // A missing response replaces every earlier message with the network error.
                if (response.isNoResponse())
                    errorMessage = getString(R.string.caption_registration_error_network);

                Utilities.LogDetailed(TAG, "onPostExecute", "Status = " + response.getStatus());
                showFatalError(getString(R.string.caption_registration_error), errorMessage);
                // In Radon mode the failure screen replaces the instructions, clears the store
                // link and swaps Cancel and Next for Try Again.
                if (AppConfig.get().RADON_MODE)
                {
                    onRegistrationFailureTask();
                }

            }
        }

        /**
         * Looks up views on the activity and skips any that the layout does not have.
         */
        private void onRegistrationFailureTask()
        {
            TextView storeLinkText = findViewById(R.id.storeLinkText);
            TextView regInstructText = findViewById(R.id.regInstructText);

            if (regInstructText != null)
                regInstructText.setText(getString(R.string.instructions_registration_failed));

            if (storeLinkText != null)
                storeLinkText.setText("");

            Button cancelButton = findViewById(R.id.registrationButtonCancel);

            if (cancelButton != null)
                cancelButton.setVisibility(View.GONE);

            Button nextButton = findViewById(R.id.registrationButtonNext);

            if (nextButton != null)
                nextButton.setVisibility(View.GONE);

            Button tryAgainButton = findViewById(R.id.registrationButtonTryAgain);

            if (tryAgainButton != null)
                tryAgainButton.setVisibility(View.VISIBLE);
        }
    }
}
