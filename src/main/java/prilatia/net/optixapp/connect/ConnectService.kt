package prilatia.net.optixapp.connect

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.connect.data.ConnectRepository

/**
 * Brings the directory, the conversations and the unread message count up to date.
 */
class ConnectService : JobIntentService() {

    companion object {
        internal var JOB_ID = 1121

        @JvmStatic
        fun sync(context: Context) {
            enqueueWork(context, ConnectService::class.java, JOB_ID, Intent(context, ConnectService::class.java))
        }
    }

    @Inject
    internal lateinit var connectRepository: ConnectRepository

    override fun onHandleWork(intent: Intent) {
        if (APIAuthService.getAuthenticatedUser(this) == null) return
        PrilatiaApplication.appComponent(this).inject(this)
        // Runs on the worker thread until done; a failed refresh leaves the kept data as it is.
        connectRepository.sync().blockingSubscribe({ }, { })
    }
}
