/*
 * setRefreshing never toggles the layout directly when showing; it schedules show and hide
 * runnables on a main-looper Handler. shownAt holds the uptime when show ran, or -1 otherwise, and
 * decides whether a stop hides at once or waits. Each call first cancels both pending runnables,
 * so only the latest request takes effect.
 */
package prilatia.net.optixapp.utilities.rx;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Drives a SwipeRefreshLayout without flicker: the spinner appears only after showDelay ms of
 * loading and, once shown, stays at least minShowTime ms.
 */
public final class DelayedSwipeRefresh {

    private final SwipeRefreshLayout layout;
    private final int showDelay;
    private final int minShowTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long shownAt = -1;

    private final Runnable show = new Runnable() {
        @Override
        public void run() {
            shownAt = SystemClock.uptimeMillis();
            layout.setRefreshing(true);
        }
    };

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            shownAt = -1;
            layout.setRefreshing(false);
        }
    };

    private DelayedSwipeRefresh(SwipeRefreshLayout layout, int showDelay, int minShowTime) {
        this.layout = layout;
        this.showDelay = showDelay;
        this.minShowTime = minShowTime;
    }

    public static DelayedSwipeRefresh from(SwipeRefreshLayout layout, int showDelay, int minShowTime) {
        return new DelayedSwipeRefresh(layout, showDelay, minShowTime);
    }

    public void setRefreshing(boolean refreshing) {
        handler.removeCallbacks(show);
        handler.removeCallbacks(hide);
        if (refreshing) {
            // Nothing is scheduled when the spinner is already up, whether shown here or set
            // refreshing by other means.
            if (shownAt < 0 && !layout.isRefreshing()) handler.postDelayed(show, showDelay);
        } else if (shownAt < 0) {
            // Stopped before show ran: its callback was just cancelled, so the spinner is turned
            // off at once.
            layout.setRefreshing(false);
        } else {
            // Example: shown at uptime 1000 with minShowTime 500, a stop at 1200 waits 300 ms and
            // a stop at 1700 waits 0.
            handler.postDelayed(hide, Math.max(0, shownAt + minShowTime - SystemClock.uptimeMillis()));
        }
    }
}
