/*
 * Gives fragments that extend it shared helpers: a EULA-acceptance check through Settings, a long
 * Snackbar for a string resource, and a timer slot shared by all instances.
 */
package com.alteno.gammapixapp.activity.kotlin

import android.view.View

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.alteno.gammapix.Settings

import java.util.Timer

open class FragmentBase : Fragment() {

    fun userAcceptedLegal(): Boolean {
        // Needs an attached context, since requireContext throws otherwise.
        return Settings.hasAcceptedEula(requireContext())
    }

    fun log(s:String) {
    }

    fun snackbar(anchorView: View, msg: Int) {
        Snackbar.make(anchorView, msg, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        var timer: Timer? = null
    }
}
