/*
 * Checks that the invitation-only notice, opened with an "email" extra, repeats that address in
 * its detail text.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import prilatia.net.optixapp.R

@RunWith(RobolectricTestRunner::class)
class InvitationOnlyActivityTest {

    @Test
    fun noticeNamesTheEmailWithoutAccount() {
        val intent = Intent(app(), InvitationOnlyActivity::class.java).putExtra("email", "someone@example.com")
        // setup() drives the activity through create, start and resume, so the assertion reads the
        // text the screen shows once it is up.
        val activity = Robolectric.buildActivity(InvitationOnlyActivity::class.java, intent).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.detailTextView).text.contains("someone@example.com"))
    }
}
