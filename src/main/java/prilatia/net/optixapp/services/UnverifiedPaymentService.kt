/*
 * Scheduled job that gathers the cards from each of the user's organizations plus those from
 * getCard(-1, memberId) and records whether any card is unverified. sync schedules it to run
 * almost immediately. onStartJob keeps the parameters, injects the repositories and loads the
 * user. getPaymentList then merges the cards, writes the flag, sends an
 * UnverifiedPaymentNotification and calls jobFinished. Each path, whether success, error or no
 * user, ends with jobFinished(params, false).
 */
package prilatia.net.optixapp.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import java.util.ArrayList

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.payments.model.TeamPaymentMethod
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus

class UnverifiedPaymentService : JobService() {

    companion object {
        internal var JOB_ID = 1051

        @JvmStatic
        fun sync(context: Context) {
            val jobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A minimum latency and override deadline of 1 ms make the job eligible to run right
            // away.
            val jobInfo =
                JobInfo.Builder(JOB_ID, ComponentName(context, UnverifiedPaymentService::class.java))
                    .setMinimumLatency(1)
                    .setOverrideDeadline(1).build()
            // Scheduling again with the same JOB_ID replaces any pending job of that id instead of
            // adding a second one.
            jobScheduler.schedule(jobInfo)
        }
    }

    /**
     * Kept so the asynchronous callbacks in getPaymentList and handleErrors can pass it to
     * jobFinished.
     */
    private var params: JobParameters? = null


    @Inject
    lateinit var paymentRepository: PaymentRepository
    @Inject
    lateinit var teamRepository: TeamRepository
    private var user: User? = null

    private val disposable: CompositeDisposable = CompositeDisposable()

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        this.params = jobParameters
        PrilatiaApplication.appComponent(this).inject(this)
        // With no authenticated user there is no member id to query, so the job finishes without
        // fetching anything.
        user = APIAuthService.getAuthenticatedUser(this)
        when (user) {
            null -> jobFinished(jobParameters, false)
            else -> getPaymentList()
        }
        // True tells the system work may still be running, and each branch above ends it through
        // jobFinished.
        return true
    }

    private fun handleErrors(t: Throwable) {
        // On any error the job finishes without writing a flag or sending the event.
        jobFinished(params, false)
    }

    private fun getPaymentList() {
        // Each organization is fetched separately and its card info collected into one list, which
        // zipWith pairs with the first emission of getCard.
        disposable.add(teamRepository.getUserOrganizations(true)
            .flatMapIterable { it }
            .flatMap {
                paymentRepository.getCardsWithTeamInfo(it)
            }.toList().toFlowable().zipWith(
                paymentRepository.getCard(
                    -1,
                    user!!.memberId
                ), BiFunction<List<TeamPaymentMethod>, PaymentMethodInfo, ArrayList<PaymentMethod>>
                { t1, t2 ->
                    val cardsList = ArrayList<PaymentMethod>()
                    // For two teams holding 2 and 1 cards plus 1 card from getCard, the merged
                    // list has 4 entries.
                    t1.forEach {
                        cardsList.addAll(it.cards)
                    }
                    cardsList.addAll(t2.cards)
                    return@BiFunction cardsList
                }
            ).subscribe({
                // The flag is set when any card is not verified; an empty list clears it.
                PersistenceUtil.setUnverifiedPaymentMethod(this, it.any { card -> !card.isVerified })//payment methods which are not verified
                RxBus.instance().send(Events.UnverifiedPaymentNotification())
                jobFinished(params, false)

            }, { handleErrors(it) })
        )
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        // Returning false means the system does not reschedule a job it stopped early.
        return false
    }
}
