/*
 * Maps a product query fragment onto a serializable data object. The companion factory reads each
 * fragment field, follows the optional image chain to a URL, turns the creation time into a Date
 * and converts the cost and tax rate to Float.
 */
package prilatia.net.optixapp.products.model

import java.io.Serializable
import java.util.Date

import prilatia.net.optixapp.fragment.ProductFragment

data class ProductItem(
    val id: String,
    val name: String,
    val description: String,
    val imageUrl: String?,
    val isAvailable: Boolean,
    val isDeleted: Boolean,
    val cost: Float,
    val taxRate: Float,
    val createdTimestamp: Date
) : Serializable {
    companion object {
        fun fromQueryProductFragment(fragment: ProductFragment): ProductItem {
            val id: String = fragment.product_id()
            val name: String = fragment.name()
            val description: String = fragment.description()
            // Any null link in the image chain gives a null imageUrl rather than an error, so a
            // product without an image still maps.
            val imageUrl = fragment.image()?.fragments()?.imageFragment()?.url()
            val isAvailable = fragment.is_available()
            val isDeleted = fragment.is_deleted()
            val cost = fragment.unit_amount()
            val taxRate = fragment.tax_rate()
            // Timestamp arrives in seconds
            val timestamp = fragment.created_timestamp()
            // Date expects milliseconds, so 1700000000 seconds becomes 1700000000000; the Long
            // factor keeps the product in Long range.
            val date = Date(timestamp * 1000L)

            return ProductItem(
                id,
                name,
                description,
                imageUrl,
                isAvailable,
                isDeleted,
                cost.toFloat(),
                taxRate.toFloat(),
                date
            )
        }
    }
}
