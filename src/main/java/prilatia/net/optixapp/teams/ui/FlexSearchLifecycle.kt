/*
 * Defines the two sides of the chip picker. The view only renders chips, suggestions and errors;
 * the view model holds the chip list and the search type, reads the starting intent and runs
 * searches.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent

import prilatia.net.optixapp.utilities.Lifecycle

/**
 * Contract between the skills/specialties picker and its view model.
 */
interface FlexSearchLifecycle {

    interface View : Lifecycle.View {
        fun buildFlexLayout(chips: ArrayList<String>)
        fun showSuggestions(suggestions: List<String>)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        fun getGivenChips(): ArrayList<String>
        fun getSearchType(): Int
        fun removeFromList(title: String)
        fun addToList(title: String)
        fun search(filter: String)
        fun initiateUserSkillBus()
    }
}
