/*
 * Shows the static onboarding welcome layout, inflated without attaching it to its container; the
 * fragment reads no arguments and keeps no state.
 */
package com.alteno.gammapixapp.activity.kotlin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alteno.gammapixapp.R

/**
 * Onboarding welcome screen.
 * Use the [FragmentOnboardingWelcome.newInstance] factory method to create an instance.
 */
class FragmentOnboardingWelcome : FragmentBase() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_welcome, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentOnboardingWelcome{
            val fragment = FragmentOnboardingWelcome()
            // The arguments Bundle stays empty, since this fragment reads nothing from it.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
