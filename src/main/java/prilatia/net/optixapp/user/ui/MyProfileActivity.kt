/*
 * Shows and edits the signed-in member's profile: a name and email header, a profile picture, and
 * a list of built-in and custom property rows. onCreate builds a MyProfileViewModel, attaches this
 * activity as its view, and asks it for profile info. The view model answers through
 * updateUserDetailListView, which stores the UserDetail and the custom property groups that every
 * later edit reads. Tapping a row opens a text, radio, selection or date dialog tagged with an id,
 * and the dialog callbacks map that id back to a custom Property or a built-in field before
 * handing the change to the view model. Picture capture runs through PhotoPickerActivityDelegate,
 * and pressing back returns the user and change flags to the caller.
 */
package prilatia.net.optixapp.user.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.io.File
import java.util.Calendar

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.PhotoPickerActivityDelegate
import prilatia.net.optixapp.adapters.CustomPropertyItem
import prilatia.net.optixapp.adapters.FooterItem
import prilatia.net.optixapp.adapters.MultiOptionItem
import prilatia.net.optixapp.adapters.ProfileOptionsAdapter
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.getSelectedProperty
import prilatia.net.optixapp.fragments.Dialogs.CustomDatePickerDialog
import prilatia.net.optixapp.fragments.Dialogs.RadioListDialogFragment
import prilatia.net.optixapp.fragments.Dialogs.SelectionListDialogFragment
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.fragments.Dialogs.createCustomPropertyTextInputDialog
import prilatia.net.optixapp.fragments.Dialogs.createRadioListDialog
import prilatia.net.optixapp.fragments.Dialogs.createSelectionListDialog
import prilatia.net.optixapp.fragments.Dialogs.createTextInputDialog
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.CircleImageView
import prilatia.net.optixapp.widgets.CircleView

/**
 * Implements each dialog's result interface so the dialog fragments can report back here. It also
 * implements the view-model contract (MyProfileLifeCycle.View) and the adapter's row click events.
 */
class MyProfileActivity : GenericActivity(), TextInputDialogFragment.TextInputDialogInterface, RadioListDialogFragment.RadioListDialogInterface, SelectionListDialogFragment.SelectionListDialogInterface, DatePickerDialog.OnDateSetListener, MyProfileLifeCycle.View, ProfileOptionsAdapter.ProfileOptionEvents {

    /**
     * Latest extended profile from the view model. It stays null until updateUserDetailListView
     * runs, and the built-in field edits and the skills save are skipped while it is null.
     */
    private var userDetail: UserDetail? = null

    private lateinit var adapter: ProfileOptionsAdapter
    private lateinit var listView: RecyclerView

    /**
     * Absolute path of the picked or captured photo, kept across recreation through
     * onSaveInstanceState. createReturnIntent reports "profileImageChanged" only when this is
     * non-null.
     */
    private var photoImageFile: String? = null

    /**
     * Custom property groups from the last profile load. getSelectedProperty and onDateSet search
     * them to turn a dialog id back into a Property.
     */
    private var customPropertyGroups: List<PropertyGroup> = emptyList()

    /**
     * Kept so onDateSet can compare the label and dialog id of the date dialog that produced the
     * callback, because the DatePicker listener receives neither.
     */
    var datePickerDialog: CustomDatePickerDialog? = null

    //Views
    private lateinit var profileCircleImageView: CircleImageView

    /**
     * Copied onto each newly built adapter in updateUserDetailListView.
     */
    private var skillsEditted = false

    /**
     * Launches the camera and gallery. It must receive onActivityResult calls and be released in
     * onDestroy.
     */
    private val photoDelegate = PhotoPickerActivityDelegate()

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    /**
     * Built by hand in onCreate rather than injected, and only after injection, because its
     * constructor takes both injected repositories.
     */
    private lateinit var viewModel: MyProfileLifeCycle.ViewModel

    /**
     * Both the name and the email views use this listener. The dialog is prefilled with the
     * current full name and tagged DETAIL_USER_FULLNAME, so onReturnText takes its name-splitting
     * branch.
     */
    private fun getOnFullNameClickListener(): View.OnClickListener {
        return View.OnClickListener {
            getFragmentManager().createTextInputDialog(
                "Change your name",
                "Please enter a first name and last name",
                viewModel.user.fullName,
                DETAIL_USER_FULLNAME,
                false
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)

        // Must run before the view model is constructed, because userRepository and
        // venueRepository are lateinit and are read in the constructor call below.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel =
            MyProfileViewModel(
                PrilatiaApplication.instance(this),
                APIAuthService.getMemberId(this),
                true,
                userRepository,
                venueRepository
            )
        // Attaching here lets the view model call back into this activity. getProfileInfo waits
        // until the end of onCreate, so listView exists by the time updateUserDetailListView uses
        // it.
        viewModel.onViewAttached(this)

        setupDefaultToolbar(R.string.profileTitle)

        // Restores the photo path, so a picture chosen before recreation is still reported as
        // changed when the activity returns.
        if (savedInstanceState != null) {
            photoImageFile = savedInstanceState.getString("photoImageFile")
        }

        // The header cell's title shows the full name and its subtitle shows the email. Tapping
        // either one edits the name.
        val userNameCell = findViewById<ViewGroup>(R.id.profileUserNameCell)
        val fullNameView = userNameCell.findTextView(R.id.titleTextView)
        val emailView = userNameCell.findTextView(R.id.subtitleTextView)
        fullNameView.text = viewModel.user.fullName
        emailView.text = viewModel.user.email
        fullNameView.setOnClickListener(getOnFullNameClickListener())
        emailView.setOnClickListener(getOnFullNameClickListener())


        // Show the bottom padding and border of the name cell
        userNameCell.findViewById<View>(R.id.sectionBottomPadding).visibility = View.VISIBLE
        userNameCell.findViewById<View>(R.id.sectionBottomBorder).visibility = View.VISIBLE


        listView = this.findViewById(R.id.profileOptionsListView)
        listView.layoutManager = LinearLayoutManager(this)

        profileCircleImageView = findViewById<CircleImageView>(R.id.profileCircleImageView)
        val changePictureLabel = findViewById<Button>(R.id.changeProfileImageButton)

        changePictureLabel.setOnClickListener {
            showImageCaptureDialog()
        }
        // Loads the stored large image path into the circle view.
        AppUtil.loadImage(this, profileCircleImageView, viewModel.user.imageLgPath, 0, null)


        // Circle addition for darker corner

        val circleRadius = AppUtil.dpToPixel(16f)

        // A black circle, 16dp wide and high, is added to the bottom-right corner of the
        // container. The plus icon is then brought to the front so it sits above that circle.
        val profileContainerRelativeLayout =
            findViewById<RelativeLayout>(R.id.ProfileContainerRelativeLayout)
        // CircleView with black background
        val paint = Paint()
        paint.color = ContextCompat.getColor(this, R.color.black_secondary_solid)

        val circleView = CircleView(this, paint)
        val params = RelativeLayout.LayoutParams(circleRadius, circleRadius)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        circleView.layoutParams = params
        profileContainerRelativeLayout.addView(circleView)


        // Plus addition

        val plusImageView = findViewById<ImageView>(R.id.plusImageView)
        // Bringing plus icon to front
        plusImageView.bringToFront()
        // When the IMAGE field is not displayed for an active member, the plus icon, the circle
        // and the button are hidden. The button's listener is also removed, so the picker can't be
        // opened from it.
        if (!ProfileOptions.displayField(
                this,
                ProfileOptions.Companion.ProfileItemType.IMAGE,
                true,
                false,
                Member.ACTIVE_MEMBER
            )
        ) {
            plusImageView.visibility = View.GONE
            circleView.visibility = View.GONE
            changePictureLabel.visibility = View.GONE
            changePictureLabel.setOnClickListener(null)
        }

        // On success the delegate's file path is stored and the image is shown. On any error only
        // a toast appears and photoImageFile stays unchanged.
        photoDelegate.setResultCallback(object : PhotoPickerActivityDelegate.ResultCallback {
            override fun onSuccess(file: File) {
                photoImageFile = file.absolutePath

                showAttachedPicture(Uri.fromFile(file))
            }

            override fun onError(t: Throwable) {
                showAttachedPictureFailed()
            }
        })

        viewModel.getProfileInfo()


    }

    /**
     * Saves the path under the same key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoImageFile", photoImageFile)
    }

    override fun onDestroy() {
        // Detaches before releasing the delegate, so the view model no longer holds this activity
        // as its view once the activity is destroyed.
        viewModel.onViewDetached()
        photoDelegate.release()
        super.onDestroy()
    }

    // Picture functions
    private fun showImageCaptureDialog() {
        // Without permission nothing is shown. onRequestPermissionsResult calls this again when
        // request code 123 is granted.
        if (!AppUtil.checkPermission(this)) {
            return
        }
        Dialogs.with(this)
            .items(
                getString(R.string.report_issue_attach_picture_dialog_title),
                arrayOf<CharSequence>(
                    getString(R.string.report_issue_capture_photo),
                    getString(R.string.report_issue_pick_from_gallery)
                )
            ) { dialog, index ->
                when (index) {
                    // Index 0 and index 1 follow the order of the two item strings above: capture
                    // a photo, then pick from the gallery.
                    0 -> photoDelegate.openCamera(this@MyProfileActivity)
                    1 -> photoDelegate.openGallery(this@MyProfileActivity)
                }
            }.show()
    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Only RESULT_OK results are handled. Each one goes to the photo delegate first, and
        // request code 5771 is also read as a list of skill chips from "saved_chips".
        if (resultCode == RESULT_OK) {
            photoDelegate.onActivityResult(this, requestCode, resultCode, data)
            if (requestCode == 5771) {
                val extras = data?.getExtras()
                val values = extras?.getStringArrayList("saved_chips")
                if (values != null && userDetail != null) {
                    // Joins the chips with commas and no spaces. For example, ["Java","Design"]
                    // becomes "Java,Design", and an empty list gives "".
                    var valuesAsStringBuilder = ""
                    for ((index, value) in values.withIndex()) {
                        if (index == 0)
                            valuesAsStringBuilder += value
                        else {
                            valuesAsStringBuilder += "," + value
                        }
                    }

                    // An empty skills string is rejected only when SKILLS is a required field. In
                    // that case nothing is saved and the method returns before calling super.
                    if (ProfileOptions.isFieldRequired(
                            this@MyProfileActivity,
                            ProfileOptions.Companion.ProfileItemType.SKILLS
                        )
                        && valuesAsStringBuilder.isEmpty()
                    ) {
                        Toast.makeText(
                            this,
                            "Skills are required and cannot be empty",
                            Toast.LENGTH_LONG
                        )
                            .show()
                        return
                    }

                    // Mutates the shared userDetail in place, then sends the whole object to the
                    // view model to save.
                    userDetail!!.skills = valuesAsStringBuilder
                    viewModel.updateExtendedUserProfile(userDetail!!)
                }
            }


        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 123 with a first result of PERMISSION_GRANTED reopens the picture
        // dialog. Every other result is ignored, and super is not called.
        if (requestCode == 123 && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showImageCaptureDialog()
        }
    }

    fun showAttachedPictureFailed() {
        // show error failed to get data
        Toast.makeText(this, "Failed to retrieve photo", Toast.LENGTH_LONG).show()
    }

    /**
     * Shows the chosen image at once, then passes a bitmap decoded with 1280 and 960 as sampling
     * bounds to the view model. Nothing here hides the loading screen; hideLoadingScreen is
     * reached only through showRefreshing(false).
     */
    fun showAttachedPicture(uri: Uri) {
        showLoadingScreen(true)
        Picasso.with(this)
                .load(uri)
                .into(profileCircleImageView)

        val bitmap = PhotoUtil.decodeSampledBitmapFromUri(this, uri, 1280, 960)
        viewModel.setProfilePic(bitmap)
    }

    // TextInputDialog functions


    override fun dismissDialog(dialog: DialogFragment?) {
        if (dialog != null) {
            dialog.dismiss()
        }
    }

    /**
     * Custom properties are checked first. If getSelectedProperty finds one for this dialog, the
     * text is saved to it and the built-in branches below are skipped.
     */
    override fun onReturnText(
        dialog: TextInputDialogFragment,
        dialogType: Int,
        text: String
    ) {

        val selectedProperty: Property? =
            getSelectedProperty(customPropertyGroups, dialog, dialogType)
        if (selectedProperty != null) {
            viewModel.setCustomProperty(dialog, selectedProperty, text)
            return
        }

        if (dialogType == DETAIL_USER_FULLNAME) {
            // When splitFullName returns null, nothing is saved. Otherwise the first part becomes
            // the first name and the rest are joined with single spaces. For example,
            // ["Ana","de","la","Cruz"] gives first name "Ana" and last name "de la Cruz".
            val fullName = User.splitFullName(text)
            if (fullName != null) {
                var firstName = ""
                var lastName = ""

                for ((index, name) in fullName.withIndex()) {
                    if (index == 0)
                        firstName = name
                    else {
                        if (index >= 2)
                            lastName += " "
                        lastName += name
                    }

                }

                // These writes are null-safe, so updateUserInfo still runs when userDetail is
                // null. In that case the other four fields are sent as empty strings.
                userDetail?.name = firstName
                userDetail?.surname = lastName

                val city = userDetail?.city ?: ""
                val phoneNumber = userDetail?.phone ?: ""
                val company = userDetail?.company ?: ""
                val jobPosition = userDetail?.title ?: ""
                // Full-name edits are saved through updateUserInfo, while every other built-in
                // field goes through updateExtendedUserProfile.
                viewModel.updateUserInfo(
                    firstName,
                    lastName,
                    city,
                    phoneNumber,
                    company,
                    jobPosition
                )

            }

        } else if (userDetail != null) {
            // A dialogType that matches none of these branches changes nothing, but the unchanged
            // detail is still saved.
            if (dialogType == DETAIL_CITY_DIALOG_FRAGMENT) {
                userDetail!!.city = text
            } else if (dialogType == DETAIL_COMPANY_DIALOG_FRAGMENT) {
                userDetail!!.company = text
            } else if (dialogType == DETAIL_POSITION_DIALOG_FRAGMENT) {
                userDetail!!.title = text
            } else if (dialogType == DETAIL_DESCRIPTION) {
                userDetail!!.bio = text
            } else if (dialogType == DETAIL_LINKEDIN) {
                userDetail!!.linkedin = text
            } else if (dialogType == PHONE_DIALOG_FRAGMENT) {
                userDetail!!.phone = text
            }

            viewModel.updateExtendedUserProfile(userDetail!!)
        }
    }

    // RadioListDialog functions


    override fun onReturnSingleSelection(
        dialog: RadioListDialogFragment,
        selectedString: String,
        index: Int,
        fragmentId: Int
    ) {
        // Negative ids mark built-in profile items, because their list and radio dialogs are
        // opened with -item.id. Negating the id again recovers the item type. Non-negative
        // ids are custom property ids. Of the built-in types, only HOME_LOCATION is acted on here.
        if (fragmentId < 0) {

            // Recovers the item type by negating the id again. For example, fragmentId -3 is
            // looked up as type 3.
            val type = ProfileOptions.Companion.ProfileItemType.fromInt(-fragmentId)
            if (type == ProfileOptions.Companion.ProfileItemType.HOME_LOCATION) {
                if (userDetail != null) {
                    // Rebuilds the HOME_LOCATION item from the current userDetail, so the radio
                    // index can be matched to the same option list the dialog showed.
                    val item = ProfileOptions.getUserPropertyItem(
                        this,
                        userDetail,
                        type,
                        false
                    )

                    // Only an index inside the option list is used. An index past the end saves
                    // nothing.
                    if (index < item.propertyOptions.size) {

                        val propertyOption = item.propertyOptions[index]
                        val propertyOptionId = propertyOption.propertyOptionId

                        viewModel.updateHomeLocation(
                            dialog,
                            userDetail!!,
                            propertyOptionId
                        )
                    }
                }
            }

        } else {

            // For non-negative ids, the selected label string itself is stored on the matched
            // custom property.
            val selectedProperty: Property? =
                getSelectedProperty(customPropertyGroups, dialog, fragmentId)
            if (selectedProperty != null) {
                viewModel.setCustomProperty(dialog, selectedProperty, selectedString)
            }
        }
    }

    override fun onReturnSelection(
        dialog: SelectionListDialogFragment,
        selectedString: ArrayList<String>,
        selectedIndexes: ArrayList<Int>,
        fragmentId: Int
    ) {
        // An empty selection is replaced with one empty string, so the list passed on always has
        // at least one element.
        if (selectedString.isEmpty()) {
            selectedString.add("")
        }

        val selectedProperty: Property? =
            getSelectedProperty(customPropertyGroups, dialog, fragmentId)
        if (selectedProperty != null) {
            viewModel.setCustomProperty(dialog, selectedProperty, selectedString)
        }
    }

    // DatePicker functions

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // Every property in every group whose label and id both match the remembered date dialog
        // is updated. The picker's month is zero-based, so month 0 and day 5 give the suffix
        // "-01-05".
        for (group in customPropertyGroups) {
            val properties = group.properties
            if (properties != null) {

                for (property in properties) {
                    if (datePickerDialog?.label == property.label && datePickerDialog?.dialogId == property.propertyId) {
                        val dateString = String.format("%s-%02d-%02d", year, month + 1, dayOfMonth)
                        viewModel.setCustomProperty(null, property, dateString)
                    }
                }
            }
        }
    }

    /**
     * Always reports RESULT_OK with the return intent. When this activity is hosted inside a
     * parent, the result is set on the parent.
     */
    override fun onBackPressed() {

        val returnIntent: Intent = createReturnIntent()

        if (parent == null) {
            setResult(Activity.RESULT_OK, returnIntent)
        } else {
            parent.setResult(Activity.RESULT_OK, returnIntent)
        }
        finish()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The toolbar's up button takes the same path as back, so the result intent is set
            // there too.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else ->
                return super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Overwrites the user's image paths with values from shared preferences, keeping the current
     * paths when a key is absent. The change flags are added only when true, so the caller sees a
     * missing extra as no change.
     */
    private fun createReturnIntent(): Intent{

        val sharedPreferences = getSharedPreferences("prilatia.net.optixapp.western", Context.MODE_PRIVATE)
        viewModel.user.imageLgPath = sharedPreferences.getString("auth_imageLgPath", viewModel.user.imageLgPath)
        viewModel.user.imageXLgPath = sharedPreferences.getString("auth_imageXLgPath", viewModel.user.imageXLgPath)
        val returnIntent = Intent()

        returnIntent.putExtra("user", viewModel.user)
        if (photoImageFile != null)
            returnIntent.putExtra("profileImageChanged", true)
        if (viewModel.hasChanged)
            returnIntent.putExtra("HasChanged", true)
        return returnIntent
    }

    /**
     * Rebuilds the whole list on every call: the built-in rows, then for each group a header and
     * its shown properties, then the footer. A header is added only before a group's first
     * property that passes showMemberProperty(false). A group with no shown properties therefore
     * adds no rows at all.
     */
    override fun updateUserDetailListView(profileInfo: MyProfileViewModel.ProfileInfo) {
        userDetail = profileInfo.userDetail
        customPropertyGroups = profileInfo.customPropertyGroups
        var items = ArrayList<Any>()
        items.addAll(ProfileOptions.addUserPropertyItems(
                this,
            profileInfo.userDetail,
            false,
            true,
            false,
            false,
            Member.ACTIVE_MEMBER))
		
        for (propertyGroup in profileInfo.customPropertyGroups) {

            var addedItems = false
            propertyGroup.properties?.let {
                for (property in it) {
                    if (property.showMemberProperty(false)) {
                        if (!addedItems) {
                            addedItems = true
                            items.add(propertyGroup.createHeaderItem())
                        }
                        items.add(property.createCustomPropertyItem())
                    }
                }
            }
        }

        items.add(FooterItem(getString(R.string.profileUser_field_required)))

        // A new adapter is created on each refresh, so any state held by the old adapter is lost
        // except skillsEditted.
        adapter = ProfileOptionsAdapter(this, items)
        adapter.skillsEditted = skillsEditted

        // Save scroll state
        var state: Parcelable? = null
        if (listView.layoutManager != null)
            state = listView.layoutManager!!.onSaveInstanceState()

        listView.adapter = adapter

        // Restore state after setting up adapter
        if (listView.layoutManager != null)
            listView.layoutManager!!.onRestoreInstanceState(state)


    }

    /**
     * Reloads the picture from the local file this activity recorded. When no file was chosen,
     * nothing changes.
     */
    override fun updatedProfilePic() {
        if (photoImageFile != null) {
            Picasso.with(this)
                .load(File(photoImageFile!!))
                .into(profileCircleImageView)
        }
    }

    /**
     * Updates the name shown in the header, then rebuilds the list from the new profile info.
     */
    override fun updatedUserInfo(profileInfo: MyProfileViewModel.ProfileInfo) {
        val fullNameView = findViewById<TextView>(R.id.titleTextView)

        fullNameView.text = viewModel.user.fullName
        updateUserDetailListView(profileInfo)

    }




    /**
     * Dispatches by row type. Custom property rows use their property id as the dialog id.
     * Built-in rows are matched by title substring against string resources, with negative item
     * ids for list dialogs. A MultiOptionItem opens the flex search screen, passing its
     * sub-options and 1.
     */
    override fun onOptionItemClicked(title: String, position: Int) {

        val item = adapter.getItemAt(position)
        if (item is CustomPropertyItem) {
            val item: CustomPropertyItem = item

            val inputType: Property.Companion.PropertyInputType = item.property.inputType
            val dialogId: Int = item.property.propertyId
            // An empty first value falls back to the placeholder. The text dialog then receives
            // true for its placeholder flag whenever the value equals the placeholder.
            var propertyValue: String = item.property.values.firstOrNull()?.value ?: ""
            if (propertyValue.isEmpty())
                propertyValue = item.property.placeholder
            when {
                // MULTIPLE opens a multi-select list, and it is cancellable only when the property
                // is not required.
                inputType === Property.Companion.PropertyInputType.MULTIPLE -> createSelectionListDialog(
                    fragmentManager,
                    item.property.label,
                    item.property.description,
                    item.property.getOptionList(),
                    item.property.getSelectedValueIndexes(),
                    dialogId,
                    !item.property.isRequired
                )
                inputType === Property.Companion.PropertyInputType.SELECT -> createRadioListDialog(
                    fragmentManager,
                    item.property.label,
                    item.property.description,
                    item.property.getOptionList(),
                    item.property.getSelectedValueIndex(),
                    dialogId
                )
                // The date dialog is stored in the field before it is shown, so onDateSet can
                // match its label and id against the custom properties.
                inputType === Property.Companion.PropertyInputType.DATE -> {
                    val selectedDate = item.property.getSelectedDate(this)
                    datePickerDialog = CustomDatePickerDialog(
                        this, this, R.style.DatePickerDialogTheme,
                        selectedDate.get(Calendar.YEAR),
                        selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH),
                        item.property.label,
                        item.property.propertyId
                    )
                    datePickerDialog!!.show()
                }
                else -> createCustomPropertyTextInputDialog(
                    fragmentManager,
                    item.property.label,
                    item.property.description,
                    propertyValue,
                    dialogId,
                    !item.property.isRequired,
                    (propertyValue == item.property.placeholder),
                    item.property.textInputType,
                    item.property.singleLineMode,
                    item.property.rules
                )
            }
        } else if (item is PropertyItem) {

            val item: PropertyItem = item

            val isRequired = item.isRequired

            //City
            if (item.title.contains(getString(R.string.profileOptionCity))) {
                fragmentManager.createTextInputDialog(
                    getString(R.string.profileOptionDialogTitleCity),
                    getString(R.string.profileOptionDialogCityName),
                    item.getSelectedValuesAsString(),
                    DETAIL_CITY_DIALOG_FRAGMENT,
                    !isRequired)

                //Company
            } else if (item.title.contains(getString(R.string.profileOptionCompany))) {
                fragmentManager.createTextInputDialog(
                    getString(R.string.profileOptionDialogTitleCompany),
                    getString(R.string.profileOptionDialogCompanyName),
                    item.getSelectedValuesAsString(),
                    DETAIL_COMPANY_DIALOG_FRAGMENT,
                    !isRequired)

            } else if (item.title.contains(getString(R.string.profileOptionPosition))) {
                fragmentManager.createTextInputDialog(
                    getString(R.string.profileOptionDialogTitlePosition),
                    getString(R.string.profileOptionDialogPositionName),
                    item.getSelectedValuesAsString(),
                    DETAIL_POSITION_DIALOG_FRAGMENT,
                    !isRequired)

            } else if (item.title.contains(getString(R.string.profileOptionDescription))) {
                fragmentManager.createTextInputDialog(
                    getString(R.string.profileOptionDialogTitleDescription),
                    getString(R.string.profileOptionDialogDescription),
                    item.getSelectedValuesAsString(),
                    DETAIL_DESCRIPTION,
                    !isRequired)

            } else if (item.title.contains(getString(R.string.profileOptionConnectLinkedIn))) {
                fragmentManager.createTextInputDialog(
                    getString(R.string.profileOptionDialogTitleLinkedin),
                    getString(R.string.profileOptionDialogLinkedin),
                    item.getSelectedValuesAsString(),
                    DETAIL_LINKEDIN,
                    !isRequired)

            } else if (item.title.contains(getString(R.string.profileOptionPhone))) {
                // The phone dialog alone passes an input type, TYPE_CLASS_PHONE, along with false
                // for the extra flag.
                fragmentManager.createTextInputDialog(
                    getString(R.string.profileOptionDialogTitlePhoneNumber),
                    getString(R.string.profileOptionDialogPhoneNumber),
                    item.getSelectedValuesAsString(),
                    PHONE_DIALOG_FRAGMENT,
                    !isRequired,
                    false,
                    InputType.TYPE_CLASS_PHONE)

            } else {
                // Rows that match no title and are neither MULTIPLE nor SELECT open no dialog.
                if (item.inputType === Property.Companion.PropertyInputType.MULTIPLE) {
                    createSelectionListDialog(
                        fragmentManager,
                        item.title,
                        item.subtitle,
                        item.getOptionsAsStringArray(),
                        item.selectedOptions,
                        -item.id,
                        !isRequired
                    )


                } else if (item.inputType === Property.Companion.PropertyInputType.SELECT) {
                    // The first selected option is parsed as the radio index. The index stays -1
                    // when nothing is selected.
                    var selectedValueIndex = -1
                    if (item.selectedOptions.isNotEmpty()) {
                        selectedValueIndex = item.selectedOptions.get(0).toInt()
                    }

                    createRadioListDialog(
                        fragmentManager,
                        item.title,
                        item.subtitle,
                        item.getOptionsAsStringArray(),
                        selectedValueIndex,
                        -item.id
                    )
                }
            }
        } else if (item is MultiOptionItem) {
            OptixNavUtils.Misc.openFlexSearch(this, item.subOptionsArray, 1)
        }
    }

    /**
     * Shows the error as a long toast, then closes the activity without setting a result.
     */
    override fun finishWithError(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        this.finish()
    }


    /**
     * The instant flag is passed straight through to showing or hiding the loading screen.
     */
    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if(refreshing)
            showLoadingScreen(instant)
        else
            hideLoadingScreen(instant)
    }

    /**
     * Message and detail are shown together in one toast, as "message. detail". The code is not
     * shown to the user.
     */
    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message. $detail", Toast.LENGTH_LONG).show()
    }

    override fun MultiOptionItemChanged(multiOptionItem: MultiOptionItem?) {

    }


    /**
     * Dialog ids are readable outside this class but can only be set here. onReturnText compares
     * the returned dialogType against them to choose the built-in field to update.
     */
    companion object {

        var PHONE_DIALOG_FRAGMENT = 1
            private set
        var DETAIL_CITY_DIALOG_FRAGMENT = 5
            private set
        var DETAIL_COMPANY_DIALOG_FRAGMENT = 6
            private set
        var DETAIL_POSITION_DIALOG_FRAGMENT = 7
            private set
        var DETAIL_DESCRIPTION = 8
            private set
        var DETAIL_LINKEDIN = 11
            private set
        var DETAIL_USER_FULLNAME = 14
            private set

        const val RESULT_CODE_PROFILE = 6
    }
}
