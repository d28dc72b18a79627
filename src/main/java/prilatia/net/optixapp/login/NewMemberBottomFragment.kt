/*
 * Bottom sheet shown for an email that is not yet a member. It shows the email inside a formatted
 * message and offers three choices: register, say the user was invited, or use a different email.
 * The register and invited buttons call back into the hosting LoginEmailActivity and then dismiss;
 * the exit text only dismisses. The email reaches the sheet only through the arguments Bundle that
 * newInstance builds.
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

class NewMemberBottomFragment : ScrollableBottomFragment() {

    private var email: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_new_login, container, false)

        // A missing arguments Bundle or key gives an empty string, so the format call still gets a
        // value.
        email = arguments?.getString("email") ?: ""

        // The email fills the placeholder in the string resource.
        findTextView(view!!, R.id.detailTextView).text = String.format(getString(R.string.new_member_bottom_email_address), email)

        view.findViewById<Button>(R.id.registerButton).setOnClickListener(View.OnClickListener {
            val activity = activity
            // The cast assumes the host is LoginEmailActivity; any other host throws
            // ClassCastException. dismiss() runs even when no activity is attached.
            if (activity != null) {
                (activity as LoginEmailActivity).loginFromNewMemberBottomFragment()
            }
            dismiss()
        })
        // Opens the invited sheet through the activity, then closes this one.
        view.findViewById<Button>(R.id.invitedButton).setOnClickListener(View.OnClickListener {
            val activity = activity
            if (activity != null) {
                (activity as LoginEmailActivity).openNewMemberInvitedBottomFragment()
            }
            dismiss()
        })


        // This is the same helper as the imported findTextView, called by its full name.
        val exitTextView = prilatia.net.optixapp.utilities.findTextView(view,R.id.exitTextView)
        exitTextView.text = getString(R.string.new_member_bottom_use_different_email_address)
        exitTextView.setOnClickListener(View.OnClickListener {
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
        fun newInstance(email: String): NewMemberBottomFragment {
            val fragment = NewMemberBottomFragment()
            val args = Bundle()
            args.putString("email", email)
            fragment.arguments = args
            return fragment
        }
    }

}
