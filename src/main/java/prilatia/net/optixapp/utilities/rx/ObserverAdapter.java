package prilatia.net.optixapp.utilities.rx;

import io.reactivex.observers.DisposableObserver;
import timber.log.Timber;

/**
 * Observer for fire-and-forget streams: items are ignored and errors only logged.
 */
public class ObserverAdapter<T> extends DisposableObserver<T> {

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        Timber.e(e);
    }

    @Override
    public void onComplete() {
    }
}
