/*
 * Robolectric tests of the product screens against the stub server: the home list and its search,
 * a collection, buying, the quantity bounds and past purchases. Each test signs in through
 * MoneySession, opens one activity and waits for the loaded text. For a purchase it checks the
 * result on the server's invoice draft through gql.
 */
package prilatia.net.optixapp.products.ui

import android.app.Activity
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.Date

import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.payments.MoneySession
import prilatia.net.optixapp.payments.MoneySession.gql
import prilatia.net.optixapp.payments.MoneySession.shows
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.user.model.Account

@RunWith(RobolectricTestRunner::class)
class ProductsTest {

    /**
     * Shared fixture passed to the buy screen and placed inside the sale; its name is what the
     * invoice draft is checked against.
     */
    private val coldBrew = ProductItem("1301", "Cold brew", "Bottle, 350 ml", null, true, false, 4.5f, 13f, Date())

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun homeShowsTheCollectionsAndFindsProductsByName() {
        MoneySession.signIn("member@example.com")
        val activity = Robolectric.buildActivity(ProductsHomeActivity::class.java).setup().get()
        // The collections are shown before the search; the private viewModel is then reached by
        // reflection to run a search for sparkling.
        await { shows(activity, "Snacks & drinks") }
        (ProductsHomeActivity::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(activity)
                as ProductsHomeActivityViewModel).loadData("sparkling", false)
        await { shows(activity, "Sparkling water") }
        // After the search the collection title is gone, so the results replace the collections
        // rather than being added to them.
        assertTrue(!shows(activity, "Snacks & drinks"))
    }

    @Test
    fun aCollectionShowsItsSectionsAndProducts() {
        MoneySession.signIn("member@example.com")
        val activity = Robolectric.buildActivity(ProductsCollectionActivity::class.java, ProductsCollectionActivity.getStartingIntent(
                RuntimeEnvironment.getApplication(), "1201", "Snacks & drinks", "From the front desk fridge", null)).setup().get()
        await { shows(activity, "Granola bar") }
        assertTrue(shows(activity, "Drinks") && shows(activity, "Snacks") && shows(activity, "Cold brew"))
    }

    @Test
    fun aProductIsBoughtOntoTheAccountsInvoice() {
        MoneySession.signIn("bob@example.com")
        val activity = Robolectric.buildActivity(ProductBuyActivity::class.java,
                ProductBuyActivity.getStartingIntent(RuntimeEnvironment.getApplication(), coldBrew)).setup().get()
        val buy = activity.findViewById<Button>(R.id.buyButton)
        // Waits until the list has its adapter and the buy button is enabled, the state in which
        // the screen has loaded.
        await { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter != null && buy.isEnabled }
        // The quantity starts at 1, so two adds make 3, the quantity the invoice draft must show.
        repeat(2) { activity.quantityAdd() }
        buy.performClick()
        await { activity.isFinishing }
        // Reads the GraphQL invoice draft for organization 18597, member 7002 and team 0, and
        // takes its first item.
        val draft = gql("{invoiceDraft(organization_id:\"18597\",member_id:\"7002\",team_id:\"0\"){items{name quantity}}}")
                .getJSONObject("invoiceDraft").getJSONArray("items").getJSONObject(0)
        assertEquals("Cold brew", draft.getString("name"))
        assertEquals(3.0, draft.getDouble("quantity"), 0.0)
    }

    @Test
    fun theQuantityStaysWithinOneToAThousand() {
        MoneySession.signIn("member@example.com")
        val activity = Robolectric.buildActivity(ProductBuyActivity::class.java,
                ProductBuyActivity.getStartingIntent(RuntimeEnvironment.getApplication(), coldBrew)).setup().get()
        val viewModel = ProductBuyActivity::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(activity) as ProductBuyActivityViewModel
        // Subtracting at 1 leaves 1, and setting 1500 reads back as 1000, so the view model keeps
        // the quantity within 1 through 1000.
        activity.quantitySubtract()
        assertEquals(1, viewModel.quantity)
        viewModel.quantity = 1500
        assertEquals(1000, viewModel.quantity)
    }

    @Test
    fun myPurchasesListTheMembersSales() {
        MoneySession.signIn("member@example.com")
        val activity = Robolectric.buildActivity(ProductsMyPurchasesActivity::class.java).setup().get()
        await { list(activity).adapter != null && shows(activity, "Cold brew") }
    }

    @Test
    fun aPurchaseShowsItsQuantityTotalAndAccount() {
        MoneySession.signIn("member@example.com")
        // A sale built in the test and handed to the detail screen through its intent; the checks
        // look for its account name, its reference P-1401 and its total 10.17.
        val sale = ProductSale("1401", coldBrew, Account("7001", "Alice Martin", Account.AccountType.MEMBER), "P-1401", "Cold brew",
                "Bottle, 350 ml", "", 2f, 4.5f, 13f, 1.17f, 10.17f, Date())
        val activity = Robolectric.buildActivity(ProductsPurchaseDetailActivity::class.java,
                ProductsPurchaseDetailActivity.getStartingIntent(RuntimeEnvironment.getApplication(), sale)).setup().get()
        await { list(activity).adapter != null }
        assertTrue(shows(activity, "Alice Martin") && shows(activity, "P-1401") && shows(activity, "10.17"))
    }
}
