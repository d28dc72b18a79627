package prilatia.net.optixapp.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class PlansService : JobService() {

    companion object {
        internal var JOB_ID = 1006

        @JvmStatic
        fun sync(context: Context) {
            val jobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val jobInfo =
                JobInfo.Builder(JOB_ID, ComponentName(context, PlansService::class.java))
                    .setMinimumLatency(1)
                    .setOverrideDeadline(1).build()
            jobScheduler.schedule(jobInfo)
        }
    }


    @Inject
    lateinit var planRepository: PlansRepository
    private val disposable: CompositeDisposable = CompositeDisposable()


    override fun onStartJob(jobParameters: JobParameters): Boolean {
        // Injection has to run before planRepository is read, because it is lateinit.
        PrilatiaApplication.appComponent(this).inject(this)
        disposable.addAll(
            planRepository.getMemberPlans().withDefaultThreading()
                .subscribe({
                    // Pending plans are counted across every group. For example, groups holding 2
                    // and 1 pending plans give 3.
                    var unreadCount = 0
                    it.forEach { (_, memberPlans) ->
                        memberPlans.forEach {
                            if (it.status == MemberPlan.MEMBERPLAN_PENDING) {
                                unreadCount += 1
                            }
                        }
                    }
                    RxBus.instance().send(Events.PlanNotification())
                    PersistenceUtil.setUnreadPlansCount(this, unreadCount)
                    // false means the job is not rescheduled. The error path below does the same.
                    jobFinished(jobParameters, false)

                }, {
                    jobFinished(jobParameters, false)
                })
        )
        // true keeps the job open until jobFinished is called from the subscription.
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        // false means a job stopped by the system is not retried.
        return false
    }
}
