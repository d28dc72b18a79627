/*
 * Keeps a list of chosen chip strings and runs a debounced search stream that fetches either user
 * skills or team specialties, then shows the suggestions not already chosen. initState reads the
 * starting chips and the search type from the intent extras, subscribes exactly one of the two
 * pipelines, then pushes an empty filter so suggestions load at once. Adding or removing a chip
 * rebuilds the view's chip layout and runs the empty search again. The view reference lives from
 * attach to detach.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent

import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Skill
import prilatia.net.optixapp.teams.model.Specialty
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils

class FlexSearchViewModel(
    private val app: PrilatiaApplication,
    private val teamRepository: TeamRepository,
    private val userRepository: UserRepository
): FlexSearchLifecycle.ViewModel {
    private var view: FlexSearchLifecycle.View? = null
    /**
     * A PublishSubject does not replay, so a filter pushed before a pipeline subscribes is lost;
     * this is why initState subscribes before its first search("").
     */
    private var bus = PublishSubject.create<String>()
    private var givenChips = arrayListOf<String>()
    /**
     * A value of 1 selects the user-skill pipeline and any other value selects team specialties.
     */
    private var flexSearchType = 1

    private val disposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as FlexSearchLifecycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        this.view = null
    }

    override fun initState(intent: Intent?) {
        // With no intent or no extras, the method returns before any pipeline subscribes, so later
        // searches produce nothing.
        val extras = intent?.extras ?: return

        if (extras.containsKey("current_chips")) {
            this.givenChips = extras.getStringArrayList("current_chips")
        }

        if (extras.containsKey("flex_search_type")) {
            this.flexSearchType = extras.getInt("flex_search_type", 1)
        }
        if(flexSearchType == 1){
            initiateUserSkillBus()
        } else {
            initiateTeamSpecialtyBus()
        }
        search("")
    }

    override fun getGivenChips(): ArrayList<String> {
        return this.givenChips
    }

    override fun getSearchType(): Int {
        return this.flexSearchType
    }

    override fun removeFromList(title: String) {
        // Removes every copy of title, not just the first.
        this.givenChips.removeAll(listOf(title))
        view?.buildFlexLayout(this.givenChips)
        // Re-search so the removed chip returns to the suggestions.
        search("")
    }

    override fun addToList(title: String) {
        // A duplicate title changes nothing and triggers no layout rebuild or search.
        if(!this.givenChips.contains(title)) {
            this.givenChips.add(title)
            view?.buildFlexLayout(this.givenChips)
            search("")
        }
    }

    override fun search(filter: String) {
        this.bus.onNext(filter)
    }

    //flexSearchType != 1
    private fun initiateTeamSpecialtyBus() {
        // Only the last filter after 400 ms of quiet is searched, and switchMap drops an older
        // search once a newer filter arrives; typing "ja" then "jav" within 400 ms searches only
        // "jav".
        disposable.add(
            this.bus.toFlowable(BackpressureStrategy.BUFFER)
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap{ filter -> teamRepository.searchTeamSpecialities(filter)
                }
                .map {//specialty is already displayed, so remove it
                    // givenChips is read when each result arrives, so chips added after the search
                    // began are still excluded.
                    list-> list.filterNotTo(ArrayList<Specialty>()){
                val matchedSkill = givenChips.contains(it.specialty)
                matchedSkill
                }
                }
                .subscribe(Consumer<ArrayList<Specialty>>{
                    list -> view?.showSuggestions(list.map { it.specialty })

                }, Consumer<Throwable>{
                    error -> view!!.showError(-999, "Error on location services",
                    "Error occurred while searching for address") }))

    }


    //flexSearchType == 1
    override fun initiateUserSkillBus() {
        disposable.add(
            this.bus.toFlowable(BackpressureStrategy.BUFFER)
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap{ filter -> userRepository.searchUserSkills(filter)
                }
                .map {//skill is already displayed, so remove it
                    list -> list.filterNotTo(ArrayList<Skill>()){
                        val matchedSkill = givenChips.contains(it.skill)
                        matchedSkill
                    }

                }
                .subscribe(
                    Consumer<ArrayList<Skill>>
                        {skills -> view?.showSuggestions(skills.map {it.skill})

                }, Consumer<Throwable>{
                    // An error ends this subscription, so later searches show nothing until a
                    // pipeline is subscribed again.
                    error -> view?.showError(-999, "Error on location services",
                    "Error occurred while searching for address") }))
    }
}
