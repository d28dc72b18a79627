/*
 * Connects Firebase Cloud Messaging to the app: each received message goes unchanged to
 * NotificationHandlerService.handleMessage, and each newly issued registration token is stored
 * through PersistenceUtil.
 */
package prilatia.net.optixapp.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * Receives the app's pushes from Firebase and hands them to NotificationHandlerService.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotificationHandlerService.handleMessage(this, remoteMessage)
    }

    override fun onNewToken(token: String) {
        PersistenceUtil.setFireBaseToken(this, token)
    }
}
