/*
 * Runs as queued background work that refreshes the current user's member record. sync enqueues
 * it, and onHandleWork injects the repository before subscribing to the stored user and passing
 * its member id and true to getMember. Both the result and any error are discarded, so the only
 * effect is whatever getMember does itself.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class MemberStatusCheckService : JobIntentService() {


    companion object {
        internal var JOB_ID = 3112

        @JvmStatic
        fun sync(context: Context) {
            enqueueWork(
                context,
                MemberStatusCheckService::class.java,
                JOB_ID,
                Intent(context, MemberStatusCheckService::class.java)
            )

        }
    }

    @Inject
    internal lateinit var userRepository: UserRepository
    internal var disposable = CompositeDisposable()


    override fun onHandleWork(intent: Intent) {
        // Injection has to come first, because checkMemberStatus reads the lateinit userRepository
        // and would throw if it were still unset.
        PrilatiaApplication.appComponent(this).inject(this)
        checkMemberStatus()
    }

    private fun checkMemberStatus() {
        disposable.add(
            userRepository.user
                .flatMap {
                    // An absent user yields member id -1.
                    userRepository.getMember(it.get()?.memberId ?: -1, true)
                }.withDefaultThreading().subscribe({ }, { })
        )
    }

}
