/*
 * Builds the list of venue locations for a selection screen, marks which ones are selected and
 * pushes the list to the attached view. The preselected ids come from the launching intent, and
 * the repository's selected location id is offered as the fallback. Attaching starts the load and
 * detaching cancels it and drops the view, so results only reach a view between those two calls.
 */
package prilatia.net.optixapp.feed.ui

import android.content.Intent
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.getOrSwitchTo
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

class LocationSelectionPresenter
constructor(data: Intent?, private val venueRepo: VenueRepository)
    : LocationSelectionLifecycle.Presenter {

    private var view: LocationSelectionLifecycle.View? = null
    // Null when there is no intent or when the intent lacks the extra.
    private val ids: IntArray? = data
            ?.getIntegerArrayListExtra("selected_location_ids")?.toIntArray()
    private val disposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as LocationSelectionLifecycle.View?
        disposable.add(
                getLocationItems()
                        .observeOnMain()
                        .subscribe({ items -> view?.showLocationItems(items) }, { e -> view?.showError(e) }))
    }

    override fun onViewDetached() {
        // clear() cancels the running load but, unlike dispose(), leaves the container usable for
        // the next attach.
        disposable.clear()
        this.view = null
    }

    private fun getLocationItems(): Flowable<List<LocationSelectionLifecycle.VenueLocationItem>> {
        return Flowable.just(Optional.of(ids))
                .getOrSwitchTo(venueRepo.selectedLocationId.map { id -> arrayOf(id).toIntArray() })
                .zipWith(venueRepo.getLocations(false), BiFunction { ids, locations ->
                    val list = ArrayList<LocationSelectionLifecycle.VenueLocationItem>()
                    // Each zipped pair is the nth id array with the nth location list. For
                    // example, ids [3, 7] against locations 3, 5 and 7 give items selected true,
                    // false and true.
                    for (location in locations) {
                        val itemId = location.locationId
                        list.add(LocationSelectionLifecycle.VenueLocationItem(itemId,
                                location.name, ids.contains(itemId)))
                    }
                    list
                })
    }
}
