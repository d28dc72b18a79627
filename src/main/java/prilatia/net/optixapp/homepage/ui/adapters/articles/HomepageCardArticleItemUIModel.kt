/*
 * Holds an article card for the homepage card section, adding a nullable url to the fields shared
 * through HomepageCardItemUIModel.
 */
package prilatia.net.optixapp.homepage.ui.adapters.articles

data class HomepageCardArticleItemUIModel(val url: String?,
                                          override val title: String,
                                          override val description: String?,
                                          override val image: String?,
                                          override val linkTarget: String?) : HomepageCardItemUIModel
