/*
 * Runs the screen for writing a feed post, which has a message, an optional photo and a choice of
 * venue locations. The presenter holds the post state and submits it. onCreate injects the
 * repositories, finds the views and wires the listeners. From there, typed text goes to
 * presenter.setMessage, a picked photo goes from the photo delegate through showAttachedPicture to
 * presenter.setPhoto as base64, and the venue picker's result replaces
 * presenter.selectedLocationIds. The presenter is attached in onResume and detached in onPause,
 * and it answers through the View methods, such as showVenueLocations, showError, postContentEmpty
 * and onPostCreated.
 */
package prilatia.net.optixapp.feed.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso

import java.io.File

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.PhotoPickerActivityDelegate
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.feed.FeedRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixViewUtils
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.analytics.Analytics
import prilatia.net.optixapp.utilities.analytics.FeedItemEventTracker
import prilatia.net.optixapp.utilities.rx.RxTextWatcher
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.utilities.dpToPx
import prilatia.net.optixapp.utilities.handleErrors
import prilatia.net.optixapp.utilities.loadUserAvatar

class CreatePostActivity : GenericActivity(), CreatePostLifecycle.View {

    companion object {
        /**
         * onActivityResult uses this code to tell the venue picker's result apart from the photo
         * delegate's camera and gallery results.
         */
        private const val REQUEST_CODE_PICK_VENUE = 1
    }

    @Inject lateinit var feedRepository: FeedRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var venueRepository: VenueRepository

    /**
     * Lazy, so the presenter is built on first access; the lateinit repositories it takes are only
     * set once onCreate has run inject, and an earlier access would throw.
     */
    private val presenter: CreatePostLifecycle.Presenter by lazy {
        CreatePostPresenter(userRepository, venueRepository, feedRepository)
    }

    private lateinit var avatarImageView: ImageView
    private lateinit var editText: EditText
    private lateinit var photoImageView: ImageView
    private lateinit var photoImageLayout: ViewGroup
    private lateinit var photoCloseView: ImageView
    private lateinit var changePhotoLayout: ViewGroup
    private lateinit var changePhotoImageView: ImageView
    private lateinit var changePhotoTextView: TextView
    private var photoImageFile: String? = null
    private lateinit var locationSwitcher: View
    private lateinit var locationTextView: TextView
    /**
     * Holds the last location name shown by showVenueLocations; onPostCreated puts it into the
     * success toast.
     */
    private var locationText: String = ""
    private var menu: Menu? = null

    private val photoDelegate: PhotoPickerActivityDelegate = PhotoPickerActivityDelegate()

    private val feedTracker by lazy { FeedItemEventTracker(Analytics.getInstance(this)) }

    // <editor-fold desc="Lifecycle Methods">

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection has to come before anything that touches the presenter, because creating the
        // presenter reads the injected repositories.
        getAppComponent().inject(this)
        setContentView(R.layout.activity_feed_create_post)
        locationTextView = findViewById(R.id.locationTextView)
        OptixViewUtils.tintTextViewDrawables(locationTextView,
                ContextCompat.getColor(this, R.color.black_secondary))
        locationSwitcher = findViewById(R.id.locationSwitcher)
        locationSwitcher.setOnClickListener {
            // Community-wide is worked out from the label text, because showVenueLocations writes
            // the community label into it when all locations are selected.
            val isSelectedLocationCommunityWide = locationTextView
                    .text.contains(getString(R.string.ActivityCreatePost_community_label))
            LocationSelectionActivity.start(
                    this@CreatePostActivity, REQUEST_CODE_PICK_VENUE, presenter.selectedLocationIds, isSelectedLocationCommunityWide)
        }
        avatarImageView = findViewById(R.id.avatarImageView)
        editText = findViewById(R.id.messageEditText)
        // Links in the message respond to taps only while the field has focus.
        editText.setOnFocusChangeListener { _, hasFocus -> editText.setLinksClickable(hasFocus) }
        photoImageView = findViewById(R.id.backdropImageView)
        photoCloseView = findViewById(R.id.closeButton)
        photoImageLayout = findViewById(R.id.imageCardView)
        changePhotoLayout = findViewById(R.id.changePhotoLayout)
        changePhotoImageView = findViewById(R.id.changePhotoImage)
        changePhotoTextView = findViewById(R.id.changePhotoTextView)

        // Every change sends the whole current text to the presenter, so it always holds the
        // latest message.
        RxTextWatcher.from(editText)
                .onTextChanged { text -> onMessageTextChanged(text.toString()) }

        setupDefaultToolbar(getString(R.string.ActivityCreatePost_title))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_dark)

        photoDelegate.setResultCallback(object : PhotoPickerActivityDelegate.ResultCallback {
            override fun onError(t: Throwable) {
                Toast.makeText(this@CreatePostActivity, "Failed to retrieve photo", Toast.LENGTH_LONG).show()
            }

            override fun onSuccess(file: File) {
                // The absolute path is kept, and the same file is then shown and encoded through
                // its file Uri.
                photoImageFile = file.absolutePath
                val uri = Uri.fromFile(file)

                showAttachedPicture(uri)
            }
        })

        changePhotoLayout.setOnClickListener {
            showImageCaptureDialog()
        }

        photoCloseView.setOnClickListener {
            // Undoes what showAttachedPicture does: it clears the image and hides the card, sets
            // the presenter's photo to null, and puts back the grey tint and the "add image"
            // label. INVISIBLE keeps the card's space in the layout.
            photoImageView.setImageResource(0)
            photoImageLayout.visibility = View.INVISIBLE
            presenter.setPhoto(null)
            changePhotoImageView.setColorFilter(
                    ContextCompat.getColor(this, R.color.black_secondary),
                    PorterDuff.Mode.SRC_IN)
            changePhotoTextView.text = getText(R.string.Feed_CreatePost_add_image_button)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_menu_post_feed, menu)
        // The post action stays enabled whatever the content; an empty post is caught after
        // submit, through postContentEmpty or API error 601.
        menu.findItem(R.id.menu_item_feed_post).isEnabled = true
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // The item can be null, and then it reaches the else branch and returns false.
        when (item?.itemId) {
            R.id.menu_item_feed_post -> {
                presenter.submit()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter is attached only between onResume and onPause, so its view callbacks reach
        // the screen only while it is in the foreground.
        presenter.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.onViewDetached()
    }

    override fun onDestroy() {
        photoDelegate.release()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful venue result updates the selection. A cancelled venue result falls
        // through to the else branch and is not passed to the photo delegate. Any other request
        // with RESULT_OK goes to the delegate.
        if (requestCode == REQUEST_CODE_PICK_VENUE &&
                resultCode == Activity.RESULT_OK) {
            val selectedLocationIds = LocationSelectionActivity.getSelectedLocationIds(data)
            presenter.selectedLocationIds = selectedLocationIds
        } else {
            if (resultCode == Activity.RESULT_OK) {
                photoDelegate.onActivityResult(this, requestCode, resultCode, data)
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // </editor-fold>

    private fun showImageCaptureDialog() {
        // Without the needed permission there's no point in launching the dialog.
        if (!AppUtil.checkPermission(this))
            return

        Dialogs.with(this)
                .items(getString(R.string.report_issue_attach_picture_dialog_title),
                        arrayOf<CharSequence>(
                                getString(R.string.report_issue_capture_photo),
                                getString(R.string.report_issue_pick_from_gallery)),
                        DialogInterface.OnClickListener { _, which ->
                            when (which) {
                                // The value of which follows the order of the items array: 0 is
                                // the camera entry and 1 is the gallery entry.
                                0 -> photoDelegate.openCamera(this@CreatePostActivity)
                                1 -> photoDelegate.openGallery(this@CreatePostActivity)
                                else -> {
                                }
                            }
                        }).show()
    }

    // <editor-fold desc="View Methods">

    override fun showProfilePicture(url: String) {
        loadUserAvatar(avatarImageView, url, dpToPx(40.toFloat()))
    }

    override fun showVenueLocations(selection: CreatePostLifecycle.LocationSelection) {
        // A null list hides the location switcher completely, and no label is written.
        if (selection.list == null) {
            locationSwitcher.visibility = View.GONE
            return
        }
        val list = selection.list!!

        locationSwitcher.visibility = View.VISIBLE
        // allLocationSelected is checked first, so it wins even when the list has a single venue.
        // Example: venues "North" and "South" without it give "North, South", since joinToString
        // uses ", " by default. One venue "North" gives just "North".
        val locationName = when {
            selection.allLocationSelected -> getString(R.string.ActivityCreatePost_community_label)
            list.size == 1 -> list[0].name
            else -> list.joinToString { it.name }
        }
        locationText = locationName
        // The chosen name is placed into the location label format string; the plain name is also
        // kept in locationText for the toast.
        locationTextView.text = getString(R.string.ActivityCreatePost_location_label, locationText)
    }

    override fun showLoading(refreshing: Boolean, animateToEnd: Boolean) {
        if (refreshing) {
            showLoadingScreen()
        } else {
            hideLoadingScreen(animateToEnd)
        }
    }

    override fun showError(t: Throwable) {
        val errorAction = ApiErrorDialogButton("OK", Runnable { })
        // Error code 601 gets a fixed empty-post message, and every other throwable goes through
        // handleErrors. In both cases the OK button's action does nothing.
        if (t is ApiRequestException &&
                t.code == 601) {
            ApiErrorDialogUtil(
                    this, t.code, t.errorMessage, "Your new post cannot be empty. Please include a message.",
                    null, errorAction)
        } else {
            handleErrors(t, errorAction)
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // </editor-fold>

    // <editor-fold desc="Callback Listeners">

    fun showAttachedPicture(uri: Uri) {
        // The card is shown before Picasso loads the image into it asynchronously.
        photoImageLayout.visibility = View.VISIBLE

        val context = this@CreatePostActivity

        // Create Picasso request.
        Picasso.with(context)
                .load(uri)
                .into(photoImageView)

        // Encode the bitmap.
        val bitmap = PhotoUtil.decodeSampledBitmapFromUri(context, uri, 1280, 960)
        // The presenter gets a base64 string from a bitmap decoded again with 1280 and 960 as the
        // size arguments, not the file path.
        presenter.setPhoto(PhotoUtil.bitmapToBase64(bitmap))

        changePhotoImageView.setColorFilter(
                ContextCompat.getColor(context, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN
        )
        changePhotoTextView.text = getText(R.string.Feed_CreatePost_change_image_button)
    }

    override fun postContentEmpty() {
        showToast("Your new post cannot be empty. Please include a message.")
        // Turning the hint red marks the empty message field next to the toast.
        editText.setHintTextColor(ContextCompat.getColor(
                this, R.color.alert_red))
    }

    override fun onPostCreated() {
        // The analytics event is logged before the toast, and finish then closes the screen.
        feedTracker.onFeedItemPostCreated()
        Toast.makeText(this,
                getString(R.string.ActivityCreatePost_feed_created, locationText),
                Toast.LENGTH_LONG).show()
        finish()
    }

    // </editor-fold>

    // <editor-fold desc="Other Methods">

    private fun onMessageTextChanged(message: String) {
        presenter.setMessage(message)
    }

    // </editor-fold>
}
