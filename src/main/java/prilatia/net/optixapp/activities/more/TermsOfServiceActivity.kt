/*
 * Shows the terms of service in a tabbed pager. It shows one software-terms page, or two tabs (the
 * venue's own terms first, then the software terms) when the current venue has non-empty terms
 * text and the requested type is not "only_optix". The type comes from the "type" query parameter
 * of the launch URI. A VIEW intent with type "optix" opens directly on the second tab.
 */
package prilatia.net.optixapp.activities.more

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.util.Linkify
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.utilities.analytics.AnalyticsActivity
import prilatia.net.optixapp.widgets.OptixWebViewFragment

class TermsOfServiceActivity : AnalyticsActivity() {
    /**
     * TERMS_TYPE_ONLY_OPTIX forces the single software-terms page, and TERMS_TYPE_OPTIX selects
     * the second tab for VIEW intents.
     */
    companion object {
        const val TERMS_TYPE_ONLY_OPTIX = "only_optix"
        const val TERMS_TYPE_OPTIX = "optix"
        const val TERMS_TYPE_VENUE = "venue"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_service)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        toolbar.setTitle(R.string.activityTermsOfService_title)

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)

        val intent = intent
        val uri = intent.data
        // A missing URI or parameter gives "", which matches no constant, so only the venue-terms
        // check decides the tab count.
        val type = uri?.getQueryParameter("type") ?: ""

        viewPager.adapter = ViewPagerAdapter(supportFragmentManager, type)
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        if (Intent.ACTION_VIEW == intent.action) {
            val viewPagerAdapter = viewPager.adapter as ViewPagerAdapter
            // This guard stops setCurrentItem(1) from targeting a page that does not exist when
            // only one page is shown.
            if (viewPagerAdapter.count > 1) {
                if (type == TERMS_TYPE_OPTIX) {
                    viewPager.setCurrentItem(1, false)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    private inner class ViewPagerAdapter(fm: FragmentManager, val type: String) : FragmentPagerAdapter(fm) {
        /**
         * This is re-read from APIVenueService on every access. It is null when no venue is loaded
         * or the venue has no terms, and an empty string is treated as absent by the isNullOrEmpty
         * checks.
         */
        private val venueTerms
            get() = if (APIVenueService.venue != null && APIVenueService.venue?.venueTerms != null) {
                APIVenueService.venue?.venueTerms
            } else {
                null
            }

        override fun getItem(position: Int): Fragment {
            // This is the same condition as getCount and getPageTitle, so in single-page mode
            // position 0 is the software terms.
            val hasCustomVenueTerms = !venueTerms.isNullOrEmpty()
            if (!hasCustomVenueTerms || type == TERMS_TYPE_ONLY_OPTIX) {
                return OptixWebViewFragment.instance("https://login.vendor.example/terms?webview=1")
            }

            when (position) {
                0 -> {
                    // The venue terms are parsed as HTML, and Linkify turns bare web addresses in
                    // the text into links; for example, "see example.org" gains an anchor.
                    val spannable = SpannableString(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(venueTerms ?: "", Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml(venueTerms ?: "")
                    })
                    Linkify.addLinks(spannable, Linkify.WEB_URLS)

                    // The linkified spannable is turned back into HTML and wrapped in a body tag,
                    // then passed with a null first argument instead of a URL.
                    return OptixWebViewFragment.instance(
                        null,
                        "<body>${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.toHtml(spannable, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
                        } else {
                            Html.toHtml(spannable)
                        }}</body>"
                    )
                }
                1 -> return OptixWebViewFragment.instance("https://login.vendor.example/terms?webview=1")
            }

            throw IllegalArgumentException("Huh? More fragments?")
        }

        override fun getCount(): Int {
            // The result is 1 or 2, so getItem and getPageTitle only ever see positions 0 or 1.
            return if (venueTerms.isNullOrEmpty() || type == TERMS_TYPE_ONLY_OPTIX) {
                1
            } else {
                2
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            val hasCustomVenueTerms = !venueTerms.isNullOrEmpty()
            if (!hasCustomVenueTerms || type == TERMS_TYPE_ONLY_OPTIX) {
                return "Software Terms"
            }

            when (position) {
                0 -> return "Organization Terms"
                1 -> return "Software Terms"
                else -> throw IllegalArgumentException("Huh? More fragments?")
            }
        }
    }
}
