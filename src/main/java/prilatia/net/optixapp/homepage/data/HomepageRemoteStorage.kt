/*
 * Declares the network source of home page groups, keyed by location and venue.
 */
package prilatia.net.optixapp.homepage.data

import io.reactivex.Single
import prilatia.net.optixapp.homepage.model.Group

interface HomepageRemoteStorage {
    fun getGroups(locationId: Int, venueId: Int): Single<List<Group>>
}
