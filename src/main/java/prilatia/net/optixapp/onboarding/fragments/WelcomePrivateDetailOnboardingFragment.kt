/*
 * Shows a title and description page that opens the private profile section and has no inputs.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import prilatia.net.optixapp.R
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/**
 * Opens the private part of the profile; nothing is entered here.
 */
class WelcomePrivateDetailOnboardingFragment : OnboardingNavigationFragment() {

    /**
     * Uses the private-profile title, so its heading matches the private details page.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflatePage(inflater, container, getString(R.string.onboarding_private_profile_title), getString(R.string.onboarding_private_welcome_description))

    /**
     * Saving only records whether to close afterwards and advances, so this page never stops the
     * flow.
     */
    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        nextFragment()
    }

    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = WelcomePrivateDetailOnboardingFragment().withPage(assets, pageData)
    }
}
