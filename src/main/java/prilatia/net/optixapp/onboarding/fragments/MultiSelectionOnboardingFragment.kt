package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/**
 * A property of the venue answered with any of its options.
 */
class MultiSelectionOnboardingFragment : SingleSelectionOnboardingFragment() {

    override val multiple = true

    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = MultiSelectionOnboardingFragment().withPage(assets, pageData)
    }
}
