/*
 * Runs as a one-off JobScheduler job. sync schedules it to start almost at once. onStartJob then
 * fetches invoices, stores the overdue count and posts an event on RxBus so listeners can read the
 * new count. With no signed-in user, the job ends at once without doing any work.
 */
package prilatia.net.optixapp.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * Counts the member's overdue invoices for the menu badge and announces the new count.
 */
class InvoiceService : JobService() {

    companion object {
        /**
         * Scheduling again with the same id replaces a pending job, so repeated sync calls don't
         * pile up.
         */
        internal var JOB_ID = 1061

        @JvmStatic
        fun sync(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, InvoiceService::class.java))
                    .setMinimumLatency(1)
                    .setOverrideDeadline(1).build())
        }
    }

    @Inject
    lateinit var paymentRepository: PaymentRepository
    private val disposable = CompositeDisposable()

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        if (APIAuthService.getAuthenticatedUser(this) == null) return false
        PrilatiaApplication.appComponent(this).inject(this)
        // Only invoices whose is_overdue() returns true are counted, and a null data list counts
        // as 0.
        disposable.add(paymentRepository.getInvoiceList(100, 1, false, false).withDefaultThreading()
                .subscribe({ invoices ->
                    PersistenceUtil.setOverdueInvoicesCount(this, invoices.data()?.count { it.is_overdue() == true } ?: 0)
                    RxBus.instance().send(Events.InvoiceNotification())
                    // Passing false to jobFinished marks the job done with no retry. The error
                    // path does the same and leaves the stored count unchanged.
                    jobFinished(jobParameters, false)
                }, {
                    jobFinished(jobParameters, false)
                }))
        // Returning true keeps the job running until a callback calls jobFinished.
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        disposable.clear()
        // Returning false asks the system not to reschedule a stopped job.
        return false
    }
}
