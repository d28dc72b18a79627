package prilatia.net.optixapp.utilities;

import android.os.SystemClock;

import javax.inject.Inject;

/**
 * Clock used by the app, injectable so that time can be replaced in tests.
 */
public class TimeSource {

    @Inject
    public TimeSource() {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public int currentTimeSeconds() {
        return (int) (currentTimeMillis() / 1000L);
    }

    public long elapsedNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
