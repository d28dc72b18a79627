/*
 * Holds the state of one issue report and sends it through the venue repository. setIssue reads
 * the issue and an optional workspace from the starting intent. The attach methods then record a
 * picture path, a note or a workspace, and reportIssue checks the chosen option and submits the
 * report. onViewDetached drops pending subscriptions and deletes the picture file.
 */
package prilatia.net.optixapp.venue.feedback

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable

import java.io.File

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.Analytics
import prilatia.net.optixapp.venue.VenueRepository

import timber.log.Timber

class ReportFeedbackSummaryViewModel @Inject constructor(
    private val app: PrilatiaApplication,
    private val repository: VenueRepository
) : ReportFeedbackLifecycle.ViewModel {
    /**
     * Cleared on detach, so a report that is still pending can no longer call back into a detached
     * view.
     */
    private val disposable = CompositeDisposable()
    private var view: ReportFeedbackLifecycle.View? = null
    private var issue: Issue? = null
    private var currentPhotoPath: String? = null
    private var noteAttachment: String? = null
    private var selectedWorkspaceId: Int = WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE

    override fun onViewAttached(callback: Lifecycle.View) {
        // A non-null callback that does not implement ReportFeedbackLifecycle.View throws
        // ClassCastException here.
        this.view = callback as ReportFeedbackLifecycle.View?
    }

    override fun onViewDetached() {
        disposable.clear()
        this.view = null

        // Runs even when no report was sent, but currentPhotoPath keeps its value.
        deleteTemporaryPictureFromCache()
    }

    override fun setIssue(intent: Intent?) {
        if (intent == null || !intent.hasExtra("extra:picker_issue_position")) {
            throw IllegalArgumentException("Start this activity with starter methods")
        }

        // The presence of the extra is checked above, so the -1 default is never used. For
        // example, position 2 with three issues selects the third issue.
        val issueId = intent.getIntExtra("extra:picker_issue_position", -1)
        try {
            this.issue = Issue.ALL_ISSUES[issueId]
        } catch (indexException: IndexOutOfBoundsException) {
            throw IllegalArgumentException("You must pass position within bounds of all available issues in ${Issue.ALL_ISSUES}")
        }

        // The default workspace goes through attachWorkspace, which ignores any value below zero.
        this.attachWorkspace(intent.getIntExtra("workspace_id",
                WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE))
    }

    override fun getIssue(): Issue? {
        return this.issue
    }

    override fun getNoteAttachment(): String? {
        return noteAttachment
    }

    override fun getWorkspaceAttachment(): Int {
        return selectedWorkspaceId
    }

    override fun attachPicture(file: File) {
        currentPhotoPath = file.path
        view?.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.PICTURE)
    }

    override fun attachNote(note: String) {
        this.noteAttachment = note

        // Unlike the other attach methods, this one needs an attached view.
        view!!.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.NOTE)
    }

    override fun attachWorkspace(workspaceId: Int) {
        // A value such as -1 keeps the earlier selection and shows no attachment.
        if (workspaceId > -1) {
            this.selectedWorkspaceId = workspaceId
            view?.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.WORKSPACE)
        }
    }

    override fun onAttachmentActionCancelled() {
        // Only the path is forgotten. The file is not deleted.
        currentPhotoPath = null
    }

    override fun reportIssue(selectedOption: Int) {
        // Needs setIssue to have run first. With three options, only 0 to 2 pass.
        if (selectedOption < 0 || selectedOption >= issue!!.options.size) {
            throw IllegalArgumentException("You must pass valid option.")
        }

        this.issue = Issue.withSelectedOption(issue, selectedOption)
        // An issue returned with Int.MIN_VALUE as its selected option is rejected.
        if (issue!!.selectedOption == Int.MIN_VALUE) {
            throw IllegalArgumentException("You must pass valid option.")
        }

        val issueItem = issue
                ?: throw IllegalArgumentException("You must first select issue to report.")

        // The event is tracked before submission, so it is recorded even if the report fails.
        Analytics.getInstance(app).trackEvent("report_issue", mapOf(
                "report_issue_type" to issueItem.title,
                "reported_issue_item_id" to issueItem.options[selectedOption].title
        ))

        val photo: File? = currentPhotoPath?.let { File(it) }
        // The location ID flows into reportIssue. The workspace and note are read when the
        // location emits, not when this method is called.
        disposable.add(repository.selectedLocationId
                .flatMap { locationId ->
                    repository.reportIssue(issueItem, locationId, selectedWorkspaceId, noteAttachment, photo)
                }
                .subscribe({
                    view?.setRefreshing(false, false, true)
                    view?.showIssueSuccessfullyReported()
                    // The picture is deleted only on success, so a failed report keeps it and it
                    // can be sent again.
                    deleteTemporaryPictureFromCache()
                }, { error ->
                    Timber.e(error)
                    view?.setRefreshing(false, false, false)
                    view?.showIssueReportFailed()
                }))
        view?.setRefreshing(true, false, true)
    }

    private fun deleteTemporaryPictureFromCache() {
        // delete any photos created for attachment from cache folder
        currentPhotoPath?.let { path ->
            val file = File(path)
            // A missing file is skipped, and the result of delete is ignored.
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
