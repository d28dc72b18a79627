/*
 * Multiple-choice dialogs that filter the directory by presence location or by skill.
 * onCreateDialog subscribes to the subclass's choices, fills the list with their names and checks
 * the ones already chosen in the arguments. Apply passes the checked values to the subclass's
 * apply, which calls load with them and with the other filter's values from the arguments. load
 * fetches the first matching member list and hands it to the host activity. Arguments must be set
 * through withArguments, as newInstance does, before the dialog is shown, because the getters use
 * requireArguments.
 */
package prilatia.net.optixapp.connect.directory

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R

/**
 * A filter of the directory: a list of choices; Apply loads the members matching them together
 * with the other filter and hands them to the DirectoryFilterActivity.
 */
abstract class DirectoryFilterDialogFragment<T> : DialogFragment() {

    /**
     * Subscription of the choice list, disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Read from the arguments on each access; a missing list yields an empty one.
     */
    protected val locationIds: ArrayList<Int> get() = requireArguments().getIntegerArrayList(ARG_LOCATION_IDS) ?: arrayListOf()
    protected val skills: ArrayList<String> get() = requireArguments().getStringArrayList(ARG_SKILLS) ?: arrayListOf()

    abstract val titleRes: Int
    /** The choices and their names. */
    abstract fun choices(): Flowable<List<Pair<T, String>>>
    abstract fun isChosen(choice: T): Boolean
    /** The members' filter with the chosen values in place of this filter's. */
    abstract fun apply(chosen: List<T>)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listView = ListView(requireContext()).apply {
            id = R.id.filterListView
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
        }
        val names = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_multiple_choice)
        listView.adapter = names
        // Index-aligned with the adapter rows, so row i stands for values[i]; until the choices
        // arrive it is empty, so Apply sends an empty list.
        var values: List<T> = emptyList()
        // Only the first emitted list is used; later emissions are ignored.
        disposable = choices().firstElement().observeOn(AndroidSchedulers.mainThread()).subscribe({ list ->
            values = list.map { it.first }
            names.addAll(list.map { it.second })
            // Rows are checked by index after addAll, so they exist. Example: choices (3, "A") and
            // (5, "B") with locationIds [5] check only row 1.
            values.forEachIndexed { i, value -> listView.setItemChecked(i, isChosen(value)) }
        }, { Toast.makeText(listView.context, it.message, Toast.LENGTH_LONG).show() })
        return AlertDialog.Builder(requireContext()).setTitle(titleRes).setView(listView)
                .setPositiveButton(R.string.directory_filter_apply) { _, _ -> apply(values.filterIndexed { i, _ -> listView.isItemChecked(i) }) }
                .setNegativeButton(android.R.string.cancel, null).create()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    protected fun load(locationIds: List<Int>, skills: List<String>) {
        // Without a DirectoryFilterActivity host nothing is loaded.
        val host = activity as? DirectoryFilterActivity ?: return
        // The request is tied to the host activity's lifecycle rather than the dialog's, so it can
        // complete after the dialog closes, and it is disposed when the activity is destroyed.
        val subscription = PrilatiaApplication.appComponent(host).connectRepository().listMembers(locationIds, skills)
                .firstElement()
                .subscribe({ host.preloadListFragment(ArrayList(it), locationIds, skills) }, { Toast.makeText(host, it.message, Toast.LENGTH_LONG).show() })
        host.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) subscription.dispose()
            }
        })
    }

    companion object {
        private const val ARG_LOCATION_IDS = "location_ids"
        private const val ARG_SKILLS = "skills"
        private const val ARG_SEARCH = "search"

        /**
         * Works on any filter fragment and returns that same fragment for chaining; it replaces
         * any arguments set earlier.
         */
        fun <F : DirectoryFilterDialogFragment<*>> F.withArguments(locationIds: ArrayList<Int>, skills: ArrayList<String>, search: String) = apply {
            arguments = Bundle().apply {
                putIntegerArrayList(ARG_LOCATION_IDS, locationIds)
                putStringArrayList(ARG_SKILLS, skills)
                putString(ARG_SEARCH, search)
            }
        }
    }
}

/**
 * Filters the directory by the locations members are present at.
 */
class PresenceFilterFragment : DirectoryFilterDialogFragment<Int>() {
    override val titleRes = R.string.filter_user_presence_chip
    override fun choices(): Flowable<List<Pair<Int, String>>> = PrilatiaApplication.appComponent(requireContext()).venueRepository()
            .getLocations(false).map { locations -> locations.map { it.locationId to it.name } }
    override fun isChosen(choice: Int) = choice in locationIds
    /**
     * Replaces only the location filter; the skills come from the arguments.
     */
    override fun apply(chosen: List<Int>) = load(chosen, skills)

    companion object {
        @JvmStatic
        fun newInstance(locationIds: ArrayList<Int>, skills: ArrayList<String>, search: String) =
                PresenceFilterFragment().withArguments(locationIds, skills, search)
    }
}

/**
 * Filters the directory by the skills members list.
 */
class SkillsFilterFragment : DirectoryFilterDialogFragment<String>() {
    override val titleRes = R.string.filter_user_skills_chip
    override fun choices(): Flowable<List<Pair<String, String>>> = PrilatiaApplication.appComponent(requireContext()).userRepository()
            .searchUserSkills("", false).map { list -> (list.map { it.skill } + skills).distinct().map { it to it } }
    override fun isChosen(choice: String) = choice in skills
    /**
     * Replaces only the skills filter; the locations come from the arguments.
     */
    override fun apply(chosen: List<String>) = load(locationIds, chosen)

    companion object {
        @JvmStatic
        fun newInstance(locationIds: ArrayList<Int>, skills: ArrayList<String>, search: String) =
                SkillsFilterFragment().withArguments(locationIds, skills, search)
    }
}
