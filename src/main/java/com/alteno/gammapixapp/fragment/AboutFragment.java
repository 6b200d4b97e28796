/*
 * Shows a list of about-screen captions and, when one is tapped, decides what to open from the
 * entry at the same position in a parallel content array. getCaptions fills mAboutItemList when
 * the view is created, and onListItemClick later reads it by position, so the caption and content
 * arrays must keep the same order and length. Content that matches known strings opens a plain
 * about screen with a built version summary, a web about screen, an external browser or the
 * onboarding launcher; any other content is shown as plain text. The optional listener is told
 * before each plain or web about screen opens.
 */
package com.alteno.gammapixapp.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.alteno.AppConfig;
import com.alteno.doseintegrator.DoseIntegrator;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GammaPixLibrary;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.location.LocationEncrypt;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.activity.AboutActivity;
import com.alteno.gammapixapp.activity.AboutWebActivity;
import com.alteno.gammapixapp.activity.NewActivityListener;
import com.alteno.gammapixapp.activity.kotlin.LaunchActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AboutFragment  extends ListFragment {

    /**
     * Optional callback set by the host; while it is null, onNewActivity does nothing.
     */
    private NewActivityListener mNewActivityListener;
    /**
     * Captions in array order, so list index n is the caption for content index n.
     */
    private ArrayList<String> mAboutItemList;

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter is set first; ListFragment keeps it and attaches it once its list view
        // exists.
        this.setListAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_1, getCaptions()));
        // The default ListFragment layout is used, with only its background replaced.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setBackgroundResource(R.drawable.background_about);
        }
        return view;
    }

    /**
     * Builds a fresh list holding each caption string, replacing any earlier list. The TypedArray
     * is recycled afterwards, as its API requires. If the lookup yields null, the earlier list is
     * returned unchanged.
     */
    private ArrayList<String> getCaptions() {
        TypedArray captions = getResources().obtainTypedArray(R.array.about_caption);
        if (captions != null) {
            mAboutItemList = new ArrayList<>();
            for (int index = 0, count = captions.length(); index < count; index++) {
                mAboutItemList.add(captions.getString(index));
            }
            captions.recycle();
        }
        return mAboutItemList;
    }

    @Override public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        Intent intent = null;
        String value;

        // The content string picks the action: it is compared with each known string in turn, and
        // the first match wins.
        TypedArray contents = getResources().obtainTypedArray(R.array.about_content);
        value = contents.getString(position);
        // A null entry skips every branch, so nothing is started, but the array is still recycled
        // below.
        if (value != null) {
            if (value.equals(getResources().getString(R.string.about_item_content_about))) {
                String versionName = AppConfig.get().APP_VERSION_NAME;
                // The expiry is stored in Unix seconds. A value of zero or less, or Settings'
                // none-stored Long.MAX_VALUE, shows as "Unknown".
                long licenseExpiryUnixTime = Settings.getLicenseExpiry(requireContext());
                String licenseExpires = "Unknown";
                if (licenseExpiryUnixTime > 0 && licenseExpiryUnixTime != Long.MAX_VALUE) {
                    // Seconds are turned into milliseconds for Date. For example, 1,700,000,000 s
                    // becomes 1,700,000,000,000 ms, computed as a long.
                    licenseExpires = DateFormat.getDateFormat(requireContext()).format(new Date(licenseExpiryUnixTime * 1000));
                }
                StringBuilder stringBuilder = new StringBuilder();
                // The summary is built in this order: the version line always, then library
                // versions and build details only when detailed about is on, then the expiry line
                // only when either expiry flag is on, and last a blank line and the item's own
                // content.
                stringBuilder.append(getString(R.string.version)).append(": ").append(versionName).append("\n");
                if (AppConfig.get().SHOW_DETAILED_ABOUT) {
                    stringBuilder.append("GammaPix Library:  ");
                    // In dummy testing the library version is not queried, and a fixed label is
                    // shown instead.
                    if (AppConfig.get().DUMMY_TESTING) {
                        stringBuilder.append("Dummy Library");
                    }
                    else {
                        stringBuilder.append(GammaPixLibrary.getVersion());
                    }
                    stringBuilder.append("\nLocationEncrypt Library:  ").append(LocationEncrypt.getVersion()).append("\n");
                    if (AppConfig.get().DOSE_INTEGRATOR) {
                        stringBuilder.append("DoseIntegrator Library:  ").append(DoseIntegrator.getVersion()).append("\n");
                    }
                    String buildAt;
                    try {
                        // The build time is parsed from a fixed timestamp with a zone offset and
                        // shown in the device's date format. A parse failure is reported and shows
                        // as Unknown.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                        Date date = format.parse("2025-01-02T15:27:39.331-0500");
                        buildAt = DateFormat.getDateFormat(requireActivity()).format(date);
                    } catch (Exception e) {
                        buildAt = "Unknown";
                        AutomaticErrorReporting.reportError(e);
                    }
                    stringBuilder.append("Build Date: ").append(buildAt).append("\n");
                    stringBuilder.append("Built By: jenkins\n");
                }
                if (AppConfig.get().LIBRARY_EXPIRY || AppConfig.get().STORE_EXPIRY) {
                    stringBuilder.append(getString(R.string.library_expires)).append(": ").append(licenseExpires).append("\n");
                }
                stringBuilder.append("\n").append(contents.getString(position));
                // The listener is notified before the intent is built and started.
                onNewActivity();
                intent = new Intent(requireActivity().getApplicationContext(), AboutActivity.class);
                Bundle bundle = new Bundle();
                // The caption is read by the same position, so the caption list must already be
                // loaded and aligned with the content array.
                bundle.putString("caption", mAboutItemList.get(position));
                bundle.putString("content", stringBuilder.toString());
                intent.putExtras(bundle);
            } else if (value.equals(getResources().getString(R.string.eula_file))) {
                onNewActivity();
                intent = new Intent(requireActivity().getApplicationContext(), AboutWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("caption", mAboutItemList.get(position));
                bundle.putString("content", value);
                intent.putExtras(bundle);
            } else if (value.equals(getResources().getString(R.string.about_item_content_privacy_policy))) {
                // For the privacy-policy and external-site entries, the value is parsed as a URI
                // and opened with ACTION_VIEW at once. The intent stays null, so the final
                // startActivity is skipped, and the listener is not notified.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                intent = null;
            } else if (value.equals(getResources().getString(R.string.radon_site_link))) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                intent = null;
            } else if (value.equals("Onboarding Screens")) {
                intent = new Intent(requireActivity().getApplicationContext(), LaunchActivity.class);
                Settings.setShowOnboarding(requireContext(), true);
                intent.putExtra("SHOW_ONBOARDING", true);
            } else {
                // Any other content is passed as-is to the plain about screen.
                onNewActivity();
                intent = new Intent(requireActivity().getApplicationContext(), AboutActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("caption", mAboutItemList.get(position));
                bundle.putString("content", value);
                intent.putExtras(bundle);
            }
        }
        // Recycled on every path, including when the value is null.
        contents.recycle();
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void onNewActivity() {
        if (mNewActivityListener != null) {
            mNewActivityListener.onNewActivity();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setNewActivityListener(NewActivityListener listener) {
        mNewActivityListener = listener;
    }
}
