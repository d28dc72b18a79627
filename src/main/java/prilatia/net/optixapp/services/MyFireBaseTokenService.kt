/*
 * Queued background work that fetches the Firebase instance ID and saves its token through
 * PersistenceUtil. sync enqueues the job, onHandleWork starts the asynchronous request, and the
 * completion listener does the saving once the task finishes.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.utilities.PersistenceUtil

class MyFireBaseTokenService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        getFireBaseToken()
    }

    companion object {
        internal var JOB_ID = 3232

        @JvmStatic
        fun sync(context: Context) {
            enqueueWork(
                context,
                MyFireBaseTokenService::class.java,
                JOB_ID,
                Intent(context, MyFireBaseTokenService::class.java)
            )
        }
    }

    private fun getFireBaseToken() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failed request returns here, and this call leaves any previously saved
                    // token unchanged.
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token
                // A missing result or token is saved as an empty string rather than null.
                val tokenString = token ?: ""
                PersistenceUtil.setFireBaseToken(applicationContext, tokenString)
            })
    }
}
