/*
 * Group item wrapping one ResourceAvailability, for use in a BookableGroup.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose
import prilatia.net.optixapp.bookings.model.ResourceAvailability

class WorkspaceItem(@Expose val workspace: ResourceAvailability): GroupItem() {
}
