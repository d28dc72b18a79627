package prilatia.net.optixapp.bookings.active

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * An active-booking screen whose own layout needs no coordinator: the content is wrapped in one
 * that also hosts the tray.
 */
abstract class SimpleActiveBookingActivity : ActiveBookingActivity() {

    override fun setContentView(layoutResID: Int) {
        val coordinator = CoordinatorLayout(this).apply { id = View.generateViewId() }
        layoutInflater.inflate(layoutResID, coordinator, true)
        super.setContentView(coordinator)
        setCoordinatorLayoutResId(coordinator.id)
    }
}
