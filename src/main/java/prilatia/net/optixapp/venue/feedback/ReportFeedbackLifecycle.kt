/*
 * Contracts between the issue report screen and its view model. The view model takes the issue
 * from the starting intent, collects attachments of the three Attachment kinds and sends the
 * report with the chosen option index. The view is told when an attachment was added, when loading
 * starts or stops, and how sending ended.
 */
package prilatia.net.optixapp.venue.feedback

import android.content.Intent
import java.io.File
import prilatia.net.optixapp.utilities.Lifecycle

interface ReportFeedbackLifecycle {

    enum class Attachment { PICTURE, NOTE, WORKSPACE }

    interface ViewModel : Lifecycle.ViewModel {
        fun setIssue(intent: Intent?)
        fun getIssue(): Issue?
        fun getNoteAttachment(): String?
        fun getWorkspaceAttachment(): Int
        fun attachPicture(file: File)
        fun attachNote(note: String)
        fun attachWorkspace(workspaceId: Int)
        fun onAttachmentActionCancelled()
        fun reportIssue(selectedOption: Int)
    }

    interface View : Lifecycle.View {
        fun showAttachmentAdded(attachment: Attachment)
        fun setRefreshing(refreshing: Boolean, animated: Boolean, success: Boolean)
        fun showIssueSuccessfullyReported()
        fun showIssueReportFailed()
    }
}
