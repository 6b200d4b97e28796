/*
 * Hosts SettingsFragment as the whole screen, hands it the camera names from the launching intent,
 * and pairs UI state activation with resume and pause. Each pause also sends a local "closed"
 * broadcast.
 */
package com.alteno.gammapixapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapixapp.fragment.SettingsFragment;

/**
 * Shows SettingsFragment with the camera names GammaPixActivity passes in.
 */
public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera names must reach the fragment before its onCreatePreferences runs.
        SettingsFragment fragment = new SettingsFragment();
        // The extra is null when the launching intent does not carry it.
        fragment.setCameraInfo(getIntent().getCharSequenceArrayExtra("com.alteno.gammapix.CAMERA_INFO"));
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matched by deactivate in onPause, so the UI state is active only while this screen is in
        // front.
        UIStateFactory.getInstance().activate();
    }

    @Override
    public void onPause() {
        super.onPause();
        UIStateFactory.getInstance().deactivate();

        // Same process-local "closed" broadcast as AboutActivity.
        Intent intent = new Intent(GammaPixActivity.ACTIVITY_CLOSED_INTENT_KEY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button just closes this screen and returns to the one below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
