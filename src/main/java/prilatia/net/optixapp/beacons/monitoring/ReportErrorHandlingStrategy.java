/*
 * Wraps a single presence-report upload so that every failure is logged and announced on the bus,
 * and I/O failures are resubscribed after a fixed delay up to a cap. Other errors pass straight
 * through to the subscriber.
 */
package prilatia.net.optixapp.beacons.monitoring;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import prilatia.net.optixapp.beacons.events.PresenceReportEvent;
import prilatia.net.optixapp.beacons.utils.BeaconsLog;
import prilatia.net.optixapp.utilities.rx.RxBus;

public class ReportErrorHandlingStrategy implements SingleTransformer<Boolean, Boolean> {

    private static final int RETRY_DELAY_SEC = 5;
    private static final int MAX_RETRIES = 24;
    /**
     * Kept on the instance and never reset, so it counts I/O failures across every upstream this
     * transformer is applied to.
     */
    private volatile int retryCount = 0;

    @Override
    public SingleSource<Boolean> apply(Single<Boolean> upstream) {
        // doOnError sits before retryWhen, so every failed attempt, retried or not, logs and posts
        // a PresenceReportEvent.
        return upstream
                .doOnError(log())
                .retryWhen(retryWithDelay());
    }

    private Consumer<Throwable> log() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                BeaconsLog.e("Error sending a presence report to the server: %s",
                        throwable.getMessage());
                RxBus.instance().send(new PresenceReportEvent());
            }
        };
    }

    private Function<Flowable<Throwable>, Publisher<?>> retryWithDelay() {
        return new Function<Flowable<Throwable>, Publisher<?>>() {
            @Override
            public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                return throwableFlowable.flatMap(new Function<Throwable, Publisher<?>>() {
                    @Override
                    public Publisher<?> apply(Throwable throwable) throws Exception {
                        // Only IOException is retried. With MAX_RETRIES of 24, failures 1 to 23
                        // each wait 5 s, 115 s in total, and the 24th is passed to the subscriber.
                        if (throwable instanceof IOException) {
                            retryCount++;
                            if (retryCount < MAX_RETRIES) {
                                BeaconsLog.d("Retrying with %s attempts",
                                        String.valueOf(retryCount));
                                // Each emission of the timer resubscribes to the upstream Single.
                                return Flowable.timer(RETRY_DELAY_SEC, TimeUnit.SECONDS);
                            }
                            BeaconsLog.w("Reporting presence data timed out with error: %s",
                                    throwable.getClass().getSimpleName());
                        }
                        // Ends the retry sequence, so the subscriber receives this error.
                        return Flowable.error(throwable);
                    }
                });
            }
        };
    }
}
