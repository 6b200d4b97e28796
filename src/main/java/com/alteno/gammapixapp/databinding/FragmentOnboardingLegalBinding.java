// Stands in for the class that Gradle's view binding generates from layout/fragment_onboarding_legal.xml.
package com.alteno.gammapixapp.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alteno.gammapixapp.R;

/**
 * Gives the legal onboarding page's buttons and its two URL text views as fields, all found once
 * under the root LinearLayout.
 */
public final class FragmentOnboardingLegalBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button acceptButton;

    @NonNull
    public final Button declineButton;

    @NonNull
    public final Button doneButton;

    @NonNull
    public final TextView eulaUrlTextView;

    @NonNull
    public final TextView privacyPolicyUrlTextView;

    /**
     * Each field is looked up by its layout id; if the layout drops an id, the matching field is
     * null.
     */
    private FragmentOnboardingLegalBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.acceptButton = rootView.findViewById(R.id.acceptButton);
        this.declineButton = rootView.findViewById(R.id.declineButton);
        this.doneButton = rootView.findViewById(R.id.doneButton);
        this.eulaUrlTextView = rootView.findViewById(R.id.eulaUrlTextView);
        this.privacyPolicyUrlTextView = rootView.findViewById(R.id.privacyPolicyUrlTextView);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentOnboardingLegalBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout parameters of the root from the XML are not applied until the
        // caller adds getRoot() to a parent.
        return new FragmentOnboardingLegalBinding(
                (LinearLayout) inflater.inflate(R.layout.fragment_onboarding_legal, null, false));
    }
}
