// Stands in for the class that Gradle's view binding generates from layout/fragment_onboarding_screen.xml.
package com.alteno.gammapixapp.databinding;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alteno.gammapixapp.R;

/**
 * Gives the onboarding screen's title, link and three image-and-text sections as fields. The root
 * is a ScrollView, so it is exposed both as the root and as scrollView.
 */
public final class FragmentOnboardingScreenBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView linkTextView;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final TextView section1DescriptionTextView;

    @NonNull
    public final ImageView section1ImageView;

    @NonNull
    public final TextView section1TitleTextView;

    @NonNull
    public final TextView section2DescriptionTextView;

    @NonNull
    public final ImageView section2ImageView;

    @NonNull
    public final TextView section2TitleTextView;

    @NonNull
    public final TextView section3DescriptionTextView;

    @NonNull
    public final ImageView section3ImageView;

    @NonNull
    public final TextView section3TitleTextView;

    @NonNull
    public final TextView titleTextView;

    /**
     * All fields are filled once, here; the binding does not look the views up again later.
     */
    private FragmentOnboardingScreenBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        this.linkTextView = rootView.findViewById(R.id.linkTextView);
        // No lookup is needed, since the scroll view is the root itself; scrollView and getRoot()
        // return the same object.
        this.scrollView = rootView;
        this.section1DescriptionTextView = rootView.findViewById(R.id.section1DescriptionTextView);
        this.section1ImageView = rootView.findViewById(R.id.section1ImageView);
        this.section1TitleTextView = rootView.findViewById(R.id.section1TitleTextView);
        this.section2DescriptionTextView = rootView.findViewById(R.id.section2DescriptionTextView);
        this.section2ImageView = rootView.findViewById(R.id.section2ImageView);
        this.section2TitleTextView = rootView.findViewById(R.id.section2TitleTextView);
        this.section3DescriptionTextView = rootView.findViewById(R.id.section3DescriptionTextView);
        this.section3ImageView = rootView.findViewById(R.id.section3ImageView);
        this.section3TitleTextView = rootView.findViewById(R.id.section3TitleTextView);
        this.titleTextView = rootView.findViewById(R.id.titleTextView);
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentOnboardingScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // The caller owns the returned tree and must attach getRoot() to a parent itself, because
        // it is inflated with no parent and not attached.
        return new FragmentOnboardingScreenBinding(
                (ScrollView) inflater.inflate(R.layout.fragment_onboarding_screen, null, false));
    }
}
