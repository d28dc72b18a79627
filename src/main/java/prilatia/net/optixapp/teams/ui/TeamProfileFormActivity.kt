/*
 * Edits a copy of the organization passed in the intent: the text fields, a specialties list the
 * user changes through flex search, and an optional new logo from the camera or gallery. Picking a
 * photo stores a decoded bitmap in logo, which marks the logo for upload. Saving checks the name
 * and sends the updated team, then uploads the logo only when one was picked. On success it
 * returns RESULT_OK and closes, and TeamProfileActivity reloads on that result. Pending requests
 * and the photo delegate are released on destroy.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.PhotoPickerActivityDelegate
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PhotoUtil

/**
 * Edits a team's name, description, specialties and logo; returns RESULT_OK once saved.
 */
class TeamProfileFormActivity : GenericActivity() {

    companion object {
        /**
         * TeamProfileActivity compares incoming results with this request code to decide whether
         * to reload after a save.
         */
        const val TEAM_PROFILE_INPUT_ACTIVITY = 5781
        private const val EXTRA_ORGANIZATION = "organization"

        @JvmStatic
        fun getStartingIntent(context: Context, organization: Organization): Intent =
                Intent(context, TeamProfileFormActivity::class.java).putExtra(EXTRA_ORGANIZATION, organization)
    }

    @Inject
    lateinit var teamRepository: TeamRepository

    private lateinit var organization: Organization
    private lateinit var nameEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var logoImageView: ImageView
    private lateinit var specialtiesTextView: TextView
    /**
     * Holds the list the form shows and saves. Each flex-search result replaces it rather than
     * merging into it.
     */
    private var specialties = arrayListOf<String>()
    /**
     * Stays null until a photo is picked. Save uploads a logo only when this is set.
     */
    private var logo: Bitmap? = null
    private val photoDelegate = PhotoPickerActivityDelegate()
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_profile_form)
        getAppComponent().inject(this)
        // The form cannot work without the organization, so a missing extra fails the launch with
        // IllegalArgumentException.
        organization = intent.getParcelableExtra(EXTRA_ORGANIZATION) ?: throw IllegalArgumentException("Must include organization")
        setupDefaultToolbar(R.string.teams_edit)
        nameEditText = findViewById(R.id.nameEditText)
        descriptionEditText = findViewById(R.id.descriptionEditText)
        logoImageView = findViewById(R.id.logoImageView)
        nameEditText.setText(organization.name)
        descriptionEditText.setText(organization.description)
        specialtiesTextView = findViewById(R.id.specialtiesTextView)
        // Wraps the organization's specialties in a new ArrayList, the type showSpecialties takes.
        showSpecialties(ArrayList(organization.specialties))
        specialtiesTextView.setOnClickListener { OptixNavUtils.Misc.openFlexSearch(this, specialties, 2) }
        // An empty logo address leaves the layout's own image in place.
        if (organization.logo.isNotEmpty()) AppUtil.loadImage(this, logoImageView, organization.logo, 0, null)
        photoDelegate.setResultCallback(object : PhotoPickerActivityDelegate.ResultCallback {
            override fun onSuccess(file: File) {
                // The picked file is decoded through PhotoUtil with 1280 and 960 as the requested
                // size. The bitmap both previews and becomes the pending upload.
                logo = PhotoUtil.decodeSampledBitmapFromUri(this@TeamProfileFormActivity, Uri.fromFile(file), 1280, 960)
                logoImageView.setImageBitmap(logo)
            }

            override fun onError(t: Throwable) {
                // Only a toast appears; any logo picked earlier stays pending.
                Toast.makeText(this@TeamProfileFormActivity, "Failed to retrieve photo", Toast.LENGTH_LONG).show()
            }
        })
        findViewById<android.view.View>(R.id.changeLogoButton).setOnClickListener {
            // The picker dialog opens only when AppUtil.checkPermission returns true. Choice 0
            // opens the camera, and any other choice opens the gallery.
            if (AppUtil.checkPermission(this)) Dialogs.with(this).items(getString(R.string.report_issue_attach_picture_dialog_title),
                    arrayOf<CharSequence>(getString(R.string.report_issue_capture_photo), getString(R.string.report_issue_pick_from_gallery))) { _, which ->
                if (which == 0) photoDelegate.openCamera(this) else photoDelegate.openGallery(this)
            }.show()
        }
    }

    override fun onDestroy() {
        photoDelegate.release()
        disposable.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only OK results reach the photo delegate, so a cancelled pick calls neither onSuccess
        // nor onError.
        if (resultCode == Activity.RESULT_OK) photoDelegate.onActivityResult(this, requestCode, resultCode, data)
        // A result with request code 5771 that carries a "saved_chips" list replaces the
        // specialties. Without that extra nothing changes.
        if (requestCode == 5771 && resultCode == Activity.RESULT_OK) data?.getStringArrayListExtra("saved_chips")?.let { showSpecialties(it) }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showSpecialties(chips: ArrayList<String>) {
        specialties = chips
        specialtiesTextView.text = chips.joinToString(", ")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_save_team, 0, R.string.teams_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_save_team) return super.onOptionsItemSelected(item)
        val name = nameEditText.text.toString().trim()
        // A name that is empty after trimming shows the field error and returns true. That
        // consumes the click without sending any request.
        if (name.isEmpty()) {
            nameEditText.error = getString(R.string.teams_name_required)
            return true
        }
        // copy keeps every other field of the organization and swaps in the trimmed texts and the
        // current specialties list.
        val team = organization.copy(name = name, description = descriptionEditText.text.toString().trim(), specialties = specialties)
        // Captured once, so the upload uses the bitmap that was chosen when save was tapped.
        val picked = logo
        showLoadingScreen()
        // When no logo was picked, the flatMap emits one empty string instead, so the success path
        // still runs if only the text changed. An error from either call goes to the error
        // handler, and the form stays open for another try.
        disposable.add(teamRepository.updateTeam(team)
                .flatMap { if (picked == null) Flowable.just("") else teamRepository.setTeamLogo(team.organizationId, picked) }
                .subscribe({
                    hideLoadingScreen(false)
                    // This is the result the profile screen waits for before it reloads.
                    setResult(Activity.RESULT_OK)
                    finish()
                }, {
                    hideLoadingScreen(false)
                    Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                }))
        return true
    }
}
