package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/**
 * A long text property of the venue; the property's input type makes the field multi-line.
 */
class MultilineOnboardingFragment : UserDetailsOnboardingFragment() {
    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = MultilineOnboardingFragment().withPage(assets, pageData)
    }
}
