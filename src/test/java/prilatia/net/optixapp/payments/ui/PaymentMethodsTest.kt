/*
 * Robolectric tests of the payment-method screens: each signs a seed member in through
 * MoneySession and drives a screen. It then checks either the shown texts or the member's cards as
 * the server now lists them through cards.
 */
package prilatia.net.optixapp.payments.ui

import android.webkit.WebView
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import prilatia.net.optixapp.R
import prilatia.net.optixapp.adapters.MainOptionItem
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.payments.MoneySession
import prilatia.net.optixapp.payments.MoneySession.rest
import prilatia.net.optixapp.payments.MoneySession.shows

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsTest {

    /**
     * Turns the response's payment_methods array for the member at venue 18597 into a list of
     * objects; an empty array gives an empty list.
     */
    private fun cards(memberId: Int) = rest("GET", "payments/getPaymentMethods/?venue_id=18597&member_id=$memberId")
            .getJSONObject("response").getJSONArray("payment_methods").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun overviewShowsThePersonalAndEachAdministeredTeamsMethod() {
        MoneySession.signIn("bob@example.com")
        val activity = Robolectric.buildActivity(MainPaymentMethodsActivity::class.java).setup().get()
        // The cards load asynchronously, so the test waits for one before checking the section
        // labels.
        await { shows(activity, "Visa ending 1881") }
        assertTrue(shows(activity, "Personal payment method") && shows(activity, "Chen Labs"))
    }

    @Test
    fun aTappedCardBecomesTheDefault() {
        MoneySession.signIn("member@example.com")
        val intent = PaymentMethodsActivity.getStartingIntent(RuntimeEnvironment.getApplication(), null, 7001,
                MainOptionItem.MainOptionItemType.Personal, 0, "Personal")
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.cardsListView)
        await { list.adapter.count > 1 }
        // Finds card 1602 by its item id, not by a fixed row; first throws if the list has no such
        // card.
        val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == 1602L }
        list.performItemClick(null, position, 1602L)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The default is read back from the server, polling until card 1602 reports is_default 1.
        await { cards(7001).first { it.getInt("pm_id") == 1602 }.getInt("is_default") == 1 }
    }

    @Test
    fun aCardTokenizedByTheProviderPageIsAdded() {
        MoneySession.signIn("member@example.com")
        val token = rest("POST", "payments/tokenize/", mapOf("card_number" to "4111 1111 1111 1111", "exp_month" to 11, "exp_year" to 2040))
                .getJSONObject("response").getString("token")
        val activity = Robolectric.buildActivity(SpreedlyWebViewActivity::class.java,
                SpreedlyWebViewActivity.getIntent(RuntimeEnvironment.getApplication(), -1, 7001, 0, null)).setup().get()
        // The WebView's JavaScript interface, read by its registered name through the Robolectric
        // shadow.
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Spreedly")
        // Calls paymentMethodTokenized on it by reflection with the server-issued token, as the
        // page's script would; the activity then has to finish, and the card ending 1111 must be
        // on the server.
        bridge.javaClass.methods.first { it.name == "paymentMethodTokenized" }.apply { isAccessible = true }.invoke(bridge, token)
        await { activity.isFinishing }
        assertTrue(cards(7001).any { it.getString("last4") == "1111" && it.getInt("exp_year") == 2040 })
    }
}
