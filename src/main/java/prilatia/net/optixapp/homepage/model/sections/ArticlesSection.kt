/*
 * Pairs a list of HomepageCardArticleItemUIModel cards with the common Group title, description,
 * link and pinned fields, and passes the key "articles" to Group.
 */
package prilatia.net.optixapp.homepage.model.sections

import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.ui.adapters.articles.HomepageCardArticleItemUIModel

class ArticlesSection(
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    val items: List<HomepageCardArticleItemUIModel>
) : Group("articles", title, description, linkTarget, linkText, pinned)
