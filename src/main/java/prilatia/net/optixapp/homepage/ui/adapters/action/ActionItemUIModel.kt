/*
 * Models the tiles of a homepage action section as a sealed hierarchy, so an adapter can branch on
 * the concrete kind. Each case supplies title, icons and background colour resource through the
 * shared base properties, and the CheckIn case derives its icons from mutable state.
 */
package prilatia.net.optixapp.homepage.ui.adapters.action

import prilatia.net.optixapp.R
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.user.model.CheckIn as UserCheckIn

sealed class ActionItemUIModel(
        open val title: String = "",
        open val icon: Int = 0,
        open val iconLarge: Int = 0,
        val backgroudColor: Int = R.color.grey_filler
) {

    class Action(
            title: String,
            val linkTarget: String?,
            icon: Int,
            iconLarge: Int
    ) : ActionItemUIModel(
            title = title,
            icon = icon,
            iconLarge = iconLarge
    )

    class CheckIn : ActionItemUIModel() {
        /**
         * Stays null until assigned; while null, isCheckedIn is false and the checked-out icons
         * are shown.
         */
        var checkIn: UserCheckIn? = null
        override val icon: Int
            get() = if (isCheckedIn) R.drawable.ic_checked_in else R.drawable.ic_checked_out
        override val iconLarge: Int
            get() = if (isCheckedIn) R.drawable.ic_checked_in_large else R.drawable.ic_checked_out_large
        val isCheckedIn: Boolean
            get() = checkIn?.checkedIn ?: false
    }

    class CanvasAction(val canvas: Canvas, val image: String?) : ActionItemUIModel(title = canvas.title ?: "")

    /**
     * Blank keeps the empty title and zero icons, differing from the base defaults only in
     * background colour.
     */
    object Blank : ActionItemUIModel(backgroudColor = R.color.isabelline)
}
