/*
 * Shows the legal step of onboarding, with links to the EULA dialog and the privacy policy page,
 * and buttons to accept, decline or finish. onCreateView inflates the layout and keeps the three
 * buttons in fields. When the legal terms were already accepted, it swaps accept and decline for
 * done. onResume then wires the buttons, so the fields must be set before it runs. Accepting
 * stores consent and default settings, then moves on to the privacy consent screen.
 */
package com.alteno.gammapixapp.activity.kotlin

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.alteno.AppConfig
import com.alteno.gammapix.Settings
import com.alteno.gammapixapp.R
import com.alteno.gammapixapp.activity.GammaPixActivity
import com.alteno.gammapixapp.activity.PrivacyConsentActivity
import com.alteno.gammapixapp.databinding.FragmentOnboardingLegalBinding

class FragmentOnboardingLegal(): FragmentBase() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        log("onCreateView")

        val binding = FragmentOnboardingLegalBinding.inflate(inflater)

        binding.eulaUrlTextView.paintFlags =
            binding.eulaUrlTextView.paintFlags or
            Paint.UNDERLINE_TEXT_FLAG

        binding.privacyPolicyUrlTextView.paintFlags =
                binding.eulaUrlTextView.paintFlags or
                Paint.UNDERLINE_TEXT_FLAG
        acceptButton = binding.acceptButton
        declineButton = binding.declineButton
        doneButton = binding.doneButton

        if (userAcceptedLegal()) {
            acceptButton.visibility = View.GONE
            declineButton.visibility = View.GONE
            doneButton.visibility = View.VISIBLE
        }

        binding.eulaUrlTextView.setOnClickListener {
            FragmentOnboardingEula().show(childFragmentManager, "EULA") }

        binding.privacyPolicyUrlTextView.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            if (AppConfig.get().RADON_MODE) {
                browserIntent.data = Uri.parse(getString(R.string.radon_privacy_policy_url))
            }
            else {
                browserIntent.data = Uri.parse(getString(R.string.privacy_policy_url))
            }
            startActivity(browserIntent)
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // These listeners rely on the lateinit buttons assigned in onCreateView, which the
        // fragment lifecycle runs before onResume.
        acceptButton.setOnClickListener {
            Settings.setHasAcceptedEula(requireContext(), true)
            Settings.setShowOnboarding(requireContext(), false)

            // Besides the two flags set directly above, the loaded settings object turns off the
            // EULA prompt and turns on automatic monitoring and sound notification; these changes
            // are saved by the write call below.
            val settings = Settings.loadSettings(requireContext())
            settings.setShowEula(false)
            settings.setAutomaticMonitoringEnabled(true)
            settings.setUsingSoundNotication(true)
            settings.write(requireContext())

            startActivity(Intent(requireActivity(), PrivacyConsentActivity::class.java))

            // Finishing the hosting activity removes it from the back stack, so Back does not
            // return to onboarding once the privacy consent screen opens.
            requireActivity().finish()
        }

        declineButton.setOnClickListener {
            snackbar(declineButton, R.string.user_declined_legal)
        }

        // Unlike accept, done leaves the hosting activity running and only clears the onboarding
        // flag before opening the main screen.
        doneButton.setOnClickListener {
            val intent = Intent(requireContext(), GammaPixActivity::class.java)
            Settings.setShowOnboarding(requireContext(), false)
            startActivity(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = FragmentOnboardingLegal()
    }

    lateinit var acceptButton: Button
    lateinit var declineButton: Button
    lateinit var doneButton: Button

}
