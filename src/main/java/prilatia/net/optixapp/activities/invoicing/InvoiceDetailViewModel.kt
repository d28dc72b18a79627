/*
 * Loads one invoice from the payment repository for a detail screen and passes it to an attached
 * view. initState reads id, type and access token from the launching intent, and saveState writes
 * them back under the same keys. loadInvoice picks one of four repository calls by type code and
 * stores the result in receivedInvoiceDetail before showing it. The view is held only between
 * onViewAttached and onViewDetached, and detaching clears every pending subscription so no result
 * reaches a view that is gone. reportIssue builds notes from the loaded invoice when there is one,
 * otherwise from the signed-in user, and sends them through the venue repository.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

import timber.log.Timber

class InvoiceDetailViewModel(private val app: PrilatiaApplication,private val paymentRepository: PaymentRepository,private val venueRepository: VenueRepository): InvoiceDetailLifecycle.ViewModel {

    companion object {
        /**
         * Int.MIN_VALUE marks an absent extra, because getIntExtra returns the given default when
         * the key is missing, so a real value of Int.MIN_VALUE would read as absent.
         */
        private var NO_VALUE = Int.MIN_VALUE
    }

    /**
     * Drafts are stored here after conversion, so reportIssue reads member and user fields the
     * same way for every type; this stays null until a load succeeds.
     */
    private var receivedInvoiceDetail: InvoiceDetailQuery.Invoice? = null
    private var view: InvoiceDetailLifecycle.View? = null

    /**
     * Filled by initState; NO_VALUE and an empty token both mean the value was not given.
     */
    private var id: Int = NO_VALUE
    private var invoiceType: Int = NO_VALUE
    private var accessToken: String = ""

    private val disposable: CompositeDisposable = CompositeDisposable()

    override fun initState(intent: Intent) {
        id = intent.getIntExtra("extra:id", NO_VALUE)
        invoiceType = intent.getIntExtra("extra:invoice_type", NO_VALUE)
        if(intent.hasExtra("extra:access_token")) {
            accessToken = intent.getStringExtra("extra:access_token")!!
        }
        // The screen closes only when all three values are missing; any one of them keeps it open.
        if(id == NO_VALUE && invoiceType == NO_VALUE && accessToken == "") {
            Timber.w("Cannot display invoice detail screen. No invoice details passed. Make sure you pass required information.")
            view?.close()
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view is not an
        // InvoiceDetailLifecycle.View.
        this.view = callback as InvoiceDetailLifecycle.View
    }

    override fun onViewDetached() {
        this.view = null
        // clear() disposes pending requests but leaves the container usable, so loadInvoice can
        // add new ones after a later attach.
        disposable.clear()
    }

    override fun getInvoiceType(): Int {
        return invoiceType
    }

    override fun saveState(outState: Bundle) {
        // The same keys initState reads, so a recreated screen shows the invoice shown last.
        outState.putInt("extra:id", id)
        outState.putInt("extra:invoice_type", invoiceType)
        outState.putString("extra:access_token", accessToken)
    }

    override fun loadInvoice() {
        view?.showRefreshing(true)
        // A normal invoice loads by id, member and team drafts load with id in the first or second
        // slot, and an access-token invoice loads by access token. Any other value starts no request.
        if(invoiceType == InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE) {
            disposable.addAll(paymentRepository.getInvoiceDetail(id)
                    .withDefaultThreading()
                    .subscribe({
                        view?.showRefreshing(false)
                        // A result whose get() is null counts as not found and goes through
                        // handleErrors the same way as a failed request.
                        if (it.get() != null) {
                            receivedInvoiceDetail = it.get()!!
                            view?.showInvoice(it.get()!!)
                        } else {
                            handleErrors(Throwable("Invoice not found"))
                        }
                    }, { t ->
                        handleErrors(t)
                    })
            )
        }else if(invoiceType == InvoiceDetailActivity.INVOICE_TYPE_MEMBER_DRAFT){
            disposable.addAll(paymentRepository.getDraftInvoiceDetail(id, 0)
                    .withDefaultThreading()
                    .subscribe({it ->
                        view?.showRefreshing(false)
                        // Refreshing has already stopped here; on the not-found branch
                        // handleErrors stops it a second time, which changes nothing.
                        if (it.get() != null) {
                            //Convert to invoice detail
                            val invoice = convertDraftToInvoiceDetail(it.get()!!)
                            receivedInvoiceDetail = invoice
                            view?.showInvoice(invoice)
                        } else {
                            handleErrors(Throwable("Invoice not found"))
                        }
                    }, { t ->
                        handleErrors(t)
                    })
            )
        }else if(invoiceType == InvoiceDetailActivity.INVOICE_TYPE_TEAM_DRAFT){
            disposable.addAll(paymentRepository.getDraftInvoiceDetail(0, id)
                    .withDefaultThreading()
                    .subscribe({ it ->
                        view?.showRefreshing(false)
                        if (it.get() != null) {
                            //Convert to invoice detail
                            val invoice = convertDraftToInvoiceDetail(it.get()!!)
                            receivedInvoiceDetail = invoice
                            view?.showInvoice(invoice)
                        } else {
                            handleErrors(Throwable("Invoice not found"))
                        }
                    }, { t ->
                        handleErrors(t)
                    })
            )
        }else if(invoiceType == InvoiceDetailActivity.INVOICE_TYPE_ACCESS_TOKEN){
            // This call yields the invoice directly, with no wrapper to check for null.
            disposable.addAll(paymentRepository.getDraftInvoiceDetail(accessToken)
                    .withDefaultThreading()
                    .subscribe({it ->
                        receivedInvoiceDetail = it
                        view?.showRefreshing(false)
                        view?.showInvoice(it)
                    }, { t ->
                        handleErrors(t)
                    })
            )
        }
    }

    override fun sendEmail(email: String) {
        // Only normal invoices can be emailed; other types only show a toast.
        if(invoiceType == InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE) {
            view?.showRefreshing(true)
            disposable.addAll(paymentRepository.sendEmail(id, email)
                    .withDefaultThreading()
                    .subscribe({
                        view?.showRefreshing(false)
                        // app is the application context, so the toast needs no attached view.
                        Toast.makeText(app, "Email sent", Toast.LENGTH_LONG).show()
                    }, {
                        handleErrors(it)
                    })
            )
        }else{
            Toast.makeText(app,"Wrong invoiceType", Toast.LENGTH_LONG).show()
        }
    }

    override fun reportIssue(notes: String) {
        var fullNotes = ""
        if(receivedInvoiceDetail != null){
            // Example: with id 42 and notes "Late", this gives "Invoice #: 42\nUser name:
            // <fullname>\nEmail: <email>\nLate"; a missing name or email becomes empty text.
            fullNotes = "Invoice #: ${id}\nUser name: ${receivedInvoiceDetail?.member()?.user()?.fragments()?.userFragment()?.fullname() ?: ""}" +
                        "\nEmail: ${receivedInvoiceDetail?.member()?.user()?.fragments()?.userFragment()?.email() ?: ""}\n$notes"
        }else{
            // With no loaded invoice and no authenticated user, nothing is reported and no toast
            // is shown.
            val user = APIAuthService.getAuthenticatedUser(app) ?: return
            fullNotes = "Invoice #: ${id}\nUser name: ${user.fullName}" +
                    "\nEmail: ${user.email}\n$notes"
        }

        // flatMap makes the report wait for the selected location id and passes that id as the
        // location argument.
        disposable.add(venueRepository.selectedLocationId
                .flatMap {
                    venueRepository.reportIssue("invoice","invoice issue",it, -2,fullNotes,null)
                }
                .subscribe({
                    view?.showRefreshing(false)
                    Toast.makeText(app,"Issue reported",Toast.LENGTH_LONG).show()
                }, {
                    handleErrors(it)
                }))
    }

    private fun handleErrors(t: Throwable) {
        view?.showRefreshing(false)
        // The message is appended with no space, so Throwable("Invoice not found") shows "Error
        // occurred.Invoice not found".
        Toast.makeText(app,"Error occurred." + t.message, Toast.LENGTH_LONG).show()
    }
}
