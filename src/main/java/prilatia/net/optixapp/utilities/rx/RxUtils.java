/*
 * Static Rx helpers: null-tolerant disposal and two FlowableTransformers for use with compose.
 * flowableWithDefaultThreading moves subscription work to a new thread and emissions to the
 * Android main thread. withFlowableFastestDelay gates every item on one timer started when a
 * subscriber subscribes.
 */
package prilatia.net.optixapp.utilities.rx;

import org.reactivestreams.Publisher;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public final class RxUtils {

    private RxUtils() {
    }

    public static void clear(CompositeDisposable disposable) {
        // clear disposes the contained disposables but leaves the container open for new
        // additions, unlike dispose.
        if (disposable != null) disposable.clear();
    }

    public static void disposeIfNot(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }

    /**
     * Subscribes on a new thread and delivers on the main thread.
     */
    public static <T> FlowableTransformer<T, T> flowableWithDefaultThreading() {
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(Flowable<T> upstream) {
                // Schedulers.newThread starts a fresh thread for each subscription rather than
                // reusing a pool.
                return upstream.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Holds back items until at least delayMillis after subscription, so a loading state is shown
     * for a minimum time; later items pass at once.
     */
    public static <T> FlowableTransformer<T, T> withFlowableFastestDelay(final int delayMillis) {
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(final Flowable<T> upstream) {
                // defer builds a new timer per subscription, so each subscriber's minimum delay
                // counts from its own subscribe.
                return Flowable.defer(new Callable<Publisher<T>>() {
                    @Override
                    public Publisher<T> call() {
                        // cache with this eager subscribe starts the timer now rather than at the
                        // first item, and lets every later delay subscription see its one
                        // emission.
                        final Flowable<Long> timer = Flowable.timer(delayMillis, TimeUnit.MILLISECONDS).cache();
                        timer.subscribe();
                        // Each item waits for the shared timer: with delayMillis 500, an item at
                        // 100 ms is held until 500 ms, while one at 800 ms passes at once because
                        // the cached timer replays its value.
                        return upstream.delay(new Function<T, Publisher<Long>>() {
                            @Override
                            public Publisher<Long> apply(T item) {
                                return timer;
                            }
                        });
                    }
                });
            }
        };
    }
}
