package prilatia.net.optixapp.onboarding.Adapter

/**
 * A row of the onboarding sections list: the section's title and whether it is done.
 */
class OnBoardingOptionItem(val title: String, val done: Boolean)
