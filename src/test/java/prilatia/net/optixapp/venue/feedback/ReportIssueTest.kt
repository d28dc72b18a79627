/*
 * Robolectric tests of the issue-report screens, run against the stub server started once for the
 * class. ReportFeedbackSummaryActivity is opened through getStartingIntent with an issue position
 * and a workspace id, and shows one radio button per option of that entry of Issue.ALL_ISSUES. A
 * report with an option picked is expected to finish the screen with RESULT_OK and a toast; one
 * the server refuses shows a dialog and leaves the screen open, as does a report without an
 * option, which only toasts. The grid screen starts the summary for the tapped cell, and the
 * workspace row takes its value from WorkspaceSelectorActivity's result.
 */
package prilatia.net.optixapp.venue.feedback

import android.app.Activity
import android.widget.Button
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.venue.VenueTestSupport.app
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.venue.VenueTestSupport.signIn

@RunWith(RobolectricTestRunner::class)
class ReportIssueTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    @Test
    fun anIssueWithItsOptionIsReportedAndClosesTheScreen() {
        signIn()
        val activity = Robolectric.buildActivity(ReportFeedbackSummaryActivity::class.java,
            ReportFeedbackSummaryActivity.getStartingIntent(app, 1, 4001)).setup().get()
        val options = activity.findViewById<RadioGroup>(R.id.optionsRadioGroup)
        assertEquals(Issue.ALL_ISSUES[1].options.size, options.childCount)

        // Checking the first option meets the condition the report needs before it is sent.
        options.check(options.getChildAt(0).id)
        activity.findViewById<Button>(R.id.reportButton).performClick()
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(activity.getString(R.string.report_issue_sent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReportTheServerRefusesIsShownAsFailed() {
        signIn()
        val activity = Robolectric.buildActivity(ReportFeedbackSummaryActivity::class.java,
            ReportFeedbackSummaryActivity.getStartingIntent(app, 1, 9999)).setup().get() // a workspace the venue no longer has
        val options = activity.findViewById<RadioGroup>(R.id.optionsRadioGroup)
        options.check(options.getChildAt(0).id)
        activity.findViewById<Button>(R.id.reportButton).performClick()
        // The failure is read from the latest dialog's standard message view, and the screen must
        // still be open afterwards.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.report_issue_failed_message),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aReportWithoutItsOptionIsRefused() {
        signIn()
        val activity = Robolectric.buildActivity(ReportFeedbackSummaryActivity::class.java,
            ReportFeedbackSummaryActivity.getStartingIntent(app, 0, WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)).setup().get()
        activity.findViewById<Button>(R.id.reportButton).performClick()
        // The toast is expected right after the click, with no wait in between.
        assertEquals(activity.getString(R.string.report_issue_choose_option), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theGridOpensTheReportOfTheTappedKindForTheGivenWorkspace() {
        signIn()
        val grid = Robolectric.buildActivity(ReportFeedbackGridActivity::class.java,
            android.content.Intent(app, ReportFeedbackGridActivity::class.java).putExtra("workspace_id", 4002)).setup().get()
        val recycler = grid.findViewById<RecyclerView>(R.id.gridView)
        // RecyclerView creates its child views only during layout, so it is measured with
        // unspecified specs and laid out at 1080x1920 before a child can be clicked.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 1920)
        // The third cell, position 2, is tapped; the started intent must carry that position and
        // the workspace id given to the grid.
        recycler.getChildAt(2).performClick()
        val next = shadowOf(grid).nextStartedActivity
        assertEquals(ReportFeedbackSummaryActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("extra:picker_issue_position", -1))
        assertEquals(4002, next.getIntExtra("workspace_id", -1))
    }

    @Test
    fun aPickedWorkspaceIsAttachedToTheReport() {
        signIn()
        val activity = Robolectric.buildActivity(ReportFeedbackSummaryActivity::class.java,
            ReportFeedbackSummaryActivity.getStartingIntent(app, 0, WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)).setup().get()
        activity.findViewById<android.view.View>(R.id.workspaceTextView).performClick()
        // Tapping the workspace row is expected to start WorkspaceSelectorActivity for a result,
        // which Robolectric records rather than runs.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WorkspaceSelectorActivity::class.java.name, pick.intent.component!!.className)

        // The picked id comes back under EXTRA_WORKSPACE_ID; the row is then expected to show that
        // workspace's name, Anchor for 4002.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            android.content.Intent().putExtra(WorkspaceSelectorActivity.EXTRA_WORKSPACE_ID, 4002))
        val row = activity.findViewById<android.widget.TextView>(R.id.workspaceTextView)
        await { row.text.toString() == "Anchor" }
    }
}
