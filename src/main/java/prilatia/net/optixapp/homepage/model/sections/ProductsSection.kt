/*
 * Groups HomepageCardProductsCollectionItemUIModel cards under the "products" Group key and
 * forwards the nullable title, description, link target, link text and pinned flag unchanged.
 */
package prilatia.net.optixapp.homepage.model.sections

import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardProductsCollectionItemUIModel

class ProductsSection(
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    val items: List<HomepageCardProductsCollectionItemUIModel>
) : Group("products", title, description, linkTarget, linkText, pinned)
