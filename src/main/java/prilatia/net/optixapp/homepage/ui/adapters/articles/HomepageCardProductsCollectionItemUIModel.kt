/*
 * Holds a product-collection card for the homepage card section, adding a non-null
 * productCollectionId to the fields shared through HomepageCardItemUIModel.
 */
package prilatia.net.optixapp.homepage.ui.adapters.articles

data class HomepageCardProductsCollectionItemUIModel(val productCollectionId: String,
                                                     override val title: String,
                                                     override val description: String?,
                                                     override val image: String?,
                                                     override val linkTarget: String?) : HomepageCardItemUIModel
