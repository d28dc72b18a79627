/*
 * Bottom sheet for an invited user who may have entered a different email than the invited one. It
 * puts the email into two formatted messages. The exit button only dismisses. The register text
 * calls the same LoginEmailActivity method as the register button of NewMemberBottomFragment, then
 * dismisses. As in that sheet, the email arrives only through newInstance's arguments.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class NewMemberInvitedBottomFragment : ScrollableBottomFragment() {

    private var email: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_new_login_invited, container, false)

        // A missing argument gives an empty string, which then appears in both messages.
        email = arguments?.getString("email") ?: ""

        findTextView(view, R.id.detailTextView).text = String.format(getString(R.string.new_member_invited_different_email), email)

        view.findViewById<Button>(R.id.exitButton).setOnClickListener(View.OnClickListener {
            dismiss()
        })

        val registerTextView = findTextView(view, R.id.registerTextView)
        // The same email is used again in a second string resource that labels the register link.
        registerTextView.text = String.format(getString(R.string.new_member_invited_register_email), email)
        registerTextView.setOnClickListener(View.OnClickListener {
            val activity = activity
            // The cast assumes the host is LoginEmailActivity. dismiss() runs whether or not an
            // activity is attached.
            if (activity != null) {
                (activity as LoginEmailActivity).loginFromNewMemberBottomFragment()
            }
            dismiss()
        })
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

    private fun doneButtonPressed() {
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(email: String): NewMemberInvitedBottomFragment {
            val fragment = NewMemberInvitedBottomFragment()
            val args = Bundle()
            args.putString("email", email)
            fragment.arguments = args
            return fragment
        }
    }

}
