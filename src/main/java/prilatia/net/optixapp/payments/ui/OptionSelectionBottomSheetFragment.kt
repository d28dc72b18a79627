/*
 * Shows a bottom sheet with a title and a list of options, and reports the index the user taps
 * back to the host. newInstance stores the title and options in the fragment arguments, and
 * onCreate reads them back, falling back to empty values. The inner adapter draws each option as
 * "Add <option>", and each row's click calls the fragment's selectOption. The host context must
 * implement OptionsSelectionBottomSheetInterface.
 */
package prilatia.net.optixapp.payments.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.findTextView

/**
 * Title and options are lateinit and set in onCreate, so onCreateView relies on onCreate having
 * run first.
 */
class OptionSelectionBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var title: String
    private lateinit var options: List<String>

    private var dialogInterface: OptionsSelectionBottomSheetInterface? = null

    companion object {
        @JvmStatic
        fun newInstance(title: String, options: List<String>): OptionSelectionBottomSheetFragment {
            val fragment = OptionSelectionBottomSheetFragment()
            val arguments = Bundle()
            arguments.putString("title", title)
            // The options are copied into an ArrayList because the Bundle stores only ArrayList
            // string lists. Keeping them in arguments lets the fragment rebuild its content after
            // recreation.
            arguments.putStringArrayList("options", ArrayList(options))
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement the interface makes this cast throw when the fragment
        // attaches.
        this.dialogInterface = context as OptionsSelectionBottomSheetInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = arguments?.getString("title") ?: ""
        options = arguments?.getStringArrayList("options") ?: ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_option_selection_methods, container, false)

        val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = title

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = OptionSelectionAdapter(view.context, options)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        return view
    }

    fun selectOption(position: Int) {
        // The sheet is dismissed before the host is told which position was picked.
        dialog?.dismiss()
        dialogInterface?.onOptionClicked(position)
    }

    /**
     * Being an inner class lets the adapter's view holders reach selectOption on the enclosing
     * fragment.
     */
    inner class OptionSelectionAdapter(private val context: Context,
                                       private val options: List<String>) :
            RecyclerView.Adapter<OptionSelectionAdapter.OptionViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val view = inflater.inflate(R.layout.list_item_w_title, parent, false)
            return OptionViewHolder(view)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            val option = options[position]
            // The displayed text adds the "Add " prefix, but the host receives only the position,
            // which indexes the original options list.
            holder.titleTextView.text = String.format("Add %s", option)
        }

        override fun getItemViewType(position: Int): Int {
            return super.getItemViewType(position)
        }

        override fun getItemCount(): Int {
            return options.size
        }

        inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val titleTextView: TextView

            init {
                titleTextView = itemView.findTextView(R.id.titleTextView)
                // adapterPosition is read when the click happens, not when the holder is created,
                // so the row's current position is reported.
                itemView.setOnClickListener { selectOption(adapterPosition) }
            }
        }
    }

    interface OptionsSelectionBottomSheetInterface {
        fun onOptionClicked(position: Int)
    }
}
