/*
 * Decides where the app starts: it hosts a navigation fragment and either gives it a graph or
 * hands off to the main activity.
 */
package com.alteno.gammapixapp.activity.kotlin

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment

import com.alteno.gammapix.Settings
import com.alteno.gammapixapp.R
import com.alteno.gammapixapp.activity.GammaPixActivity

class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.hostFragment) as NavHostFragment
        val navController = navHostFragment.navController
        val ctx = this as Context

        // The checks run in order, so the onboarding flag wins over EULA acceptance. An accepted
        // EULA skips straight to GammaPixActivity and finishes this activity; otherwise the plain
        // navigation graph is loaded.
        if (Settings.showOnboarding(ctx)) {
            navController.setGraph(R.navigation.onboarding_graph)
        } else if (Settings.hasAcceptedEula(ctx)) {
            val intent = Intent(ctx, GammaPixActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            navController.setGraph(R.navigation.navigation_graph)
        }
    }
}
