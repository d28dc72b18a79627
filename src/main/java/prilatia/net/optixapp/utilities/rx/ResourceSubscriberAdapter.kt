package prilatia.net.optixapp.utilities.rx

import io.reactivex.subscribers.ResourceSubscriber
import timber.log.Timber

/**
 * Subscriber for fire-and-forget flowables: items are ignored and errors only logged.
 */
open class ResourceSubscriberAdapter<T> : ResourceSubscriber<T>() {
    override fun onNext(t: T) {}

    override fun onError(t: Throwable) {
        Timber.e(t)
    }

    override fun onComplete() {}
}
