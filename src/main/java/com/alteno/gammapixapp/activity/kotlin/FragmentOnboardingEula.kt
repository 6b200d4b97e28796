package com.alteno.gammapixapp.activity.kotlin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.DialogFragment

import com.alteno.gammapix.Utilities
import com.alteno.gammapixapp.R

import kotlin.jvm.JvmStatic

class FragmentOnboardingEula : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a light Material overlay theme instead of the default dialog style.
        setStyle(STYLE_NORMAL, android.R.style.ThemeOverlay_Material_Light)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment

        val view =  inflater.inflate(R.layout.fragment_onboarding_eula, container, false)
        // The EULA HTML is read as UTF-8 from a raw resource.
        val eula = Utilities.readResRawTextFileUtf8(requireContext(), R.raw.eula)
        // Remove the white colour attributes from the page.
        val eulaAlt1: String = eula.replace("color=\"white\"", "")
        // White text attributes are removed as well as white colour attributes.
        val eulaAlt2: String = eulaAlt1.replace("text=\"white\"", "")
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.loadDataWithBaseURL(null, eulaAlt2, "text/html", "utf-8", null)
        return view
    }

    fun FragmentOnboardingEula() {}

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FragmentOnboardingEula.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FragmentOnboardingEula().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
