/*
 * Hosts the onboarding flow as a swipeable pager of pages whose set and order depend on radon
 * mode, cargo mode and the app variant. onCreateView wires the pager to an adapter, fixes the
 * positions of the location and camera permission pages, and listens for the start of each drag.
 * When the user starts dragging away from a permission page whose permission is missing, the page
 * index becomes the request code and swiping is locked. onRequestPermissionsResult then unlocks it
 * and moves one page forward on a grant. The page list is built once for the count and again for
 * each created page, so both builds must give the same order.
 */
package com.alteno.gammapixapp.activity.kotlin

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.alteno.AppConfig
import com.alteno.gammapixapp.AppConfiguration
import com.alteno.gammapixapp.R
import com.alteno.gammapixapp.activity.kotlin.FragmentOnboardingScreen.Section
import com.alteno.gammapixapp.databinding.FragmentOnboardingContainerBinding

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [FragmentOnboardingContainer.newInstance] factory method to
 * create an instance of this fragment.
 */

class FragmentOnboardingContainer : FragmentBase() {

    /**
     * Set in onCreateView; the drag callback and onRequestPermissionsResult both read it, so
     * neither may run before the view exists.
     */
    lateinit var viewPager2: ViewPager2
    /**
     * These indices must equal the pages' positions in buildExplanationFragmentList: by default
     * Welcome 0, About 1, Technology 2, Location 3, Camera 4. They double as request codes for
     * checkPermission.
     */
    var locationPermissionScreenIndex = 3 // 4 in radon mode
    var cameraPermissionScreenIndex = 4 // 5 in radon mode
    /**
     * Request code for the background-location request, which is sent through the activity rather
     * than through this fragment.
     */
    private val REQUEST_PERMISSIONS_ID = 7


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentOnboardingContainerBinding.inflate(inflater);
        viewPager2 = binding.viewPager2

        viewPager2.adapter = ViewPagerAdapter()



        // Radon mode inserts a how-to-use page at position 3, pushing location to 4 and camera to
        // 5. This must run before any drag event reads the indices.
        if(AppConfiguration.get().RADON_MODE) {
            locationPermissionScreenIndex = 4
            cameraPermissionScreenIndex = 5
        }
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // Only the start of a drag counts, so a check fires whenever the user tries to
                // leave the page, in either direction.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    if (viewPager2.currentItem == locationPermissionScreenIndex) {
                        if (!checkPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                locationPermissionScreenIndex
                            )
                        ) {
                            // Fine location was missing and has just been requested; swiping stays
                            // locked until onRequestPermissionsResult turns it back on.
                            viewPager2.setUserInputEnabled(false)
                        } else if (ActivityCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Reached only when fine location is already granted. This happens in
                            // every mode, even where the location page shows no
                            // background-location section.
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                REQUEST_PERMISSIONS_ID
                            )
                        }
                    }
                    // With no camera page, the notification page takes the camera slot. For
                    // example, in the default mode it is index 4 in that variant and index 5
                    // otherwise.
                    val notificationScreenIndex =
                        if (AppConfig.get().APP_VARIANT.compareTo("com.AlteNo.GammaPixSim") != 0) cameraPermissionScreenIndex + 1 else cameraPermissionScreenIndex
                    // In the GammaPixSim variant this index is the notification page, so the
                    // camera check is skipped there.
                    if (viewPager2.currentItem == cameraPermissionScreenIndex) {
                        if (AppConfig.get().APP_VARIANT.compareTo("com.AlteNo.GammaPixSim") != 0) {
                            if (!checkPermission(
                                    Manifest.permission.CAMERA,
                                    cameraPermissionScreenIndex
                                )
                            ) {
                                viewPager2.setUserInputEnabled(false)
                            }
                        }
                    }
                    // The page right after the camera page is the notification page.
                    if (viewPager2.currentItem == notificationScreenIndex) {
                        if (!checkPermission(
                                Manifest.permission.POST_NOTIFICATIONS,
                                notificationScreenIndex
                            )
                        ) {

                            // Same lock as for the other permission pages, released by the
                            // permission result.
                            viewPager2.setUserInputEnabled(false)
                        }
                    }
                }
            }
        })
        val tabLayout = binding.tabLayout
        // The empty lambda leaves each tab untitled, so the tabs only mark the current page and
        // follow it as the pager moves.
        TabLayoutMediator(tabLayout, viewPager2) {
                tab, position ->
        }.attach()
        return binding.root
    }



    /**
     * Returns true when the permission is held. Otherwise it starts a fragment permission request
     * whose result comes back to onRequestPermissionsResult with requestCode, and it returns
     * false.
     */
    fun checkPermission(permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                permission
            ) == PackageManager.PERMISSION_DENIED) {
            // Only an outright denial triggers this request; any other check result counts as
            // granted.
            requestPermissions(arrayOf(permission), requestCode)
            return false
        } else {
            return true
        }
    }

    /**
     * Handles results for the requests started by checkPermission, whose request code is the
     * screen index.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is interrupted, skips the page advance and
        // only unlocks swiping.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == locationPermissionScreenIndex) {
                // Checks the permission name as well as the code, so only a fine-location grant
                // goes on to ask for background location.
                if (permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION) {
                    if (ActivityCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        ) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            REQUEST_PERMISSIONS_ID
                        )
                    }
                }
            }
            // Moves on automatically after a grant. For example, granting location on page 3
            // animates to page 4.
            viewPager2.setCurrentItem(viewPager2.currentItem + 1, true)
        }
        // Runs for grants and denials alike, so after a denial the user is on the same page and
        // the next drag asks again.
        viewPager2.setUserInputEnabled(true)
    }

    /**
     * Built at construction, before any view exists. It only supplies the page count, so it must
     * match what createFragment builds.
     */
    val explanationFragmentList:List<Fragment> = buildExplanationFragmentList()
    /**
     * requireActivity ties the adapter to the activity's fragment manager and lifecycle, and works
     * only once this fragment is attached; onCreateView satisfies that.
     */
    inner class ViewPagerAdapter(): FragmentStateAdapter(requireActivity()) {
        override fun getItemCount(): Int {
            return explanationFragmentList.size
        }

        override fun createFragment(position: Int): Fragment {
            // Returns a newly built page for that position, so page order is exactly the list
            // order.
            return buildExplanationFragmentList()[position]
        }
    }

    /**
     * Radon mode wins over cargo mode when both are set; otherwise the general about text is used.
     */
    fun getAbout(): Fragment {
        if (AppConfiguration.get().RADON_MODE) {
            return FragmentOnboardingScreen.newInstance(
                R.string.about_this_app, Section(
                    R.drawable.ic_pomodoro,
                    R.string.app_name,
                    R.string.radon_about
                )
            )
        } else if (AppConfiguration.get().CARGO_MODE) {
            return FragmentOnboardingScreen.newInstance(
                R.string.about_this_app, Section(
                    R.drawable.ic_pomodoro,
                    R.string.how_to_use,
                    R.string.cargo_how_to_use_explanation
                )
            )
        } else {
            return FragmentOnboardingScreen.newInstance(
                R.string.about_this_app,
                Section(
                    R.drawable.ic_pomodoro,
                    R.string.what_do_we_do,
                    R.string.about_item_content_about
                )
            )
        }
    }

    /**
     * In radon or cargo mode the location page has one section; otherwise it adds a second section
     * explaining background location.
     */
    fun getLocationScreen(): Fragment {
        if (AppConfig.get().RADON_MODE || AppConfig.get().CARGO_MODE) {
            return FragmentOnboardingScreen.newInstance(
                R.string.title_location_permission,
                Section(
                    R.drawable.ic_protect,
                    R.string.explanation_location_title,
                    R.string.permission_location_onboarding
                )
            )
        }
        return FragmentOnboardingScreen.newInstance(
            R.string.title_location_permission,
            Section(
                R.drawable.ic_protect,
                R.string.explanation_location_title,
                R.string.permission_location_onboarding
            ),
            Section(
                R.drawable.ic_denied,
                R.string.why_background_location,
                R.string.onboarding_background_location_explanation
            )
        )
    }

    /**
     * In the default mode this yields seven pages: Welcome, About, Technology, Location, Camera,
     * Notification, Legal. Radon mode adds How to use at 3, making eight, and the GammaPixSim
     * variant drops Camera.
     */
    private fun buildExplanationFragmentList(): List<Fragment> {
        val explanationFragmentList = ArrayList<Fragment>()
        explanationFragmentList.add(FragmentOnboardingWelcome.newInstance())

        explanationFragmentList.add(getAbout())

        // Only the body text differs between modes; title, icon and heading stay the same.
        if (AppConfiguration.get().RADON_MODE) {
            explanationFragmentList.add(
                FragmentOnboardingScreen.newInstance(
                    R.string.title_technology_summary, Section(
                        R.drawable.ic_protect,
                        R.string.image_insight_inc,
                        R.string.radon_technology_summary
                    )
                )
            )
        } else {
            explanationFragmentList.add(
                FragmentOnboardingScreen.newInstance(
                    R.string.title_technology_summary, Section(
                        R.drawable.ic_protect,
                        R.string.image_insight_inc,
                        R.string.gamma_pix_explanation
                    )
                )
            )
        }


        // This extra page is what shifts the permission indices by one in radon mode.
        if (AppConfiguration.get().RADON_MODE) {
            explanationFragmentList.add(
                FragmentOnboardingScreen.newInstance(
                    R.string.how_to_use, Section(
                        R.drawable.ic_protect,
                        R.string.image_insight_inc,
                        R.string.radon_how_to_use,
                        R.string.radon_site_link
                    )
                )
            )
        }

        // Same content as getLocationScreen: two sections outside radon and cargo mode, one inside
        // either.
        if (!AppConfiguration.get().RADON_MODE && !AppConfiguration.get().CARGO_MODE) {
            explanationFragmentList.add(
                FragmentOnboardingScreen.newInstance(
                    R.string.title_location_permission,
                    Section(
                        R.drawable.ic_protect,
                        R.string.explanation_location_title,
                        R.string.permission_location_onboarding
                    ),
                    Section(
                        R.drawable.ic_denied,
                        R.string.why_background_location,
                        R.string.onboarding_background_location_explanation
                    )
                )
            )
        } else {
            explanationFragmentList.add(
                FragmentOnboardingScreen.newInstance(
                    R.string.title_location_permission,
                    Section(
                        R.drawable.ic_protect,
                        R.string.explanation_location_title,
                        R.string.permission_location_onboarding
                    )
                )
            )
        }

        // Leaving out this page is why notificationScreenIndex falls back to
        // cameraPermissionScreenIndex in this variant.
        if (AppConfig.get().APP_VARIANT.compareTo("com.AlteNo.GammaPixSim") != 0) {
            explanationFragmentList.add(getDetailedCameraScreen())
        }

        // Always added, right after the camera page, or after the location page when there is no
        // camera page.
        explanationFragmentList.add(
            FragmentOnboardingScreen.newInstance(
                R.string.title_notification_permission, Section(
                    R.drawable.ic_protect,
                    R.string.explanation_notification_title,
                    R.string.permission_notification_onboarding
                )
            )
        )
        // Always the last page; no permission check runs on it.
        explanationFragmentList.add(FragmentOnboardingLegal.newInstance())
        return explanationFragmentList
    }

    /**
     * Cargo mode uses different camera text; every other mode shares the general onboarding
     * explanation.
     */
    fun getDetailedCameraScreen(): Fragment {
        if(AppConfiguration.get().CARGO_MODE) {
            return FragmentOnboardingScreen.newInstance(
                R.string.title_camera_permission,
                Section(
                    R.drawable.ic_protect,
                    R.string.explanation_camera_title,
                    R.string.permission_camera_needed
                )
            )
        }
        return FragmentOnboardingScreen.newInstance(
            R.string.title_camera_permission,
            Section(
                R.drawable.ic_protect,
                R.string.explanation_camera_title,
                R.string.onboarding_camera_explanation
            )
        )
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FragmentOnboardingContainer.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FragmentOnboardingContainer().apply {
                // The arguments Bundle is created empty.
                arguments = Bundle().apply {

                }
            }
    }
}
