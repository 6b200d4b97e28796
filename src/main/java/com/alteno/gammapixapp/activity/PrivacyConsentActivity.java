/*
 * Walks the user through two consent pages hosted in one fragment container: automatic bug
 * reporting first, then data sharing. mConsentViewType records which page is shown and drives what
 * the buttons store, where the learn-more link points, what Back does and where next() goes. On
 * the first run, the sharing page clears the initial-privacy flag and continues to
 * SplashScreenActivity, or to RegistrationActivity when the config enables store expiry. When
 * opened from settings, only the bug-reporting page is shown and the screen then closes. If
 * neither case applies, onCreate forwards straight on with the incoming extras.
 */
package com.alteno.gammapixapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.alteno.AppConfig;
import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.fragment.PrivacyConsentFragment;

public class PrivacyConsentActivity extends FragmentActivity {
	/**
	 * A boolean extra; when it is absent, getBoolean yields false and the screen behaves as the
	 * first-run flow.
	 */
	public static final String IS_SETTINGS_ID = "com.alteno.gammapix.privacy.isFromSettings";
	private PrivacyConsentFragment.ConsentViewType mConsentViewType;
	/**
	 * Set once any consent button is pressed. done() uploads consent only when it is true, so
	 * backing out of the first page without pressing anything finishes without an upload.
	 */
	private boolean mReceivedInput;
	private boolean mViewedFromSettings = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReceivedInput = false;
		setContentView(R.layout.activity_privacy);
		setTitle(R.string.caption_privacy);

		// Retrieve bundle settings
		Intent intent = getIntent();
		Bundle bundle = null;
		if (intent!=null) {
			bundle = getIntent().getExtras();
			if (bundle != null) {
				mViewedFromSettings = bundle.getBoolean(IS_SETTINGS_ID);
			}
		}

		// Only this branch sets mConsentViewType; the forwarding branch finishes at once, so the
		// button and Back handlers rely on this value being set.
		if (Settings.showPrivacySettings(this) || mViewedFromSettings) {
			PrivacyConsentFragment fragment = new PrivacyConsentFragment();
			fragment.asAutomaticBugReportingConsent();
			mConsentViewType = PrivacyConsentFragment.ConsentViewType.AUTOMATIC_BUG_REPORTING;
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.privacyRelativeLayout, fragment)
					.commit();
		}  else {
			Class nextClass = getNextClass();
			Intent nextIntent = new Intent(this, nextClass);
			if (intent != null && bundle != null) {
				nextIntent.putExtras(bundle);
			}
			startActivity(nextIntent);
			finish();
		}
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
	}

	public void buttonConsent(View view) {
		boolean storeConsentBool = false;

		// Understand and Accept store true, while Decline or any other view stores false. For
		// example, Decline makes both comparisons false, so false is stored and the following
		// check still marks input as received.
		storeConsentBool = view.getId() == R.id.buttonUnderstandConsent;
		storeConsentBool = view.getId() == R.id.buttonAcceptConsent || storeConsentBool;
		if (storeConsentBool) {
			mReceivedInput = true;
		}

		if (view.getId() == R.id.buttonDeclineConsent) {
			mReceivedInput = true;
		}

		storeConsentSettings(storeConsentBool);
		next();
	}


	private void storeConsentSettings(boolean storeBool) {
		// On the bug-reporting page, personalized ads are always switched off alongside the stored
		// choice; on the sharing page only the sharing flag changes.
		switch (mConsentViewType) {
			case AUTOMATIC_BUG_REPORTING:
				Settings.setUsingPersonalizedAds(this, false);
				Settings.setBugReporting(this, storeBool);
				break;
			case SHARE_DATA:
				Settings.setSharingData(this, storeBool);
				break;
			default:
				break;
		}
	}


	/**
	 * Both pages share one learn-more URL; the empty string is returned only for an unmatched page
	 * type.
	 */
	private String getLearnMoreUrl() {
		String url = "";
		switch (mConsentViewType) {
			case AUTOMATIC_BUG_REPORTING:
			case SHARE_DATA:
				url = getString(R.string.consent_share_data_url);
				break;
			default:
				break;
		}
		return url;
	}


	private void done() {
		if (mReceivedInput) {
			Thread readingsPersistenceManager = new Thread(() -> {
				ReadingsManager.uploadConsent(this);
			});
			readingsPersistenceManager.start();
		}

		finish();
	}


	private void next() {
		switch (mConsentViewType) {
			case AUTOMATIC_BUG_REPORTING:
				// From settings the flow stops after the bug-reporting page; otherwise the same
				// container is swapped to the sharing page.
				if (!mViewedFromSettings) {
					PrivacyConsentFragment fragment = new PrivacyConsentFragment();
					fragment.asShareDataConsent();
					mConsentViewType = PrivacyConsentFragment.ConsentViewType.SHARE_DATA;
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.privacyRelativeLayout, fragment)
							.commit();
				} else {
					done();
				}
				break;
			case SHARE_DATA:
				// Cleared whether or not the screen was opened from settings.
				Settings.disableInitialPrivacySettings(this);
				if (!mViewedFromSettings) {
					Class nextClass = getNextClass();
					Intent intent = new Intent(this, nextClass);
					startActivity(intent);
				}
				// done() comes after startActivity, so this screen finishes behind the next one.
				done();
				break;
			default:
				break;
		}
	}


	public void buttonLearn(View button) {
		String url = getLearnMoreUrl();
		// If no installed app handles ACTION_VIEW for the URI, the exception is only printed and
		// the user stays on the page.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		// Back on the sharing page returns to the bug-reporting page by replacing the fragment
		// rather than popping a back stack, and any choice already stored stays stored. Back on
		// the first page calls done().
		switch (mConsentViewType) {
			case AUTOMATIC_BUG_REPORTING:
				done();
				break;
			case SHARE_DATA:
				PrivacyConsentFragment fragment = new PrivacyConsentFragment();
				fragment.asAutomaticBugReportingConsent();
				mConsentViewType = PrivacyConsentFragment.ConsentViewType.AUTOMATIC_BUG_REPORTING;
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.privacyRelativeLayout, fragment)
						.commit();
				break;
			default:
				break;
		}
	}


	private Class getNextClass() {
		Class nextClass = SplashScreenActivity.class;
		if (AppConfig.get().STORE_EXPIRY) {
			nextClass = RegistrationActivity.class;
		}
		return nextClass;
	}

}
