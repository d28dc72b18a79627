/*
 * Shows the signed-in member's private profile details as one list, and edits each entry through a
 * dialog. onCreate builds the view model and asks it for profile data. The view model answers
 * through updateUserDetailListView, which caches userDetail and customPropertyGroups and rebuilds
 * the adapter. Tapping a row opens a text, radio, multi-select or date dialog chosen by the row's
 * type. Each dialog callback finds the target field again, from its dialog id or from the cached
 * groups, writes the value, and sends it to the view model. userDetail, customPropertyGroups and
 * datePickerDialog are the state shared between the list-building step and these callbacks.
 */
package prilatia.net.optixapp.user.ui

import android.app.DatePickerDialog
import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.view.MenuItem
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.CustomPropertyItem
import prilatia.net.optixapp.adapters.FooterItem
import prilatia.net.optixapp.adapters.HeaderItem
import prilatia.net.optixapp.adapters.MultiOptionItem
import prilatia.net.optixapp.adapters.ProfileOptionsAdapter
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.addUserPropertyItems
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.isFieldRequired
import prilatia.net.optixapp.dataModels.Property.Companion.PropertyInputType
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
import prilatia.net.optixapp.user.ui.MyProfileActivity.Companion.DETAIL_CITY_DIALOG_FRAGMENT
import prilatia.net.optixapp.user.ui.MyProfileActivity.Companion.DETAIL_COMPANY_DIALOG_FRAGMENT
import prilatia.net.optixapp.user.ui.MyProfileActivity.Companion.DETAIL_DESCRIPTION
import prilatia.net.optixapp.user.ui.MyProfileActivity.Companion.DETAIL_LINKEDIN
import prilatia.net.optixapp.user.ui.MyProfileActivity.Companion.DETAIL_POSITION_DIALOG_FRAGMENT
import prilatia.net.optixapp.user.ui.MyProfileActivity.Companion.DETAIL_USER_FULLNAME
import prilatia.net.optixapp.user.ui.MyProfileActivity.Companion.PHONE_DIALOG_FRAGMENT
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository

class MyPrivateDetailActivity : GenericActivity(), TextInputDialogFragment.TextInputDialogInterface,
        RadioListDialogFragment.RadioListDialogInterface, SelectionListDialogFragment.SelectionListDialogInterface,
        DatePickerDialog.OnDateSetListener, ProfileOptionsAdapter.ProfileOptionEvents,
        MyProfileLifeCycle.View {

    /**
     * Created in onCreate only after injection, because its constructor takes the injected
     * repositories.
     */
    private lateinit var viewModel: MyProfileLifeCycle.ViewModel
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    /**
     * Stays null until the first updateUserDetailListView call, so edits returned before then are
     * ignored by the ?.let and ?. guards below.
     */
    private var userDetail: UserDetail? = null
    private lateinit var listView: RecyclerView
    private lateinit var adapter: ProfileOptionsAdapter
    /**
     * Used only inside updateUserDetailListView, to carry the scroll position across the adapter
     * swap.
     */
    private var recyclerViewState: Parcelable? = null
    /**
     * Holds the most recently opened date dialog; onDateSet reads its label and dialogId to find
     * which custom property the picked date belongs to.
     */
    var datePickerDialog: CustomDatePickerDialog? = null
    /**
     * Empty until profile data arrives, so getSelectedProperty and onDateSet find no custom
     * property before then.
     */
    private var customPropertyGroups: List<PropertyGroup> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_private_detail)

        // Must come before the view model is built, since userRepository and venueRepository are
        // lateinit and filled here.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = MyProfileViewModel(PrilatiaApplication.instance(this),
                APIAuthService.getMemberId(this), false, userRepository, venueRepository)
        // The view is attached before getProfileInfo is requested, so the view model has a view to
        // report the result to.
        viewModel.onViewAttached(this)

        setupDefaultToolbar(R.string.drawer_item_your_private_detail)
        (findViewById(R.id.titleTextView) as TextView).text = viewModel.user.fullName

        listView = findViewById(R.id.profileOptionsListView) as RecyclerView
        listView.layoutManager = LinearLayoutManager(this)

        viewModel.getProfileInfo()
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so the view model stops calling back into a destroyed
        // activity.
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Result of the skills chip selection
                5771 -> {
                    // Joins the returned chips with commas and no spaces, for example
                    // ["a","b","c"] becomes "a,b,c" and an empty list becomes "".
                    val chipTexts = data?.extras?.getStringArrayList("saved_chips")
                    chipTexts?.let { skills ->
                        userDetail?.let { ud ->
                            var selectedValues = ""
                            for ((index, value) in skills.withIndex()) {
                                if (index == 0) {
                                    selectedValues += value
                                } else {
                                    selectedValues += "," + value
                                }
                            }

                            // An empty result for a required field shows a toast and returns
                            // early, which also skips the super.onActivityResult call below.
                            if (isFieldRequired(this, ProfileItemType.SKILLS) && selectedValues.isEmpty()) {
                                Toast.makeText(this, "Skills are required and cannot be empty", Toast.LENGTH_LONG).show()
                                return
                            }

                            ud.skills = selectedValues
                            viewModel.updateExtendedUserProfile(ud)
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun dismissDialog(dialog: DialogFragment?) {
        dialog?.dismiss()
    }

    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        // A non-null match means the dialog edited a custom property; otherwise dialogType picks
        // one of the built-in fields below.
        val property = getSelectedProperty(customPropertyGroups, dialog, dialogType)
        if (property != null) {
            viewModel.setCustomProperty(dialog, property, text)
        } else {
            if (dialogType == DETAIL_USER_FULLNAME) {
                // The first token becomes the name and the rest are joined by single spaces into
                // the surname. For example ["First","Middle","Last"] gives name "First" and
                // surname "Middle Last".
                val fullNameArray = User.splitFullName(text)
                if (fullNameArray != null) {
                    var name = ""
                    var surName = ""
                    var i = 0
                    for (s in fullNameArray) {
                        if (i == 0) {
                            name = s
                        } else {
                            // The separator goes in only from the third token on, so the surname
                            // never starts with a space.
                            if (i >= 2) {
                                surName += " "
                            }
                            surName += s
                        }
                        i++
                    }

                    userDetail?.name = name
                    userDetail?.surname = surName

                    // The unchanged fields are sent back as they are, with "" when userDetail is
                    // null, because updateUserInfo takes all six values together.
                    val city = userDetail?.city ?: ""
                    val phone = userDetail?.phone ?: ""
                    val company = userDetail?.company ?: ""
                    val title = userDetail?.title ?: ""
                    viewModel.updateUserInfo(name, surName, city, phone, company, title)
                }
            } else {
                userDetail?.let { user ->
                    when (dialogType) {
                        DETAIL_CITY_DIALOG_FRAGMENT -> user.city = text
                        DETAIL_COMPANY_DIALOG_FRAGMENT -> user.company = text
                        DETAIL_POSITION_DIALOG_FRAGMENT -> user.title = text
                        DETAIL_DESCRIPTION -> user.bio = text
                        DETAIL_LINKEDIN -> user.linkedin = text
                        PHONE_DIALOG_FRAGMENT -> user.phone = text
                    }

                    viewModel.updateExtendedUserProfile(user)
                }
            }
        }
    }

    override fun onReturnSingleSelection(dialog: RadioListDialogFragment, selectedString: String, index: Int, fragmentId: Int) {
        // Built-in rows open their radio dialog with the negated item id (see
        // onOptionItemClicked), so a negative id marks a built-in field. For example id -5 maps
        // back to ProfileItemType.fromInt(5). Of the built-in types, only HOME_LOCATION is handled
        // here.
        if (fragmentId < 0) {
            val profileItemType = ProfileItemType.fromInt(-fragmentId)
            if (profileItemType === ProfileItemType.HOME_LOCATION) {
                userDetail?.let { user ->
                    val upi = ProfileOptions.getUserPropertyItem(this, userDetail, profileItemType, false)
                    // Bounds-checks the chosen index against the current option list before
                    // mapping it to an option id.
                    if (index < upi.propertyOptions.size) {
                        val optionId =  upi.propertyOptions[index].propertyOptionId
                        viewModel.updateHomeLocation(dialog, user, optionId)
                    }
                }
            }
        } else {
            // Non-negative ids are custom property ids, so the selected text is stored on that
            // property.
            val property = getSelectedProperty(customPropertyGroups, dialog, fragmentId)
            property?.let { prop ->
                viewModel.setCustomProperty(dialog, prop, selectedString)
            }
        }
    }

    override fun onReturnSelection(dialog: SelectionListDialogFragment, selectedString: ArrayList<String>,
                                   selectedIndexes: ArrayList<Int>, fragmentId: Int) {
        // An empty selection becomes one empty string, so clearing every choice still sends a
        // value instead of an empty list.
        if (selectedString.isEmpty()) {
            selectedString.add("")
        }
        val property = getSelectedProperty(customPropertyGroups, dialog, fragmentId)
        if (property != null) {
            viewModel.setCustomProperty(dialog, property, selectedString)
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        for (group in customPropertyGroups) {
            group.properties?.let { properties ->
                for (property in properties) {
                    // A property matches only when both its label and its propertyId equal those
                    // stored on the open date dialog.
                    if (datePickerDialog?.label == property.label) {
                        if (datePickerDialog?.dialogId == property.propertyId) {
                            // DatePicker months start at 0, hence month + 1. For example month 0
                            // and day 5 format as "<year>-01-05".
                            val dateTime = String.format("%s-%02d-%02d", year, month + 1, dayOfMonth)
                            viewModel.setCustomProperty(null, property, dateTime)
                        }
                    }
                }
            }
        }

    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun updateUserDetailListView(profileInfo: MyProfileViewModel.ProfileInfo) {
        userDetail = profileInfo.userDetail
        customPropertyGroups = profileInfo.customPropertyGroups
        // The list is built in a fixed order: an account header, the built-in items, each custom
        // group with its visible properties, then the footer.
        var list: MutableList<Any> = mutableListOf()

        list.add(HeaderItem(getString(R.string.PrivateDetail_account_title)))
        list.addAll(addUserPropertyItems(this, profileInfo.userDetail, false, false, false, false, Member.ACTIVE_MEMBER))

        for (group in profileInfo.customPropertyGroups) {
            // A group's header is added just before its first visible property, so groups with no
            // visible properties add nothing.
            var groupInserted = false
            group.properties?.let { properties ->
                for (property in properties) {
                    if (property.showMemberProperty(false)) {
                        if (!groupInserted) {
                            list.add(group.createHeaderItem())
                            groupInserted = true
                        }
                        list.add(property.createCustomPropertyItem())
                    }
                }
            }
        }

        list.add(FooterItem(getString(R.string.profileUser_field_required)))

        // A new adapter is built on every update; onOptionItemClicked reads rows from whichever
        // adapter is current.
        adapter = ProfileOptionsAdapter(this, list)

        // Saves the layout manager state before the adapter is swapped and restores it after, so a
        // refresh keeps the user's scroll position.
        recyclerViewState = listView.layoutManager?.onSaveInstanceState()
        listView.adapter = adapter
        listView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }

    override fun updatedProfilePic() {
        TODO("Not yet implemented")
    }

    override fun updatedUserInfo(profileInfo: MyProfileViewModel.ProfileInfo) {
        val titleTextView = findViewById(R.id.titleTextView) as TextView
        // Refreshes the header name and then rebuilds the list from the new profile data.
        titleTextView.text = viewModel.user.fullName
        updateUserDetailListView(profileInfo)
    }

    override fun MultiOptionItemChanged(multiOptionItem: MultiOptionItem?) {
        //Not used here
    }

    override fun onOptionItemClicked(title: String, position: Int) {
        // The row at the clicked position decides which dialog opens: custom property, built-in
        // property, or multi-option item.
        val item = adapter.getItemAt(position)
        if (item is CustomPropertyItem) {
            val cpi = item
            val inputType = cpi.property.inputType
            val propertyId = cpi.property.propertyId
            // Falls back to the placeholder when the property has no value or an empty first
            // value.
            var extendedText: String? = cpi.property.values.firstOrNull()?.value ?: ""
            if (extendedText?.isEmpty()!!) {
                extendedText = cpi.property.placeholder
            }

            // True when the shown text is the placeholder, including a stored value equal to the
            // placeholder, so the dialog treats it as a hint.
            val hintShowing = extendedText == cpi.property.placeholder
            when (inputType) {
                // Custom properties use the positive propertyId as the dialog id; the return
                // callbacks use it to find the property again.
                PropertyInputType.MULTIPLE ->
                    createSelectionListDialog(fragmentManager, cpi.property.label, cpi.property.description,
                            cpi.property.optionList, cpi.property.selectedValueIndexes, propertyId, !cpi.property.isRequired)

                PropertyInputType.SELECT ->
                    createRadioListDialog(fragmentManager, cpi.property.label, cpi.property.description,
                            cpi.property.optionList, cpi.property.selectedValueIndex, propertyId)

                PropertyInputType.DATE -> {
                    // The picker opens on the date from getSelectedDate. The dialog is kept in
                    // datePickerDialog so that onDateSet can match it.
                    val calendar = cpi.property.getSelectedDate(this)
                    datePickerDialog = CustomDatePickerDialog(this, this, R.style.DatePickerDialogTheme, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), cpi.property.label, cpi.property.propertyId)
                    datePickerDialog!!.show()
                }

                else -> createCustomPropertyTextInputDialog(fragmentManager, cpi.property.label, cpi.property.description,
                        extendedText, propertyId, !cpi.property.isRequired, hintShowing, cpi.property.textInputType, cpi.property.singleLineMode,
                        cpi.property.rules)
            }

        } else if (item is PropertyItem) {
            val pi = item
            val extendedText = pi.selectedValuesAsString
            val title = pi.title
            // Built-in text fields are recognised by substring match on the row title, and the
            // first matching check wins. The dialog constant passed here is the dialogType that
            // onReturnText switches on.
            if (title.contains(getString(R.string.profileOptionCity))) {
                fragmentManager.createTextInputDialog(getString(R.string.profileOptionDialogTitleCity),
                        getString(R.string.profileOptionDialogCityName), extendedText, DETAIL_CITY_DIALOG_FRAGMENT, !pi.isRequired!!)
            } else if (title.contains(getString(R.string.profileOptionCompany))) {
                fragmentManager.createTextInputDialog(getString(R.string.profileOptionDialogTitleCompany),
                        getString(R.string.profileOptionDialogCompanyName), extendedText, DETAIL_COMPANY_DIALOG_FRAGMENT, !pi.isRequired!!)
            } else if (title.contains(getString(R.string.profileOptionPosition))) {
                fragmentManager.createTextInputDialog(getString(R.string.profileOptionDialogTitlePosition),
                        getString(R.string.profileOptionDialogPositionName), extendedText, DETAIL_POSITION_DIALOG_FRAGMENT, !pi.isRequired!!)
            } else if (title.contains(getString(R.string.profileOptionDescription))) {
                fragmentManager.createTextInputDialog(getString(R.string.profileOptionDialogTitleDescription),
                        getString(R.string.profileOptionDialogDescription), extendedText, DETAIL_DESCRIPTION, !pi.isRequired!!)
            } else if (title.contains(getString(R.string.profileOptionConnectLinkedIn))) {
                fragmentManager.createTextInputDialog(getString(R.string.profileOptionDialogTitleLinkedin),
                        getString(R.string.profileOptionDialogLinkedin), extendedText, DETAIL_LINKEDIN, !pi.isRequired!!)
            } else if (title.contains(getString(R.string.profileOptionPhone))) {
                // The phone dialog passes an extra phone input type; every other text dialog here
                // uses the default.
                fragmentManager.createTextInputDialog(getString(R.string.profileOptionDialogTitlePhoneNumber),
                        getString(R.string.profileOptionDialogPhoneNumber), extendedText, PHONE_DIALOG_FRAGMENT, !pi.isRequired!!,
                        false, InputType.TYPE_CLASS_PHONE)
            } else {
                when (pi.inputType) {
                    // Ids are negated so that onReturnSingleSelection can tell built-in rows from
                    // custom properties.
                    PropertyInputType.MULTIPLE -> createSelectionListDialog(fragmentManager, pi.title, pi.subtitle,
                            pi.getOptionsAsStringArray(), pi.selectedOptions, -pi.id, !pi.isRequired)

                    PropertyInputType.SELECT -> {
                        // Stays -1 when nothing is selected yet; otherwise the first selected
                        // index is preselected.
                        var selectedIndex = -1
                        if (pi.selectedOptions.size > 0) {
                            selectedIndex = pi.selectedOptions[0]
                        }
                        createRadioListDialog(fragmentManager, pi.title, pi.subtitle,
                                pi.getOptionsAsStringArray(), selectedIndex, -pi.id)
                    }

                    else -> {
                    }
                }
            }
        } else if (item is MultiOptionItem) {
            val moi = item
            // Opens the search screen with this item's sub-options.
            OptixNavUtils.Misc.openFlexSearch(this, moi.subOptionsArray, 1)
        }
    }

    override fun finishWithError(error: String) {
        // Shows the error and then closes the screen.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        // Forwards to the inherited loading screen; instant is passed through to both show and
        // hide.
        if (refreshing) {
            showLoadingScreen(instant)
        } else {
            hideLoadingScreen(instant)
        }
    }

    override fun showError(code: Int, message: String, detail: String) {
        // Shows message and detail in one toast, separated by ". "; the code is not shown.
        Toast.makeText(this, "$message. $detail", Toast.LENGTH_LONG).show()
    }


}
