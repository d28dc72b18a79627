/*
 * Maps query article items and product-collection items to homepage card UI models, one card per
 * input item and in the same order, with null titles replaced by empty strings.
 */
package prilatia.net.optixapp.homepage.data.sections

import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardArticleItemUIModel
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardProductsCollectionItemUIModel

fun List<HomeScreenQuery.Item1>.toArticlesList(): List<HomepageCardArticleItemUIModel> {
    return map { homepageArticle ->
        HomepageCardArticleItemUIModel(
            url = homepageArticle.url(),
            title = homepageArticle.title() ?: "",
            description = homepageArticle.description(),
            image = homepageArticle.image(),
            linkTarget = homepageArticle.link_target()
        )
    }
}

/**
 * Every collection card gets the fixed link target "products/collection". When product_collection
 * is null, the card is still produced, with an empty id and title and a null description and
 * image.
 */
fun List<HomeScreenQuery.Item5>.toProductsCollectionsList() =
    map {
        HomepageCardProductsCollectionItemUIModel(
            productCollectionId = it.product_collection()?.product_collection_id() ?: "",
            title = it.product_collection()?.name() ?: "",
            description = it.product_collection()?.description(),
            image = it.product_collection()?.image()?.url(),
            linkTarget = "products/collection"
        )
    }
