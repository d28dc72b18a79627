package prilatia.net.optixapp.beacons.monitoring;

import io.reactivex.FlowableTransformer;
import io.reactivex.ObservableTransformer;

/**
 * Turns a stream of measurements into what is reported.
 */
public interface MeasureStrategy<T, R> {

    ObservableTransformer<T, R> transform();

    FlowableTransformer<T, R> transformWithBackPressure();
}
