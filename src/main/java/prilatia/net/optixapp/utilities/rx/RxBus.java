/*
 * Holds one serialized PublishSubject for the whole process: send may be called from any thread,
 * and an observer receives only events sent after it subscribed, none replayed.
 */
package prilatia.net.optixapp.utilities.rx;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Process-wide event bus: what is sent reaches the current observers.
 */
public final class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private RxBus() {
    }

    public static RxBus instance() {
        return INSTANCE;
    }

    public void send(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> observe() {
        return bus;
    }
}
