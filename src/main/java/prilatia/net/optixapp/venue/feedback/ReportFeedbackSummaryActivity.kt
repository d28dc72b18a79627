/*
 * Screen that reports one issue. onCreate builds the view model, reads the issue from the intent,
 * adds one radio button per option, wires the note, picture, workspace and report actions, and
 * attaches itself as the view model's view; onDestroy detaches it. The workspace selector's result
 * is attached as a workspace, while every other activity result goes to the photo picker delegate,
 * which calls back with the picture file or an error. The attached workspace's title is looked up
 * through venueRepository.
 */
package prilatia.net.optixapp.venue.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.PhotoPickerActivityDelegate
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils

/**
 * The report of one issue kind: its option, an optional note, picture and workspace, then send.
 */
class ReportFeedbackSummaryActivity : GenericActivity(), ReportFeedbackLifecycle.View {

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context, issuePosition: Int, workspaceId: Int): Intent =
            Intent(context, ReportFeedbackSummaryActivity::class.java)
                .putExtra("extra:picker_issue_position", issuePosition)
                .putExtra("workspace_id", workspaceId)
    }

    private lateinit var viewModel: ReportFeedbackSummaryViewModel
    private lateinit var optionsGroup: RadioGroup
    private lateinit var noteTextView: TextView
    private lateinit var pictureTextView: TextView
    private lateinit var workspaceTextView: TextView
    private lateinit var reportButton: Button
    private val photoDelegate = PhotoPickerActivityDelegate()
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_feedback_summary)
        // Injection runs before venueRepository is handed to the view model on the next line.
        getAppComponent().inject(this)
        viewModel = ReportFeedbackSummaryViewModel(PrilatiaApplication.instance(this), venueRepository)
        viewModel.setIssue(intent)
        // The !! throws a NullPointerException if the view model holds no issue after setIssue.
        val issue = viewModel.getIssue()!!
        setupDefaultToolbar(issue.title)

        optionsGroup = findViewById(R.id.optionsRadioGroup)
        // Radio ids are the option index plus 1, and report subtracts 1 again; with nothing
        // checked the id is -1, so the view model receives -2.
        issue.options.forEachIndexed { index, option ->
            optionsGroup.addView(RadioButton(this).apply { id = index + 1; text = option.title })
        }
        noteTextView = findViewById(R.id.noteTextView)
        pictureTextView = findViewById(R.id.pictureTextView)
        workspaceTextView = findViewById(R.id.workspaceTextView)
        reportButton = findViewById(R.id.reportButton)
        noteTextView.setOnClickListener { askForNote() }
        pictureTextView.setOnClickListener { askForPicture() }
        workspaceTextView.setOnClickListener {
            OptixNavUtils.ReportIssue.attachWorkspaceLocationToIssue(this, viewModel.getWorkspaceAttachment())
        }
        reportButton.setOnClickListener { report() }

        // The delegate's state, saved in onSaveInstanceState, is restored before any activity
        // result can reach it.
        photoDelegate.restoreState(savedInstanceState)
        photoDelegate.setResultCallback(object : PhotoPickerActivityDelegate.ResultCallback {
            override fun onSuccess(file: File) = viewModel.attachPicture(file)

            override fun onError(t: Throwable) {
                viewModel.onAttachmentActionCancelled()
                Toast.makeText(this@ReportFeedbackSummaryActivity, R.string.report_issue_picture_failed, Toast.LENGTH_SHORT).show()
            }
        })
        // Attaching last means any callback from the view model finds the lateinit views already
        // set.
        viewModel.onViewAttached(this)
        // Shows the title of any workspace the view model already holds.
        showWorkspace()
    }

    /** The view model refuses a report without an option; the refusal is shown, not thrown. */
    private fun report() {
        try {
            // Example: with the second button checked, id 2 gives option index 1.
            viewModel.reportIssue(optionsGroup.checkedRadioButtonId - 1)
        } catch (e: IllegalArgumentException) {
            Toast.makeText(this, R.string.report_issue_choose_option, Toast.LENGTH_SHORT).show()
        }
    }

    private fun askForNote() {
        // The dialog opens holding the current note, and a confirmed entry replaces it.
        val input = EditText(this).apply { id = R.id.noteEditText; setText(viewModel.getNoteAttachment() ?: "") }
        // A blank or whitespace-only entry leaves the earlier note in place; Cancel does nothing.
        AlertDialog.Builder(this).setTitle(R.string.report_issue_note_title).setView(input)
            .setPositiveButton(R.string.apiError_OK) { _, _ ->
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { viewModel.attachNote(it) }
            }
            .setNegativeButton(R.string.apiError_Cancel, null)
            .show()
    }

    private fun askForPicture() {
        // Nothing opens unless AppUtil.checkPermission returns true.
        if (!AppUtil.checkPermission(this)) return
        Dialogs.with(this)
            .items(getString(R.string.report_issue_attach_picture_dialog_title), arrayOf<CharSequence>(
                getString(R.string.report_issue_capture_photo), getString(R.string.report_issue_pick_from_gallery))) { _, index ->
                when (index) {
                    // Index 0 is the camera entry and 1 the gallery, matching the order of the
                    // item array.
                    0 -> photoDelegate.openCamera(this)
                    1 -> photoDelegate.openGallery(this)
                }
            }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the workspace selector's request code is handled here; any other request code is
        // treated as a photo picker result.
        if (requestCode == WorkspaceSelectorActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A missing intent or extra yields DEFAULT_SELECTED_WORKSPACE, which showWorkspace
                // treats as no workspace.
                viewModel.attachWorkspace(data?.getIntExtra(WorkspaceSelectorActivity.EXTRA_WORKSPACE_ID,
                    WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE) ?: WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE)
            }
        } else {
            // A result other than OK tells the view model the attachment action was cancelled,
            // before the delegate sees the result.
            if (resultCode != RESULT_OK) viewModel.onAttachmentActionCancelled()
            photoDelegate.onActivityResult(this, requestCode, resultCode, data)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate.
        photoDelegate.saveState(outState)
    }

    override fun onDestroy() {
        // After detaching, the view model is no longer attached to this destroyed view.
        viewModel.onViewDetached()
        photoDelegate.release()
        // Clearing disposes a workspace title lookup still running, so its callback cannot set
        // text on a destroyed view.
        disposable.clear()
        super.onDestroy()
    }

    override fun showAttachmentAdded(attachment: ReportFeedbackLifecycle.Attachment) {
        when (attachment) {
            // The note text is read back from the view model rather than passed in.
            ReportFeedbackLifecycle.Attachment.NOTE -> noteTextView.text = viewModel.getNoteAttachment()
            ReportFeedbackLifecycle.Attachment.PICTURE -> pictureTextView.setText(R.string.report_issue_picture_attached)
            ReportFeedbackLifecycle.Attachment.WORKSPACE -> showWorkspace()
        }
    }

    private fun showWorkspace() {
        val id = viewModel.getWorkspaceAttachment()
        // DEFAULT_SELECTED_WORKSPACE means none is attached, so there is nothing to look up.
        if (id == WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE) return
        // Errors from the lookup are swallowed, and an empty Optional leaves the current text
        // unchanged.
        disposable.add(venueRepository.getWorkspaceById(id).subscribe({ ws ->
            if (ws.isPresent()) workspaceTextView.text = ws.get().title
        }, { }))
    }

    override fun setRefreshing(refreshing: Boolean, animated: Boolean, success: Boolean) {
        // A disabled button ignores taps, so no second report is sent while one is in progress.
        reportButton.isEnabled = !refreshing
        if (refreshing) showLoadingScreen() else hideLoadingScreen(animated)
    }

    override fun showIssueSuccessfullyReported() {
        Toast.makeText(this, R.string.report_issue_sent, Toast.LENGTH_SHORT).show()
        // RESULT_OK tells the starting screen that the report was sent before this one closes.
        setResult(RESULT_OK)
        finish()
    }

    override fun showIssueReportFailed() {
        Dialogs.with(this).alert(getString(R.string.report_issue_failed_title), getString(R.string.report_issue_failed_message))
            .withOk(null).show()
    }
}
