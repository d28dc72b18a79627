/*
 * Bottom sheet that lists the dates on which a recurring booking conflicts. newInstance stores the
 * conflict list in the fragment arguments, turning null into an empty list. onCreateView reads the
 * list back, picks a title from its size, and fills a RecyclerView through
 * RecurrenceConflictAdapter. The close button dismisses the sheet. Because the data lives in the
 * arguments, a fragment recreated by the framework shows the same list again.
 */
package prilatia.net.optixapp.activities.bookings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class RecurrenceConflictBottomFragment : ScrollableBottomFragment() {

    companion object {

        @JvmStatic
        fun newInstance(recurrenceConflicts: List<Int>?): RecurrenceConflictBottomFragment {
            val args = Bundle()
            // The list is copied into an ArrayList because putIntegerArrayList accepts only that
            // type; null is stored as an empty list.
            args.putIntegerArrayList(PARAM_RECURRENCE_CONFLICTS, ArrayList(recurrenceConflicts ?: emptyList()))

            val fragment = RecurrenceConflictBottomFragment()
            fragment.arguments = args
            return fragment
        }

        private const val PARAM_RECURRENCE_CONFLICTS = "recurrenceConflicts"

    }

    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_recurrence_error, container, false)

        val args = arguments
        // If the arguments or the key are missing, an empty list is used and the title falls to
        // the formatted branch with 0.
        val recurrenceConflicts = args?.getIntegerArrayList(PARAM_RECURRENCE_CONFLICTS) ?: arrayListOf()

        // Set title text depending on how many elements there are
        val titleTextView = rootView.findTextView(R.id.titleTextView)
        // Counts above 50 get a fixed "over 50" title and exactly 1 gets the singular title. Every
        // other count, including 0 and 2 to 50, is formatted into the general string, so 7 gives
        // the general title with 7 and 51 gives the over-50 title.
        titleTextView.text = when {
            (recurrenceConflicts.size > 50) -> {
                getString(R.string.RecurrenceErrorActivity_titleTextView_over50)
            }
            (recurrenceConflicts.size == 1) -> {
                getString(R.string.RecurrenceErrorActivity_titleTextView_only1)
            }
            else -> {
                val title = getString(R.string.RecurrenceErrorActivity_titleTextView)
                String.format(title, recurrenceConflicts.size)
            }
        }

        // Layout manager
        val layoutManager = LinearLayoutManager(context)

        // Recycler view
        recyclerView = rootView.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        // context!! throws if the fragment is not attached; the adapter gets the same list
        // instance that was used to choose the title.
        recyclerView.adapter = RecurrenceConflictAdapter(context!!, recurrenceConflicts)

        val closeButton = rootView.findViewById<Button>(R.id.closeButton)
        closeButton.setOnClickListener {
            dismiss()
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

    }

}
