/*
 * Runs card, auto-pay and invoice operations for the app, scoped to the current venue. Card and
 * auto-pay calls go to the REST-backed PaymentRemoteDataStore (PaymentAPI) and come back as
 * Flowables with withDefaultThreading applied. Invoice queries and pay/send mutations go straight
 * to the Apollo client and come back as Singles without that threading. Every GraphQL path works
 * the same way: Int ids become strings, a non-empty errors list becomes a thrown GraphqlException,
 * and otherwise one data field is picked. Venue-scoped calls read venueManager.venueId when
 * invoked, not when the repository is built.
 */
package prilatia.net.optixapp.payments

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.Retrofit
import prilatia.net.optixapp.InvoiceDetailDraftQuery
import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.InvoiceDraftPayQueryMutation
import prilatia.net.optixapp.InvoiceDraftQuery
import prilatia.net.optixapp.InvoicePayQueryMutation
import prilatia.net.optixapp.InvoiceQuery
import prilatia.net.optixapp.InvoiceSendQueryMutation
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIInvoicingService
import prilatia.net.optixapp.fragment.OrganizationFragment
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.payments.model.TeamPaymentMethod
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.type.AccountInput
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

@Suppress("DEPRECATION")
class PaymentRepository(private val app: PrilatiaApplication,
                        retrofit: Retrofit, val auth : AuthManager, val venueManager: VenueManager, val apollo: ApolloClient) {
    // Old
    @Deprecated("Use paymentApi instead")
    private val remoteDataStore: PaymentRemoteDataStore = PaymentRemoteDataStoreRxImpl(APIInvoicingService(app))

    // New
    private val paymentApi: PaymentRemoteDataStore = PaymentAPI(retrofit, app, auth, venueManager)

    fun getCard(orgId : Int, memberId : Int): Flowable<PaymentMethodInfo> {
        // Delegates to paymentApi; the returned object carries both the card list and the auto-pay
        // flag, which getCardsWithTeamInfo reads as cards and autoPayEnabled.
        return paymentApi.getCard(orgId, memberId).withDefaultThreading()
    }

    /**
     * Uses the team's organizationId with memberId fixed at -1, and wraps each emission with the
     * team so callers combining several teams can tell whose cards they are.
     */
    fun getCardsWithTeamInfo(team: Organization) : Flowable<TeamPaymentMethod> {
        return paymentApi.getCard(team.organizationId, -1).map {
            TeamPaymentMethod(team, it.cards, it.autoPayEnabled)
        }.withDefaultThreading()
    }

    fun setDefaultCard(paymentId : Int, processorId : Int): Flowable<Boolean> {
        // Both ids are passed through unchanged to the REST data store.
        return paymentApi.setDefaultCard(paymentId, processorId).withDefaultThreading()
    }

    fun setAutoPayment(orgId: Int, memberId: Int, autoPayment: Boolean): Flowable<Boolean> {
        // Emits the Boolean result from the data store, with withDefaultThreading applied like the
        // other REST calls.
        return paymentApi.setAutoPayment(orgId, memberId, autoPayment).withDefaultThreading()
    }

    fun removeCard(paymentId: Int, processorId : Int): Flowable<Boolean> {
        return paymentApi.removeCard(paymentId, processorId).withDefaultThreading()
    }

    /**
     * The invoice_id returned by the server is parsed back into an Int by
     * AppUtil.parseStringToInt.
     */
    fun payInvoice(invoiceId: Int, paymentId: Int): Single<Int> {
        val mutation = InvoicePayQueryMutation.builder()
                .invoice_id(invoiceId.toString())
                .pm_id(paymentId.toString())
                .build()

        // Single.fromObservable needs exactly one emission from the Apollo observable: an empty
        // source fails with NoSuchElementException, and more than one fails with
        // IllegalArgumentException.
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation)).map {
            // Only the first GraphQL error is converted and thrown, which turns the Single into an
            // error; any further errors are dropped.
            if (it.errors != null && it.errors!!.isNotEmpty()) {
                throw GraphqlException.parseError(it.errors!![0])
            }

            AppUtil.parseStringToInt(it.data?.invoicePay()?.invoice_id())
        })
    }

    fun payDraftInvoice(orgId: Int, memberId: Int, paymentId: Int): Single<Int> {
        // A team payment is scoped to the current venue; otherwise the member pays
        val accountInput = if (orgId > -1) {
            // Any orgId of 0 or more takes this branch. For example, orgId 12 with venue 5 sends
            // organization_id "5" and team_id "12", and memberId is ignored.
            AccountInput.builder()
                    .organization_id(venueManager.venueId.toString())
                    .team_id(orgId.toString())
                    .build()
        }
        else {
            // Reached only for orgId -1 or lower; here no venue or team id is sent.
            AccountInput.builder()
                    .member_id(memberId.toString())
                    .build()
        }
        val mutation = InvoiceDraftPayQueryMutation.builder()
                .account(accountInput)
                .pm_id(paymentId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation)).map {
            if (it.errors != null && it.errors!!.isNotEmpty()) {
                throw GraphqlException.parseError(it.errors!![0])
            }

            AppUtil.parseStringToInt(it.data?.invoiceDraftPay()?.invoice_id())
        })
    }

    fun addCard(memberId: Int, orgId: Int, stripeTokenId: String): Flowable<Boolean> {
        return paymentApi.addCard(memberId, orgId, stripeTokenId).withDefaultThreading()
    }

    /**
     * limit, page and the two include flags go to the server as given; no paging state is kept
     * here.
     */
    fun getInvoiceList(limit: Int, page: Int, includePaid: Boolean, includeUpcoming: Boolean): Single<InvoiceQuery.Invoices> {
        val query = InvoiceQuery.builder()
                .organization_id(venueManager.venueId.toString())
                .limit(limit)
                .page(page)
                .include_paid(includePaid)
                .include_upcoming(includeUpcoming)
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query)).map {
            if (it.errors != null && it.errors!!.isNotEmpty()) {
                throw GraphqlException.parseError(it.errors!![0])
            }

            // If data or invoices is null, an empty Invoices is emitted instead, because an RxJava
            // 2 map must not return null.
            it?.data?.invoices() ?: InvoiceQuery.Invoices("", 0, ArrayList())
        })
    }

    /**
     * memberId and teamId are both sent as strings, including -1 values, together with the current
     * venue id.
     */
    fun getDraftInvoice(memberId: Int, teamId: Int): Single<InvoiceDraftQuery.InvoiceDraft> {
        val query = InvoiceDraftQuery.builder()
                .member_id(memberId.toString())
                .team_id(teamId.toString())
                .organization_id(venueManager.venueId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query)).map {
            if (it.errors != null && it.errors!!.isNotEmpty()) {
                throw GraphqlException.parseError(it.errors!![0])
            }

            // The fallback draft uses "-1" and -1 ids, false flags, 0.0 amounts and an empty list.
            // A subscriber can only tell it apart from a real draft by these values.
            it?.data?.invoiceDraft() ?: InvoiceDraftQuery.InvoiceDraft("", "-1", "-1", null,
                    null, InvoiceDraftQuery.Organization("",
                    InvoiceDraftQuery.Organization.Fragments(OrganizationFragment("", "-1", null, null, null, null))),
                    -1, -1, -1, false, false, false, false, false,
                    false, false, 0.0, 0.0, 0.0, 0.0, ArrayList())
        })
    }

    fun getInvoiceDetail(invoiceId: Int): Single<Optional<InvoiceDetailQuery.Invoice?>> {
        val query = InvoiceDetailQuery.builder()
                .invoice_id(invoiceId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query)).map {
            if (it.errors != null && it.errors!!.isNotEmpty()) {
                throw GraphqlException.parseError(it.errors!![0])
            }

            // A null data object and a null invoice both give an Optional holding null.
            Optional.of(it?.data?.invoice())
        })
    }

    /**
     * Builds the same three-id query as getDraftInvoice but requests the detail shape.
     */
    fun getDraftInvoiceDetail(memberId: Int, teamId: Int): Single<Optional<InvoiceDetailDraftQuery.InvoiceDraft?>> {
        val query = InvoiceDetailDraftQuery.builder()
                .member_id(memberId.toString())
                .team_id(teamId.toString())
                .organization_id(venueManager.venueId.toString())
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.query(query)).map {
            if (it.errors != null && it.errors!!.isNotEmpty()) {
                throw GraphqlException.parseError(it.errors!![0])
            }

            // Wrapped in Optional, as in getInvoiceDetail, so a missing draft is emitted and not
            // turned into an error.
            Optional.of(it?.data?.invoiceDraft())
        })
    }

    /**
     * This overload takes an access token instead of ids, goes through the REST data store, and
     * emits InvoiceDetailQuery.Invoice rather than the draft type.
     */
    fun getDraftInvoiceDetail(accessToken: String): Flowable<InvoiceDetailQuery.Invoice> {
        return paymentApi.getDraftInvoiceDetail(accessToken).withDefaultThreading()
    }

    /**
     * The email string is passed to the mutation unchanged; nothing here checks it.
     */
    fun sendEmail(invoiceId: Int, email: String): Single<InvoiceSendQueryMutation.InvoiceSend?> {
        val mutation = InvoiceSendQueryMutation.builder()
                .invoice_id(invoiceId.toString())
                .email(email)
                .build()

        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation)).map {
            if (it.errors != null && it.errors!!.isNotEmpty()) {
                throw GraphqlException.parseError(it.errors!![0])
            }

            // Emits the invoiceSend payload exactly as received in the response.
            it?.data?.invoiceSend()
        })
    }
}
