/*
 * Builds one onboarding page from a title resource and up to three sections, each with an icon, a
 * title and a description, plus an optional link. newInstance packs the title id and sections into
 * the fragment arguments. onCreateView reads them back, fills or hides each section through
 * setupSection, and keeps the binding and scroll view. The edit methods later rewrite section text
 * through that kept binding, and onPause scrolls back to the top.
 */
package com.alteno.gammapixapp.activity.kotlin

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.alteno.gammapixapp.R
import com.alteno.gammapixapp.databinding.FragmentOnboardingScreenBinding

import java.io.Serializable

open class FragmentOnboardingScreen(): FragmentBase() {

    /**
     * Every field holds a resource id, and url names a string resource that holds a web address.
     * Serializable lets a Section travel in the arguments Bundle.
     */
    data class Section(var icon: Int = R.drawable.icon_detect,
                        var title: Int = R.string.section_title_placeholder,
                        var description: Int = R.string.section_description_placeholder,
                        var url: Int? = null)
        : Serializable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Section 1 is required: a missing entry casts null to a non-null type and throws, while
        // sections 2 and 3 may be null.
        val section1 = arguments?.getSerializable(SECTION1) as Section
        val section2 = arguments?.getSerializable(SECTION2) as Section?
        val section3 = arguments?.getSerializable(SECTION3) as Section?

        val binding = FragmentOnboardingScreenBinding.inflate(inflater)
        _binding = binding

        // Bundle.getInt yields 0 for a missing key, and 0 is not a valid string resource, so
        // getString would throw.
        binding.titleTextView.text = getString(arguments?.getInt(SCREEN_TITLE)!!)

        setupSection(section1, binding.section1TitleTextView,
                                            binding.section1DescriptionTextView,
                                            binding.section1ImageView)

        setupSection(section2, binding.section2TitleTextView,
                                        binding.section2DescriptionTextView,
                                binding.section2ImageView)

        setupSection(section3, binding.section3TitleTextView,
                                        binding.section3DescriptionTextView,
                                binding.section3ImageView)

        // Only the first url in section order is shown: with section1.url null and both later
        // sections set, section 2's url wins and section 3's is ignored.
        val url = listOf(section1.url, section2?.url, section3?.url).filterNotNull().firstOrNull()
        if (url != null) {
            binding.linkTextView.visibility = View.VISIBLE
            val stringUrl = getString(url)
            // The link label is always the fixed text Visit Site; LinkMovementMethod below makes
            // the anchor clickable.
            val htmlTagAnchor = "<a href=\"" + stringUrl +  "\">" + "Visit Site" + "</a>"
            val sequenceAsHtml = Html.fromHtml(htmlTagAnchor, Html.FROM_HTML_MODE_COMPACT)
            binding.linkTextView.text = sequenceAsHtml
            binding.linkTextView.movementMethod = LinkMovementMethod.getInstance()
        }

        scrollView = binding.scrollView

        return binding.root
    }

    /**
     * Resets the page to its top so it starts there when shown again; scrollView is only set in
     * onCreateView.
     */
    override fun onPause() {
        super.onPause()
        scrollView.fullScroll(ScrollView.FOCUS_UP)
    }
    
    /**
     * A null section hides its three views instead of filling them with the placeholder defaults.
     */
    fun setupSection(section: Section?, titleTextView: TextView, descriptionTextView: TextView, imageView: ImageView) {
        if (section == null) {
            titleTextView.visibility = View.GONE
            descriptionTextView.visibility = View.GONE
            imageView.visibility = View.GONE
        } else {
            titleTextView.text = getString(section.title)

            descriptionTextView.text = getString(section.description)

            imageView.setImageResource(section.icon)
        }
    }

    /**
     * Needs the binding from onCreateView, because the binding getter throws while it is null;
     * only section numbers 1 to 3 are accepted.
     */
    fun editSectionTitle(sectionNumber: Int, newTitleId: Int) {
        when(sectionNumber) {
            1 -> binding.section1TitleTextView.text = getString(newTitleId)
            2 -> binding.section2TitleTextView.text = getString(newTitleId)
            3 -> binding.section3TitleTextView.text = getString(newTitleId)
            else -> throw IllegalArgumentException("Unknown section number: $sectionNumber")
        }
    }

    fun editSectionDescription(sectionNumber: Int, newDescriptionId: Int) {
        when(sectionNumber) {
            1 -> binding.section1DescriptionTextView.text = getString(newDescriptionId)
            2 -> binding.section2DescriptionTextView.text = getString(newDescriptionId)
            3 -> binding.section3DescriptionTextView.text = getString(newDescriptionId)
            else -> throw IllegalArgumentException("Unknown section number: $sectionNumber")
        }
    }

    companion object {
        private val SECTION1 = "section1"
        private val SECTION2 = "section2"
        private val SECTION3 = "section3"
        private val SCREEN_TITLE = "title"

        /**
         * Null sections are stored as null and later hidden by setupSection; the title id must
         * name a string resource.
         */
        @JvmStatic
        fun newInstance(stringTitleId: Int, section1: Section, section2: Section? = null, section3: Section? = null): FragmentOnboardingScreen{   //pass optional sections as nulls if there are no more than 2 sections in this screen
            val fragment = FragmentOnboardingScreen()
            val args = Bundle()
            args.putInt(SCREEN_TITLE, stringTitleId)
            args.putSerializable(SECTION1, section1)
            args.putSerializable(SECTION2, section2)
            args.putSerializable(SECTION3, section3)
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var scrollView: ScrollView
    private var _binding: FragmentOnboardingScreenBinding? = null
    private val binding get() = _binding!!
}
