/*
 * Runs a started service that passes a link extra to GenericPushMessage.openSharedDeepLinks.
 * getIntent builds the Intent that starts it, and the service refuses binding.
 */
package prilatia.net.optixapp.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import prilatia.net.optixapp.notifications.GenericPushMessage

class GenericNotificationDeepLinkService : Service(){

    companion object{
        @JvmStatic
        fun getIntent(context: Context, link: String?) : Intent{
            val intent = Intent(context, GenericNotificationDeepLinkService::class.java)
            // A null link is stored as an empty string, so an intent built here always carries the
            // extra.
            intent.putExtra("link", link ?: "")

            return intent
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is refused by throwing, so callers must start the service instead.
        throw IllegalArgumentException("Not possible to bind.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an intent without the extra skips the deep link and only falls through
        // to the default start result.
        val deepLink = intent?.getStringExtra("link")

        if(deepLink != null){
            GenericPushMessage.openSharedDeepLinks(deepLink, applicationContext)
        }

        return super.onStartCommand(intent, flags, startId)
    }

}
