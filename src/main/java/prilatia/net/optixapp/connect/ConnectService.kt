package prilatia.net.optixapp.connect

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService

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

    override fun onHandleWork(intent: Intent) {
        if (APIAuthService.getAuthenticatedUser(this) == null) return
        // Runs on the worker thread until done; a failed refresh leaves the kept data as it is.
        PrilatiaApplication.appComponent(this).connectRepository().sync().blockingSubscribe({ }, { })
    }
}
