/*
 * Shows the bundled raw EULA HTML resource in a WebView on the about-styled screen. The title is
 * the caption extra when the intent has extras and the generic about title otherwise. The
 * lifecycle hooks keep UIStateFactory active only while the screen is in front, and pausing sends
 * a local close broadcast for other screens to react to. Up navigation finishes the screen.
 */
package com.alteno.gammapixapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;

public class AboutWebActivity extends Activity {
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_CONTENT = "content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_web);

        View scrollView = findViewById(R.id.aboutScrollView);
        scrollView.setBackgroundResource(R.drawable.background_about);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        setTitle(getString(R.string.tab_about));
        if (bundle != null)
            setTitle(bundle.getString(KEY_CAPTION));

        WebView webView = findViewById(R.id.contentWebView);
        // Any failure reading or loading the resource is swallowed, leaving an empty WebView while
        // the title, background and navigation still work.
        try {
            String text = Utilities.readResRawTextFileUtf8(this, R.raw.eula);
            // The charset is given as the encoding so non-ASCII text from the UTF-8 file renders
            // correctly.
            webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
            // A transparent WebView background lets the drawable set on the scroll view show
            // through behind the HTML.
            webView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            // Can't set text, activity still useful
        }

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        UIStateFactory.getInstance().activate();
    }

    @Override
    public void onPause() {
        super.onPause();
        UIStateFactory.getInstance().deactivate();

        // The broadcast is sent after deactivation on every pause, not only when the screen is
        // finishing.
        Intent intent = new Intent("com.alteno.gammapix.GammaPixActivity.onActivityClosed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
