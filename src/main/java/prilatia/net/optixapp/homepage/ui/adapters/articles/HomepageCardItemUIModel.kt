package prilatia.net.optixapp.homepage.ui.adapters.articles

/**
 * A card of the home page: article or product collection.
 */
interface HomepageCardItemUIModel {
    val title: String
    val description: String?
    val image: String?
    val linkTarget: String?
}
