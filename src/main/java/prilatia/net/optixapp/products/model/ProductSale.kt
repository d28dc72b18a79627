/*
 * Builds a serializable sale record from a sale query fragment, handing the nested product and
 * account to their own fragment mappers so all three objects are filled in one pass. A missing
 * purchase number or missing notes become empty strings, and the creation time in seconds becomes
 * a millisecond Date.
 */
package prilatia.net.optixapp.products.model

import java.io.Serializable
import java.util.Date

import prilatia.net.optixapp.fragment.ProductSaleFragment
import prilatia.net.optixapp.user.model.Account

/**
 * createdTimestamp is nullable, yet fromQueryProductSaleFragment always passes a Date.
 */
data class ProductSale(
    val id: String,
    val product: ProductItem,
    val account: Account,
    val purchaseNumber: String,
    val name: String,
    val detail: String,
    val notes: String,
    val quantity: Float,
    val unitCost: Float,
    val taxRate: Float,
    val tax: Float,
    val total: Float,
    val createdTimestamp: Date?
) : Serializable {

    companion object {
        fun fromQueryProductSaleFragment(fragment: ProductSaleFragment): ProductSale {
            // product_sale_id goes through toString, so id holds its text form whatever type the
            // query gives it.
            val id = fragment.product_sale_id().toString()
            val item = ProductItem.fromQueryProductFragment(fragment.product().fragments().productFragment())
            val account = Account.fromQueryAccountFragment(fragment.account().fragments().accountFragment())
            // A null number or null notes falls back to an empty string, so these non-null fields
            // never hold null.
            val purchaseNumber = fragment.number() ?: ""
            val name: String = fragment.name()
            val detail: String = fragment.description()
            val notes = fragment.notes() ?: ""
            // Amounts arrive as Double and are narrowed to Float, keeping about seven significant
            // digits.
            val quantity = fragment.quantity()
            val unitCost = fragment.unit_amount()
            val taxRate = fragment.tax_rate()
            val tax = fragment.tax()
            val total = fragment.total()
            // Timestamp arrives in seconds
            val timestamp = fragment.created_timestamp()
            val date = Date(timestamp * 1000L)

            return ProductSale(
                id,
                item,
                account,
                purchaseNumber,
                name,
                detail,
                notes,
                quantity.toFloat(),
                unitCost.toFloat(),
                taxRate.toFloat(),
                tax.toFloat(),
                total.toFloat(),
                date
            )
        }
    }
}
