// Stands in for the class that Gradle's view binding generates from layout/fragment_onboarding_container.xml.
package com.alteno.gammapixapp.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.alteno.gammapixapp.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the root LinearLayout of the onboarding container layout and the tab strip and ViewPager2
 * inside it, each looked up by id once, when the binding is built.
 */
public final class FragmentOnboardingContainerBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TabLayout tabLayout;

    @NonNull
    public final ViewPager2 viewPager2;

    private FragmentOnboardingContainerBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById gives null when the layout lacks the id, so these fields depend on the
        // layout keeping these ids.
        this.tabLayout = rootView.findViewById(R.id.tabLayout);
        this.viewPager2 = rootView.findViewById(R.id.viewPager2);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentOnboardingContainerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must add getRoot() to its own
        // container.
        return new FragmentOnboardingContainerBinding(
                (LinearLayout) inflater.inflate(R.layout.fragment_onboarding_container, null, false));
    }
}
