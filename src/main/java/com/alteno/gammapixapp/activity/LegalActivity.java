/*
 * Gatekeeps the EULA before the rest of the app. If Settings says it must still be shown, the raw
 * EULA HTML is rendered, and the agree and disagree buttons stay hidden and disabled until the
 * user scrolls to the bottom of the LegalScrollView. Otherwise the screen forwards straight to
 * PrivacyConsentActivity with any incoming extras and finishes. The scroll listener is attached
 * one second after the page finishes loading, and its bottom event reveals the buttons. Agreeing
 * stores the acceptance and moves on; disagreeing or pressing Back starts a background consent
 * upload and closes without continuing.
 */
package com.alteno.gammapixapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.legacy.SettingsUpdgrade;
import com.alteno.gammapixapp.LegalScrollView;
import com.alteno.gammapixapp.R;

public class LegalActivity extends Activity implements View.OnClickListener, LegalScrollView.BottomEventListener
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        TextView textView = findViewById(R.id.captionTextView);
        WebView webView = findViewById(R.id.contentWebView);
        // An ARGB colour with alpha 0xA0 out of 0xFF: a translucent black that dims whatever lies
        // behind the layout.
        findViewById(R.id.mainLinearLayout).setBackgroundColor(0xA0000000);

        // The buttons start hidden and disabled so the user cannot answer before reaching the end
        // of the text; onBottomEvent is the only place that turns them back on.
        EnableButtons(false);

        // Runs before Settings.showEula is read, so whatever it adjusts is in place for that
        // check.
        SettingsUpdgrade.checkOldEulaSettings(this);

        // if this screen doesn't need to be shown anymore then just continue onto the next class
        if (Settings.showEula(this))
        {
            textView.setText(getString(R.string.caption_eula));
            try
            {
                String text = Utilities.readResRawTextFileUtf8(this, R.raw.eula);

                // The charset is given as the encoding so the UTF-8 file renders correctly.
                webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        // once the page has loaded, listen for the user
                        // scrolling to the bottom of the scroll view
                        new Handler().postDelayed(() -> {
                            // Runs on a Handler bound to the thread that called onPageFinished,
                            // one second after load. If the listener is never attached, the
                            // buttons never appear and only Back or closing the app leaves the
                            // screen.
                            LegalScrollView scrollView = findViewById(R.id.legalScrollView);
                            scrollView.AddListener(LegalActivity.this);
                        }, 1000);

                    }
                });
            }
            catch (Exception e)
            {
                // can't set text, activity still useful
            }

            // set click listeners
            findViewById(R.id.agreeButton).setOnClickListener(this);
            findViewById(R.id.disagreeButton).setOnClickListener(this);

            // let them know to scroll down
            ShowToast(getString(R.string.scroll_down));
        }
        else
        {
            // start activity and finish this one
            Intent cameraIntent = new Intent(this, getNextClass());
            // The extras are forwarded so whatever the launcher passed reaches the privacy screen
            // unchanged.
            Intent intent = getIntent();
            if (intent != null)
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                    cameraIntent.putExtras(bundle);
            }
            startActivity(cameraIntent);
            // Finishing removes this skipped screen from the back stack, so Back from the next
            // screen does not return here.
            finish();
        }
    }

    /**
     * Visibility and enabled state change together; INVISIBLE, unlike GONE, keeps the buttons'
     * layout space, so the screen does not shift when they appear.
     */
    private void EnableButtons(boolean enable)
    {
        Button agreeButton = findViewById(R.id.agreeButton);
        Button disagreeButton = findViewById(R.id.disagreeButton);

        if (enable)
        {
            agreeButton.setVisibility(View.VISIBLE);
            disagreeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            agreeButton.setVisibility(View.INVISIBLE);
            disagreeButton.setVisibility(View.INVISIBLE);
        }

        agreeButton.setEnabled(enable);
        disagreeButton.setEnabled(enable);
    }

    private Class getNextClass()
    {
        return PrivacyConsentActivity.class;
    }

    void ShowToast(String text)
    {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        UIStateFactory.getInstance().activate();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        UIStateFactory.getInstance().deactivate();
    }

    /**
     * Backing out uploads the consent state and closes the screen without agreeing.
     */
    @Override
    public void onBackPressed() {
        uploadConsent();
        finish();
    }

    private void uploadConsent() {
        // The upload runs on a new thread that is started and never joined, so the caller goes on
        // to finish() at once and any failure inside uploadConsent is not seen here.
        Thread readingsPersistenceManager = new Thread(() -> {
            ReadingsManager.uploadConsent(this);
        });
        readingsPersistenceManager.start();
    }

    @Override
    public void onClick(View buttonView)
    {
        if (buttonView.getId() == R.id.agreeButton)
        {
            // The acceptance is stored before navigating. Unlike the skip path in onCreate, the
            // incoming extras are not forwarded here.
            Settings.disableEula(this);
            Settings.setHasAcceptedEula(this, true);

            // start the next activity and finish this one
            Intent cameraIntent = new Intent(this, getNextClass());
            startActivity(cameraIntent);
            finish();
        }
        else if (buttonView.getId() == R.id.disagreeButton)
        {
            // The consent upload starts on its own thread, then the toast is shown and the screen
            // closes without starting any next screen.
            uploadConsent();
            // not allowed to continue using app without agreeing...
            ShowToast(getString(R.string.must_agree_eula));
            finish();
        }
    }

    @Override
    public void onBottomEvent(LegalScrollView.BottomEvent event)
    {
        EnableButtons(true);
    }
}
