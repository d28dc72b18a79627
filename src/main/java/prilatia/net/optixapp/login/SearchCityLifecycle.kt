/*
 * Declares the city search contract: the view model reads the launching intent and takes a typed
 * filter, and it answers with Places autocomplete predictions for the view to list.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import com.google.android.libraries.places.api.model.AutocompletePrediction
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the city search screen and SearchCityViewModel.
 */
interface SearchCityLifecycle {
    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        fun searchCity(filter: String)
    }

    interface View : Lifecycle.View {
        fun showCityList(cities: List<AutocompletePrediction>)
    }
}
