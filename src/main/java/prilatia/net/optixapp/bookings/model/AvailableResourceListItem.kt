package prilatia.net.optixapp.bookings.model

/**
 * A row of the resource list: the resource's availability and the user's marks on it.
 */
class AvailableResourceListItem(resourceAvailability: ResourceAvailability, val isRecent: Boolean, var isFavo: Boolean) {

    val availability: ResourceAvailability = resourceAvailability
    var selected: Boolean = false

    fun setFavorite(favorite: Boolean) {
        isFavo = favorite
    }
}
