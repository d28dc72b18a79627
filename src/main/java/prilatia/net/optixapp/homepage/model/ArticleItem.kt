/*
 * Holds one article card of a homepage group: a type, a title and an optional description, image,
 * URL and link target, with factories for a blank item and a sample item.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose

class ArticleItem(
    @Expose val type: String,
    @Expose val title: String,
    @Expose val description: String?,
    @Expose val image: String?,
    @Expose val url: String?,
    @Expose val link_target: String?
) : GroupItem() {

    companion object {
        const val TYPE_ARTICLE = "article"

        /**
         * Uses TYPE_ARTICLE with an empty title, and every optional field is null.
         */
        fun blank(): ArticleItem {
            return ArticleItem(
                TYPE_ARTICLE,
                "",
                null,
                null,
                null,
                null
            )
        }

        fun test(): ArticleItem {
            return ArticleItem(
                TYPE_ARTICLE,
                "Test article",
                "Hello world.",
                null,
                null,
                null
            )
        }
    }

    /**
     * Read-only alias that returns image unchanged.
     */
    val imageUrl: String?
        get() = image

}
