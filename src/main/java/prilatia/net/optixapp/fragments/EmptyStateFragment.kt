/*
 * Shows an empty-state screen with a title, detail text, image and an optional action button. The
 * factory stores the four values in the arguments bundle, and onCreateView reads them back under
 * the same keys, so a key renamed in one place must be renamed in the other. A host reacts to the
 * button through the listener.
 */
package prilatia.net.optixapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.findTextView

class EmptyStateFragment : Fragment() {

    private var title = ""
    private var subTitle = ""
    private var image: Int = 0
    private var buttonText = ""

    companion object {

        @JvmStatic
        fun newInstance(
                title: String,
                subTitle: String,
                image: Int,
                buttonText: String): EmptyStateFragment {
            val args = Bundle()
            args.putString("title", title)
            args.putString("subTitle", subTitle)
            args.putInt("image", image)
            args.putString("buttonText", buttonText)

            val fragment = EmptyStateFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Read at click time, so it may be set before or after the view is created; while it is null,
     * clicks do nothing.
     */
    var itemClickListener: EmptyStateButtonClickListener? = null

    fun setEmptyStateButtonClickListener(listener: EmptyStateButtonClickListener) {
        this.itemClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_empty_state, container, false)

        // Missing arguments fall back to empty strings and a zero image resource.
        title = arguments?.getString("title") ?: ""
        subTitle = arguments?.getString("subTitle") ?: ""
        image = arguments?.getInt("image") ?: 0
        buttonText = arguments?.getString("buttonText") ?: ""

        view.findTextView(R.id.titleTextView).text = title
        view.findTextView(R.id.detailTextView).text = subTitle
        view.findViewById<ImageView>(R.id.imageView).setImageResource(image)

        val button = view.findViewById<Button>(R.id.buttonView)
        // With empty button text the button is neither shown nor wired, and it keeps whatever
        // visibility the layout gives it.
        if (buttonText.isNotEmpty()) {
            button.visibility = View.VISIBLE
            button.text = buttonText
            button.setOnClickListener {
                itemClickListener?.buttonClicked()
            }
        }

        return view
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

    /**
     * Implemented by the host to handle taps on the empty-state button.
     */
    interface EmptyStateButtonClickListener {
        fun buttonClicked()
    }

}
