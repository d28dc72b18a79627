package prilatia.net.optixapp.bookings.active;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * An active-booking screen whose own layout has no coordinator: the layout is wrapped in one, so
 * the active-booking tray can slide over it.
 */
public abstract class SimpleActiveBookingActivity extends ActiveBookingActivity {

    @Override
    public void setContentView(int layoutResID) {
        CoordinatorLayout coordinatorLayout = new CoordinatorLayout(this);
        coordinatorLayout.setId(View.generateViewId());
        getLayoutInflater().inflate(layoutResID, coordinatorLayout, true);
        super.setContentView(coordinatorLayout);
        setCoordinatorLayoutResId(coordinatorLayout.getId());
    }
}
