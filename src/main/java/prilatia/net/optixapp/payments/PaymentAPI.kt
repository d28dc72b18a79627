/*
 * Manages a venue's stored payment methods, invoice payments and autopay settings, and reads a
 * draft invoice, all over HTTP through a Retrofit-built Api interface. Each public method builds a
 * parameter map, mostly from the current venue id and a chosen member or organization id. It sends
 * that map with the access token from AuthManager, converts the raw response body with the rx
 * helpers and returns the result as a Flowable. getIdPair and the `orgId > -1` test decide whether
 * a call is made for an organization or a member. The draft invoice method parses a GraphQL JSON
 * payload by hand into InvoiceDetailQuery model objects.
 */
package prilatia.net.optixapp.payments

import io.reactivex.Flowable
import io.reactivex.Single

import okhttp3.ResponseBody

import org.json.JSONException

import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.api.OptixServer
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.fragment.MemberFragment
import prilatia.net.optixapp.fragment.OrganizationFragment
import prilatia.net.optixapp.fragment.UserFragment
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.type.InvoiceItemOriginType
import prilatia.net.optixapp.type.InvoiceTransactionType
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.convertGraphqlToJson
import prilatia.net.optixapp.utilities.rx.convertToBoolean
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.venue.VenueManager

/**
 * The venue id and access token are read fresh inside each call, so a venue or login change
 * applies to the next request made through the same instance.
 */
class PaymentAPI(val retrofit: Retrofit, private val app: PrilatiaApplication, private val auth: AuthManager, private val venueManager: VenueManager) : PaymentRemoteDataStore {

    /**
     * Retrofit builds the implementation once, from the annotations on the nested interface, and
     * resolves the relative endpoint paths against the Retrofit instance's base URL.
     */
    private val api: Api = retrofit.create(Api::class.java)

    // An organization id, when set, takes precedence over the member id
    private fun getIdPair(orgId: Int, memberId: Int): Pair<String, Int> {
        // For example, orgId 5 with memberId 9 gives ("org_id", 5), and orgId -1 gives
        // ("member_id", 9); orgId 0 also counts as an organization.
        return if (orgId > -1) {
            Pair("org_id", orgId)
        } else {
            Pair("member_id", memberId)
        }
    }

    override fun getCard(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo> {
        // The map is typed `<String, Any>` so the Int venue id and the Pair from getIdPair share
        // one map; getCards sends it as query parameters.
        val params = hashMapOf<String, Any>(
            "venue_id" to venueManager.venueId,
            getIdPair(orgId, memberId)
        )
        return api.getCards(accessToken = auth.accessToken(), params = params).convertToJson().map {
            // Each element of "payment_methods" becomes one PaymentMethod, in array order.
            val arr = it.optJSONArray("payment_methods")
            val len = arr.length()
            val methods = mutableListOf<PaymentMethod>()
            for (i in 0 until len) {
                val json = arr.getJSONObject(i)
                methods.add(PaymentMethod(json))
            }

            // Any non-zero value counts as autopay on; a value of 0 or a missing key gives false.
            val paidUpWithAutoPay = it.optInt("autopayments", 0) != 0

            // Only this method applies onNewThread; the other methods leave scheduling to the
            // caller.
            PaymentMethodInfo(methods, paidUpWithAutoPay)
        }.onNewThread().toFlowable()
    }

    /**
     * is_default is always sent as 1, so this call can only mark a method as default and never
     * clears that flag.
     */
    override fun setDefaultCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        val params = hashMapOf(
            "pm_id" to paymentId,
            "processor_id" to processorId,
            "venue_id" to venueManager.venueId,
            "is_default" to 1)
        // The value produced by convertToBoolean is discarded, so a subscriber gets true for every
        // emitted result and learns of failure only through the error path.
        return api.setDefaultCard(accessToken = auth.accessToken(), params = params).convertToBoolean()
            .map { true }
            .toFlowable()
    }

    override fun payInvoice(invoiceId: Int, orgId: Int, memberId: Int, paymentId: Int): Flowable<Boolean> {
        // The enum name is lowercased, giving "member" when orgId is -1 and "organization" for
        // orgId 3; only the type and invoice id identify the payer, not a member or org id.
        var type = APIUserService.InvoiceType.Member.name.toLowerCase()
        if (orgId > -1) {
            type = APIUserService.InvoiceType.Organization.name.toLowerCase()
        }
        val params = hashMapOf<String, Any>(
            "pm_id" to paymentId,
            "type" to type,
            "invoice_id" to invoiceId
        )
        return api.payInvoice(accessToken = auth.accessToken(), params = params).convertToJson()
            .map { true }
            .toFlowable()
    }

    /**
     * The parameter order here is (memberId, orgId), unlike getCard and setAutoPayment, so callers
     * must pass arguments in this order.
     */
    override fun addCard(memberId: Int, orgId: Int, stripeTokenId: String): Flowable<Boolean> {
        // processor_id and type_id are fixed at 1 for every added card, and the Stripe token goes
        // out as token_id.
        val params = hashMapOf(
            getIdPair(orgId, memberId),
            "processor_id" to 1,
            "type_id" to 1,
            "token_id" to stripeTokenId,
            "venue_id" to venueManager.venueId
        )

        return api.addCard(accessToken = auth.accessToken(), params = params).convertToJson()
            .map { true }
            .toFlowable()
    }

    override fun removeCard(paymentId: Int, processorId: Int): Flowable<Boolean> {
        val params = hashMapOf(
            "pm_id" to paymentId,
            "processor_id" to processorId,
            "venue_id" to venueManager.venueId
        )

        // As with setDefaultCard, the converted boolean is replaced by true.
        return api.removeCard(accessToken = auth.accessToken(), params = params).convertToBoolean().map { true }
            .toFlowable()
    }

    override fun setAutoPayment(orgId: Int, memberId: Int, autoPayment: Boolean): Flowable<Boolean> {

        val params = hashMapOf(
            getIdPair(orgId, memberId),
            "autopayments" to if (autoPayment) 1 else 0,
            "venue_id" to venueManager.venueId
        )

        // The same `orgId > -1` test that getIdPair applies also picks the endpoint, so org_id
        // always goes to the organizations endpoint and member_id to the members one.
        return if (orgId > -1) {
            api.setTeamAutoPayment(accessToken = auth.accessToken(), params = params).convertToBoolean()
        } else {
            api.setMemberAutoPayment(accessToken = auth.accessToken(), params = params).convertToBoolean()
        }.map { true }
            .toFlowable()
    }

    override fun getDraftInvoiceDetail(token: String): Flowable<InvoiceDetailQuery.Invoice> {
        // The token comes from the caller rather than from AuthManager, and the full URL is passed
        // through @Url. No request body is sent, so the query must be implied by the URL.
        return api.getDraftInvoiceDetail(url = OptixServer.graphql + "?debug=1", accessToken = token).convertGraphqlToJson()
            .map { data ->
                val invoiceDraft = data.getJSONObject("invoiceDraft")

                // Member and team are optional; a missing or malformed entry leaves them null
                var member: InvoiceDetailQuery.Member? = null
                // Any missing key or wrong type in member, user or picture aborts this whole
                // block. For example, a member with no "picture" object ends up null even though
                // its user fields were present.
                try {
                    val memberJson = invoiceDraft.getJSONObject("member")
                    val userJson = memberJson.getJSONObject("user")
                    val avatarJson = userJson.getJSONObject("picture")

                    // Every generated model here receives an empty string as its first constructor
                    // argument, and the other arguments are positional, so their order must match
                    // the constructor.
                    val avatar = UserFragment.Image(
                        "",
                        avatarJson.getBoolean("has_image"),
                        avatarJson.getString("thumb"),
                        avatarJson.getString("thumb_2x"),
                        avatarJson.getString("large"),
                        avatarJson.getString("large_2x"),
                        avatarJson.getString("xlarge"),
                        avatarJson.getString("xlarge_2x"),
                        avatarJson.getString("round"),
                        avatarJson.getString("round_2x")
                    )
                    val userFragment = UserFragment(
                        "",
                        userJson.getString("user_id"),
                        userJson.getString("name"),
                        userJson.getString("surname"),
                        userJson.getString("fullname"),
                        userJson.getString("email"),
                        avatar
                    )
                    val userFragments = InvoiceDetailQuery.User.Fragments(userFragment)
                    val user = InvoiceDetailQuery.User(
                        "",
                        userFragments
                    )

                    val memberFragment = MemberFragment(
                        "",
                        memberJson.optInt("member_id")
                    )
                    val memberFragments = InvoiceDetailQuery.Member.Fragments(memberFragment)
                    member = InvoiceDetailQuery.Member(
                        "",
                        user,
                        memberFragments
                    )
                } catch (e: JSONException) {
                }

                var team: InvoiceDetailQuery.Team? = null
                // A missing "team" object leaves team null; team_id and name become empty strings
                // when absent.
                try {
                    val teamJson = invoiceDraft.getJSONObject("team")
                    team = InvoiceDetailQuery.Team(
                        "",
                        teamJson.optString("team_id"),
                        teamJson.optString("name")
                    )
                } catch (e: JSONException) {
                }

                // Unlike member and team, organization is required. getJSONObject throws
                // JSONException inside map, and RxJava delivers that as an error to the subscriber
                // instead of an invoice.
                val organizationJson = invoiceDraft.getJSONObject("organization")
                val orgFragment = OrganizationFragment(
                    "",
                    organizationJson.optString("organization_id"),
                    organizationJson.optString("currency"),
                    organizationJson.optString("currency_symbol"),
                    null,
                    null
                )
                val orgFragments = InvoiceDetailQuery.Organization.Fragments(orgFragment)
                val organization = InvoiceDetailQuery.Organization(
                    "",
                    orgFragments
                )

                // "items" is also required. Missing numeric fields become NaN through optDouble,
                // and each item's origin is fixed to CUSTOM whatever the payload says.
                val itemsJson = invoiceDraft.getJSONArray("items")
                val items = mutableListOf<InvoiceDetailQuery.Item>()
                if (itemsJson.length() > 0) {
                    val len = itemsJson.length()
                    for (i in 0 until len) {
                        val j = itemsJson.getJSONObject(i)
                        items.add(
                            InvoiceDetailQuery.Item(
                                "",
                                j.optString("item_id"),
                                j.optString("name"),
                                j.optString("description"),
                                j.optDouble("quantity"),
                                j.optDouble("price"),
                                j.optDouble("subtotal"),
                                InvoiceDetailQuery.Origin("", InvoiceItemOriginType.CUSTOM)
                            )
                        )
                    }
                }

                // "tax_summary" must be present as an array, or the stream errors the same way as
                // a missing organization.
                val taxesJson = invoiceDraft.getJSONArray("tax_summary")
                val taxes = mutableListOf<InvoiceDetailQuery.Tax_summary>()
                if (taxesJson.length() > 0) {
                    val len = taxesJson.length()
                    for (i in 0 until len) {
                        val j = taxesJson.getJSONObject(i)
                        taxes.add(
                            InvoiceDetailQuery.Tax_summary(
                                "",
                                j.optDouble("tax_rate"),
                                j.optDouble("total_tax"),
                                j.optDouble("total_amount")
                            )
                        )
                    }
                }

                // The transaction type is not read from the payload; every entry is given
                // `$UNKNOWN`, and only description and total come from the JSON.
                val transactionsJson = invoiceDraft.getJSONArray("transaction_summary")
                val transactions = mutableListOf<InvoiceDetailQuery.Transaction_summary>()
                if (transactionsJson.length() > 0) {
                    val len = transactionsJson.length()
                    for (i in 0 until len) {
                        val j = transactionsJson.getJSONObject(i)
                        transactions.add(
                            InvoiceDetailQuery.Transaction_summary(
                                "",
                                j.optString("description"),
                                InvoiceTransactionType.`$UNKNOWN`,
                                j.optDouble("total")
                            )
                        )
                    }
                }

                // Missing timestamps become 0, flags become false, amounts become NaN and the
                // notes become an empty string, so an absent field is never an error here.
                val invoice = InvoiceDetailQuery.Invoice(
                    "",
                    invoiceDraft.optString("invoice_id"),
                    invoiceDraft.optString("number"),
                    member,
                    team,
                    organization,
                    invoiceDraft.optInt("created_timestamp"),
                    invoiceDraft.optInt("due_timestamp"),
                    invoiceDraft.optInt("paid_timestamp"),
                    invoiceDraft.optBoolean("is_payable"),
                    invoiceDraft.optBoolean("is_due"),
                    invoiceDraft.optBoolean("is_paid"),
                    invoiceDraft.optBoolean("is_void"),
                    invoiceDraft.optBoolean("is_overdue"),
                    invoiceDraft.optBoolean("is_upcoming"),
                    invoiceDraft.optBoolean("is_processing"),
                    invoiceDraft.optDouble("total"),
                    invoiceDraft.optDouble("subtotal"),
                    invoiceDraft.optDouble("tax"),
                    invoiceDraft.optDouble("balance"),
                    taxes,
                    invoiceDraft.optString("notes"),
                    items,
                    transactions
                )
                invoice
            }.toFlowable()
    }

    /**
     * Keeps Kotlin from emitting wildcard generic types for parameters such as `Map<String, Any>`,
     * so Retrofit sees the plain declared types when it reads the method signatures.
     */
    @JvmSuppressWildcards
    private interface Api {
        /**
         * Unlike the form-encoded POSTs below, this GET puts the parameters in the query string.
         * Every endpoint sends the token in an access_token header.
         */
        @GET("payments/getPaymentMethods/")
        fun getCards(
            @Header("access_token") accessToken: String,
            @QueryMap params: HashMap<String, Any>
        ): Single<ResponseBody>

        @POST
        fun getDraftInvoiceDetail(
            @Url url: String,
            @Header("access_token") accessToken: String
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("payments/update/")
        fun setDefaultCard(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("payments/delete/")
        fun removeCard(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("payments/add/")
        fun addCard(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("invoices/pay/")
        fun payInvoice(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>

        @FormUrlEncoded
        @POST("members/setAutoPayment/")
        fun setMemberAutoPayment(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>

        /**
         * The organization endpoint is the one setAutoPayment calls whenever an org_id is sent.
         */
        @FormUrlEncoded
        @POST("organizations/setAutoPayment/")
        fun setTeamAutoPayment(
            @Header("access_token") accessToken: String,
            @FieldMap params: Map<String, Any>
        ): Single<ResponseBody>
    }
}
