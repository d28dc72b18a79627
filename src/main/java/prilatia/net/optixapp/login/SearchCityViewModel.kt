package prilatia.net.optixapp.login

import android.content.Intent
import android.util.Log

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient

import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.util.Locale
import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Runs city autocomplete through Places, with debounced input, for one attached view at a time.
 */
class SearchCityViewModel(private val app: PrilatiaApplication): SearchCityLifecycle.ViewModel {

    private val disposable = CompositeDisposable()

    // store a reference to the view, and clean it up on pause. we must never use
    // this reference unless the viewmodel & view is in a resumed state... otherwise
    // the view may be null and things will break!
    private var view: SearchCityLifecycle.View? = null

    // bus for a text debounce - if the user keeps typing, then the call to
    // query the server will only fire after the debounced time has expired.
    // otherwise we would reach out for 3 characters, then 4, then 5, while
    // the user was typing.
    private val bus: PublishSubject<String> = PublishSubject.create()
    lateinit var token : AutocompleteSessionToken
    lateinit var placesClient : PlacesClient

    override fun initState(intent: Intent?) {}

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as SearchCityLifecycle.View

        // configure places
        if (!Places.isInitialized()) {
            // Initialized once per process, with responses localized to Locale.US.
            Places.initialize(app, app.getString(R.string.google_api_key), Locale.US)
        }

        placesClient = Places.createClient(app)
        // A new client and session token on every attach. Queries until the next detach share the
        // token as one autocomplete session.
        token = AutocompleteSessionToken.newInstance()

        initiateBus()
    }

    override fun onViewDetached() {
        // clear() rather than dispose() keeps the composite usable, so the next attach can add a
        // new subscription.
        disposable.clear()
        view = null
    }

    /**
     * call into the viewmodel to search a string for cities to show.  This
     * calls the Google Places API and we debounce the input.
     */
    override fun searchCity(filter: String) {
        // PublishSubject does not replay, so text pushed while detached is lost.
        bus.onNext(filter)
    }

    private fun initiateBus() {
        // Only text left unchanged for 400 ms is searched. If "Lon" becomes "Lond" within 400 ms,
        // only "Lond" is sent. An error ends the stream silently until the next attach.
        disposable.add(bus.toFlowable(BackpressureStrategy.BUFFER)
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribe(Consumer<String> { place -> searchPlaces(place) },
                        Consumer<Throwable> { }))
    }

    fun searchPlaces(place: String) {

        // Use the builder to create a FindAutocompletePredictionsRequest.
        val request =
            FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.CITIES)
                .setSessionToken(token)
                .setQuery(place)
                .build()

        placesClient.findAutocompletePredictions(request)
            .addOnSuccessListener(OnSuccessListener { response: FindAutocompletePredictionsResponse ->
                view?.showCityList(response.autocompletePredictions)
            })
            .addOnFailureListener(OnFailureListener { exception: Exception ->
                Log.i("placesresponse", "places fail: " + exception.toString())
            })
    }
}
