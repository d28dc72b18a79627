package prilatia.net.optixapp.activities.more

import android.os.Bundle
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.widgets.OptixWebViewFragment

/**
 * A web page of the venue ("url", "title"). One that is not closable ("isClosable" false, an alert
 * the server puts before the app) has no way back: Back leaves the app.
 */
class CustomExtensionActivity : GenericActivity() {

    private val isClosable get() = intent.getBooleanExtra("isClosable", true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        setAllowTermsAndConditionsCheck(isClosable)
        setupDefaultToolbar(intent.getStringExtra("title") ?: "")
        supportActionBar?.setDisplayHomeAsUpEnabled(isClosable)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, OptixWebViewFragment.instance(intent.getStringExtra("url")), "webview")
                    .commit()
        }
    }

    override fun onBackPressed() {
        if (isClosable) super.onBackPressed() else finishAffinity()
    }
}
