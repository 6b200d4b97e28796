/*
 * Shows a titled block of text on the about-styled scrolling screen, taking the caption and body
 * from the launching intent's extras and falling back to the generic about title when there are
 * none. While the screen is in front it marks the shared UI state active through UIStateFactory.
 * On pause it deactivates that state and sends a local broadcast saying the screen closed. The
 * action bar's up arrow simply finishes the screen.
 */
package com.alteno.gammapixapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapixapp.R;

public class AboutActivity extends Activity {
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_CONTENT = "content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        View scrollView = findViewById(R.id.aboutScrollView);
        scrollView.setBackgroundResource(R.drawable.background_about);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The default title is set first so the screen still has one when no extras arrive.
        setTitle(getString(R.string.tab_about));
        // With extras present, a missing caption or content key makes getString return null rather
        // than keep the defaults.
        if (bundle != null) {
            setTitle(bundle.getString(KEY_CAPTION));

            TextView textView = findViewById(R.id.contentTextView);
            textView.setText(bundle.getString(KEY_CONTENT));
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
        // Pairs with activate in onResume, so the shared state is active only while this screen is
        // in the foreground.
        UIStateFactory.getInstance().deactivate();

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
