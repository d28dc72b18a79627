/*
 * Loads invoice lists from the payment repository and passes them to an attached view; the unpaid
 * load merges the member's own draft and the drafts of admin teams with the first page of unpaid
 * invoices. Each load subscribes with default threading and adds its subscription to one
 * CompositeDisposable, which is cleared on detach. Results that arrive while no view is attached
 * are dropped, so the view should be attached before any load is called. Failures from every load
 * end in handleErrors, which shows a toast on the application context.
 */
package prilatia.net.optixapp.activities.invoicing

import android.widget.Toast

import com.apollographql.apollo.exception.ApolloHttpException

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.InvoiceQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class InvoiceListViewModel(
    private val app: PrilatiaApplication,
    private val userRepository: UserRepository,
    private val venueRepository: VenueRepository,
    private val paymentRepository: PaymentRepository,
) : InvoiceListLifecycle.ViewModel {

    /**
     * Collects every load subscription so that detaching can dispose all of them together.
     */
    private val disposable = CompositeDisposable()

    private var view: InvoiceListLifecycle.View? = null
    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the callback is not an InvoiceListLifecycle.View.
        this.view = callback as InvoiceListLifecycle.View?
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        this.view = null
    }

    override fun loadUnpaidInvoice() {
        // Blocks the calling thread until the user stream emits; if the unwrapped user is null, no
        // request is made.
        val user = userRepository.user.blockingFirst().get()
        if (user != null) {
            // Takes the member's organizations, keeps those whose admin flag is "1", fetches each
            // one's draft with member id 0, and gathers them into one list before the zip.
            disposable.addAll(
                userRepository.getMember(user.memberId, true)
                    .map { a -> a.organizationArrayList }
                    .flatMapIterable { a -> a }
                    .filter { o -> o.admin == "1" }
                    .flatMap { o -> paymentRepository.getDraftInvoice(0, o.organizationId).toFlowable() }
                    .toList().toFlowable()
                    .flatMap { teamList ->
                        Flowable.zip(Flowable.just(teamList),
                            paymentRepository.getInvoiceList(20, 1, false, true ).toFlowable(),
                            paymentRepository.getDraftInvoice(user.memberId, 0).toFlowable()) {
                                // Zip waits until all three sources have emitted: the team drafts,
                                // the first 20 unpaid invoices, and the member's own draft for
                                // organization 0.
                                teamDrafts, invoices, draft ->
                            // Member draft first, then team drafts that have items, then the unpaid invoices
                            val queryList: ArrayList<InvoiceQuery.Data1> = ArrayList()
                            // Empty drafts are skipped. For example, an empty member draft and
                            // team drafts with 1 and 0 items produce one converted team draft,
                            // followed by the invoices.
                            if (draft.items().size > 0) {
                                queryList.add(convertDraftToInvoice(draft))
                            }
                            for (teamInvoice in teamDrafts) {
                                if (teamInvoice.items().size > 0) {
                                    queryList.add(convertDraftToInvoice(teamInvoice))
                                }
                            }
                            queryList.addAll(invoices.data())
                            queryList
                        }
                    }.withDefaultThreading().subscribe({
                        // Nulls the check against a detach that happened during the request, so
                        // late results are dropped.
                        if (view != null) {
                            this.view!!.showInvoice(it)
                        }
                    }, {
                            t -> handleErrors(t)
                    })
            )
        }
    }

    override fun loadPaidInvoice() {
        // Flags true, false select paid invoices, against false, true for unpaid; only the first
        // page of 20 is fetched.
        disposable.addAll(paymentRepository.getInvoiceList(20, 1, true, false).toFlowable().withDefaultThreading().subscribe(
            { invoices ->
                if (view != null) {
                    this.view!!.showInvoice(invoices.data())
                }
            },
            {
                    t -> handleErrors(t)
            })
        )
    }

    /**
     * Pages through unpaid invoices without drafts and sends them to showExtraInvoice instead of
     * showInvoice.
     */
    override fun loadUnpaidExtraInvoice(limit: Int, page: Int) {
        disposable.addAll(
            paymentRepository.getInvoiceList(limit, page, false, true ).toFlowable().withDefaultThreading().subscribe({
                if (view != null) {
                    view!!.showExtraInvoice(it.data())
                }
            }, {
                t -> handleErrors(t)
            })
        )
    }

    override fun loadPaidExtraInvoice(limit: Int, page: Int) {
        disposable.addAll(paymentRepository.getInvoiceList(limit, page, true, false).toFlowable().withDefaultThreading().subscribe({
            if (view != null) {
                view!!.showExtraInvoice(it.data())
            }
        }, { t -> this.handleErrors(t) }))
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApolloHttpException) {
            // HTTP 429 gets its own message. Every other error shows generic text with the
            // exception message appended, which reads "null" when there is no message.
            if (t.code() == 429) {
                Toast.makeText(app, "Too many invoices are being loaded. Please restart the app.", Toast.LENGTH_LONG).show()
            }
            else
                Toast.makeText(app, "Error occurred." + t.message, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(app, "Error occurred." + t.message, Toast.LENGTH_LONG).show();
    }


}
