/*
 * Shows the privacy policy web page in a fragment, with a titled toolbar whose Up arrow acts like
 * Back.
 */
package prilatia.net.optixapp.activities.more

import android.os.Bundle
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.analytics.AnalyticsActivity
import prilatia.net.optixapp.widgets.OptixWebViewFragment

/**
 * The software's privacy policy page.
 */
class PrivacyPolicyActivity : AnalyticsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        supportActionBar?.apply {
            setTitle(R.string.drawer_item_privacy_policy)
            setDisplayHomeAsUpEnabled(true)
        }
        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, OptixWebViewFragment.instance("https://login.vendor.example/privacy?webview=1"))
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
