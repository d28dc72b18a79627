/*
 * Adapts a stream of ranging events by batching several of them into one combined event. Only the
 * backpressured Flowable form is supported; the Observable form throws.
 */
package prilatia.net.optixapp.beacons.monitoring;

import android.content.Context;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Publisher;

import prilatia.net.optixapp.beacons.events.RangingEvent;
import prilatia.net.optixapp.beacons.model.BeaconInfo;
import prilatia.net.optixapp.beacons.utils.BeaconsLog;

public class RangingStrategy implements MeasureStrategy<RangingEvent, RangingEvent> {

    /**
     * Default batch size when the caller does not pass one.
     */
    private static final int DEFAULT_NUMBER_OF_RANGING_REQUESTS_IN_ONE_EVENT = 4;
    private final Context context;
    private final int rangingEvents;

    public RangingStrategy(Context context) {
        // Keeps the application context rather than the caller's, so no Activity is held.
        this.context = context.getApplicationContext();
        this.rangingEvents = DEFAULT_NUMBER_OF_RANGING_REQUESTS_IN_ONE_EVENT;
    }

    public RangingStrategy(Context context, int rangingEvents) {
        this.context = context.getApplicationContext();
        this.rangingEvents = rangingEvents;
    }

    @Override
    public ObservableTransformer<RangingEvent, RangingEvent> transform() {
        // Callers must use transformWithBackPressure; this path always throws.
        throw new IllegalStateException("Ranging without backpressure not supported!");
    }

    @Override
    public FlowableTransformer<RangingEvent, RangingEvent> transformWithBackPressure() {
        return new FlowableTransformer<RangingEvent, RangingEvent>() {
            @Override
            public Publisher<RangingEvent> apply(Flowable<RangingEvent> upstream) {
                // Waits for rangingEvents items or upstream completion, then emits at most once
                // (nothing if upstream completed without items). Example:
                // the default 4 events with 3 beacons each give one event with 12 entries.
                return upstream.take(rangingEvents)
                        .toList()
                        .filter(new Predicate<List<RangingEvent>>() {
                            @Override
                            public boolean test(List<RangingEvent> events) {
                                // take(n).toList() yields an empty list when upstream completes
                                // with no events, and merging would fail on get(-1), so empty
                                // batches are dropped.
                                return !events.isEmpty();
                            }
                        })
                        .map(mergeFunction())
                        .toFlowable()
                        .take(1);
            }
        };
    }

    /**
     * Concatenates beacon lists in arrival order and takes region and timestamp from the last
     * event. Example: three events with 2, 0 and 1 beacons give one event with 3 beacons and the
     * third event's region and timestamp.
     */
    private Function<List<RangingEvent>, RangingEvent> mergeFunction() {
        return new Function<List<RangingEvent>, RangingEvent>() {
            @Override
            public RangingEvent apply(List<RangingEvent> rangingEvents) throws Exception {
                BeaconsLog.i("Ranging event combined to one from size: "
                        + rangingEvents.size());
                List<BeaconInfo> beaconInfos = new ArrayList<>();
                RangingEvent rangingEvent = rangingEvents.get(rangingEvents.size() - 1);
                for (RangingEvent event : rangingEvents) {
                    beaconInfos.addAll(event.getBeaconInfos());
                }
                return new RangingEvent(rangingEvent.getRegionInfo(), beaconInfos,
                        rangingEvent.getTimestamp());
            }
        };
    }

}
