/*
 * Shows the venue's member directory in a RecyclerView. It loads the unfiltered list from the
 * Connect repository when the view is created, and again when the filter chips are cleared. The
 * host activity must implement DirectoryClickListener, and its handlers reach the adapter with
 * clear wrapped so that it also reloads. Filtered results and search text are pushed in from
 * outside through showFilteredListOfMembers and filterResultsWithString. Both touch the adapter
 * and empty view, so they work only after onViewCreated. Pending loads are dropped when the view
 * is destroyed.
 */
package prilatia.net.optixapp.connect.directory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R

/**
 * The member directory list. The host activity gets the taps through DirectoryClickListener.
 */
class DirectoryListFragment : Fragment() {

    /**
     * What a host of the list handles: member taps and the filter chips.
     */
    interface DirectoryClickListener : DirectoryListAdapter.DirectoryListClickListener

    companion object {
        private const val ARG_SHOW_FILTERS = "show_filters"

        @JvmStatic
        @JvmOverloads
        fun instance(showFilters: Boolean = true) = DirectoryListFragment().apply {
            // Read back in onViewCreated and passed to the adapter, which decides whether filter
            // chips show; DirectoryPickerActivity passes false.
            arguments = Bundle().apply { putBoolean(ARG_SHOW_FILTERS, showFilters) }
        }
    }

    private lateinit var adapter: DirectoryListAdapter
    private lateinit var emptyView: TextView
    private val disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_directory_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws ClassCastException if the hosting activity does not implement
        // DirectoryClickListener.
        val host = requireActivity() as DirectoryClickListener
        // Clear also brings back the whole directory.
        adapter = DirectoryListAdapter(requireContext(), object : DirectoryClickListener by host {
            override fun onClearChipClicked() {
                host.onClearChipClicked()
                loadMembers()
            }
        }, requireArguments().getBoolean(ARG_SHOW_FILTERS, true))
        emptyView = view.findViewById(R.id.emptyTextView)
        view.findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        loadMembers()
    }

    override fun onDestroyView() {
        // clear disposes running loads so no result reaches a destroyed view, yet keeps the
        // container usable for the next onViewCreated.
        disposable.clear()
        super.onDestroyView()
    }

    private fun loadMembers() {
        // A failure shows its message as a long toast and leaves the current list as it is.
        disposable.add(PrilatiaApplication.appComponent(this).connectRepository().listMembers()
                .subscribe({ showFilteredListOfMembers(ArrayList(it)) }, { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }))
    }

    /**
     * An empty member list shows the empty text view, whatever filters are passed.
     */
    fun showFilteredListOfMembers(members: ArrayList<Member>, locationIds: List<Int> = emptyList(), skills: List<String> = emptyList()) {
        adapter.setMembers(members, locationIds, skills)
        emptyView.visibility = if (members.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Calling this before onViewCreated throws, because adapter is still uninitialised.
     */
    fun filterResultsWithString(query: String) = adapter.setQueryString(query)
}
