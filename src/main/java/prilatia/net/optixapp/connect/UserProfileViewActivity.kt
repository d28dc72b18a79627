/*
 * Shows a member's profile: a collapsing header with name and photo, a floating button, and a list
 * of public profile fields, custom properties and team membership. onCreate injects the
 * repositories, builds the view model and attaches this activity as its view, wires the views,
 * then asks for profile info; the view model answers through updateUserDetailListView,
 * showRefreshing, showError or finishWithError. The floating button opens chat with another
 * member, or opens the profile editor when the member is the logged-in user. On return from the
 * editor the activity reloads if the editor reported a change, and it passes the user and a
 * profile-image flag back to its caller on exit.
 */
package prilatia.net.optixapp.connect

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.AvatarTitleArrayAdapter
import prilatia.net.optixapp.adapters.MultiOptionItem
import prilatia.net.optixapp.adapters.ProfileOptionsAdapter
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyDisplayGroup
import prilatia.net.optixapp.dataModels.PropertyOption
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.ui.MyProfileActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.SpaceItemDecoration

/**
 * Serves as the view for UserProfileViewLifeCycle and receives row clicks from
 * ProfileOptionsAdapter.
 */
class UserProfileViewActivity : GenericActivity(), UserProfileViewLifeCycle.View, ProfileOptionsAdapter.ProfileOptionEvents {
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var userImageView: ImageView
    private lateinit var userFloatingActionButton: FloatingActionButton
    private lateinit var optionsRecyclerView: RecyclerView
    private lateinit var viewModel: UserProfileViewLifeCycle.ViewModel
    /**
     * Latest detail from the view model; null until the first non-null profile arrives, and
     * onOptionItemClicked ignores clicks while it is null.
     */
    private var userDetail: UserDetail? = null
    private var customPropertyDisplayGroups: List<PropertyDisplayGroup> = emptyList()
    /**
     * Set only from the editor's result and sent back to the caller in createReturnIntent, so a
     * changed photo is reported even if the later reload fails.
     */
    private var profileImageChanged = false

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_view)

        // Injection must come before the view model is built, because the constructor takes both
        // injected repositories.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = UserProfileViewViewModel(PrilatiaApplication.instance(this), intent, userRepository, venueRepository)
        // Attaching before setupToolbar and setupFAB matters: both read viewModel.member and
        // viewModel.loggedInUser.
        viewModel.onViewAttached(this)
        optionsRecyclerView = findViewById(R.id.options_recycler_view)
        optionsRecyclerView.layoutManager = LinearLayoutManager(this)
        // The 24 dp gap is converted to pixels because the item decoration works in pixels.
        val space = AppUtil.dpToPixel(24f)
        optionsRecyclerView.addItemDecoration(SpaceItemDecoration(space))
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)
        userImageView = findViewById(R.id.user_image_view)
        setupToolbar()
        setupFAB()
        // Requested last, after the recycler view, toolbar layout and image view are found,
        // because updateUserDetailListView writes into all three.
        viewModel.getProfileInfo()
    }

    override fun onDestroy() {
        // Detach before the superclass tears down so the view model stops holding this activity.
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /**
     * Any exception while reading the logged-in user or the member falls back to the superclass
     * title instead of failing the screen.
     */
    override fun analyticsScreenTitle(): String {
        try {
            val userId = viewModel.loggedInUser.userId
            return if (userId == viewModel.member.userId) {
                "My profile page"
            } else {
                "Member profile page"
            }
        } catch (ex: Exception) {
            return super.analyticsScreenTitle()
        }
    }

    private fun setupToolbar() {
        val mToolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        assert(supportActionBar != null)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Shows the name the activity opened with; updateUserDetailListView replaces it with the
        // loaded detail's full name.
        collapsingToolbarLayout.title = viewModel.member.fullName
    }

    private fun setupFAB() {
        userFloatingActionButton = findViewById(R.id.start_chat_button)
        val userId = viewModel.loggedInUser.userId
        // Ownership is decided only by equal user ids.
        if (userId == viewModel.member.userId) {
            // Own profile: the button opens the profile editor
            userFloatingActionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pen))
            userFloatingActionButton.setOnClickListener {
                OptixNavUtils.Connect.showMyProfileForResult(this, MyProfileActivity.RESULT_CODE_PROFILE)
            }
        } else {
            userFloatingActionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_message))
            userFloatingActionButton.setOnClickListener {
                // The chat title joins name and surname with one space, e.g. "Ana" and "Ruiz" give
                // "Ana Ruiz".
                OptixNavUtils.Connect.openChat(this, viewModel.member.userId, String.format("%s %s", viewModel.member.name, viewModel.member.surname), viewModel.member.imageUrl)
            }
        }
    }


    /**
     * A null profileInfo clears userDetail and returns early, so the list and header keep whatever
     * they showed before. Rows are added in a fixed order: home location, bio, skills, city, team,
     * company, title, LinkedIn, phone, then custom properties; each built-in field appears only if
     * it is public and its value is not null or blank.
     */
    override fun updateUserDetailListView(profileInfo: UserProfileViewViewModel.ProfileInfo?) {
        userDetail = profileInfo?.userDetail
        customPropertyDisplayGroups = profileInfo?.customPropertyDisplayGroups ?: ArrayList()

        if (userDetail == null) return
        AppUtil.loadImage(this, userImageView, userDetail!!.largestProfileImageUrl, 0, null)
        collapsingToolbarLayout.title = userDetail!!.fullName
        val itemList = ArrayList<Any>()
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.HOME_LOCATION)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.HOME_LOCATION, false, true, true)
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(item)
        }
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.BIO)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.BIO, false, true, true)
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(item)
        }
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.SKILLS)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.SKILLS, false, true, true)
            // Skills become a multi-option row by splitting on commas without trimming, so "Java,
            // Kotlin" yields "Java" and " Kotlin".
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(MultiOptionItem(getString(R.string.user_profile_skills_label), ArrayList(item.selectedValuesAsString.split(",")), item.iconRes))
        }
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.CITY)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.CITY, false, true, true)
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(item)
        }
        // The team row is not gated by a public-field check. One team shows its name; two or more
        // show the shared "multiple" text, and the real choice happens in onOptionItemClicked.
        if (userDetail!!.teams.isNotEmpty()) {
            val optionValue: String = if (userDetail!!.teams.size == 1) {
                userDetail!!.teams[0].name
            } else {
                getString(R.string.user_profile_team_value_multiple)
            }
            // onOptionItemClicked recognises this row only by its label string, so the label here
            // and the comparison there must stay the same.
            itemList.add(PropertyItem(-1, getString(R.string.user_profile_team_label), "", 0, true, false, false, false,
                    Property.Companion.PropertyInputType.TEXT, arrayListOf(PropertyOption(0, 0, optionValue, 0)), arrayListOf(0), 0))
        }
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.COMPANY)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.COMPANY, false, true, true)
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(item)
        }
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.TITLE)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.TITLE, false, true, true)
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(item)
        }
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.LINKEDIN)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.LINKEDIN, false, true, true)
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(item)
        }
        if (ProfileOptions.isFieldPublic(this, ProfileOptions.Companion.ProfileItemType.PHONE)) {
            val item = ProfileOptions.getUserPropertyItem(this, userDetail!!, ProfileOptions.Companion.ProfileItemType.PHONE, false, true, true)
            if (!AppUtil.isNull(item.selectedValuesAsString) && !item.selectedValuesAsString.isBlank()) itemList.add(item)
        }
        // Custom properties keep their group order and are skipped when their value is empty.
        profileInfo?.customPropertyDisplayGroups?.forEach { group ->
            group.properties?.forEach { item ->
                if (item.value.isNotEmpty()) itemList.add(item)
            }
        }
        // Scroll position is saved before the adapter is replaced and restored after, so a reload
        // after editing does not jump back to the top.
        val listState = optionsRecyclerView.layoutManager?.onSaveInstanceState()

        val adapter = ProfileOptionsAdapter(this, itemList, editable = true)
        optionsRecyclerView.adapter = adapter

        optionsRecyclerView.layoutManager?.onRestoreInstanceState(listState)
    }


    /**
     * The result goes to the parent activity when this one is embedded, otherwise to itself;
     * either way the caller receives the return intent with RESULT_OK.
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

    /**
     * The toolbar's up arrow takes the same path as back, so the caller gets the same result
     * intent.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Carries the view model's logged-in user under "user" and the image flag under
     * "profileImageChanged".
     */
    private fun createReturnIntent(): Intent {
        val returnIntent = Intent()
        val user = viewModel.loggedInUser
        returnIntent.putExtra("user", user)
        returnIntent.putExtra("profileImageChanged", profileImageChanged)
        return returnIntent
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-attaches the view model as soon as any result arrives.
        viewModel.onViewAttached(this)
        // The request code matches the editor launched from the floating button. Nothing happens
        // unless the result is OK and includes the "HasChanged" extra.
        if (requestCode == MyProfileActivity.RESULT_CODE_PROFILE && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("HasChanged")) {
                    if (data.hasExtra("user")) {
                        viewModel.setLoggedInUser()
                        collapsingToolbarLayout.title = viewModel.loggedInUser.fullName
                    }
                    if (data.hasExtra("profileImageChanged")) {
                        profileImageChanged = data.getBooleanExtra("profileImageChanged", false)
                    }
                    // Only a true "HasChanged" triggers a reload; the extra being present but
                    // false still lets the name and image flag update above.
                    if (data.getBooleanExtra("HasChanged", false)) {
                        showLoadingScreen()
                        viewModel.getProfileInfo()
                    }
                }
            }
        }
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) {
            showLoadingScreen(instant)
        } else {
            hideLoadingScreen(instant)
        }
    }

    /**
     * Message and detail are joined with one space in a long toast; the code is not shown.
     */
    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }

    /**
     * Unlike showError, this closes the screen after the toast.
     */
    override fun finishWithError(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Only the team row reacts; every other title falls through with no action.
     */
    override fun onOptionItemClicked(title: String, position: Int) {
        // Returns when there is no detail or the team list is empty, so the branches below always
        // have at least one team.
        if (userDetail == null || userDetail!!.teams != null && userDetail!!.teams.isEmpty()) return
        if (title == getString(R.string.user_profile_team_label)) {
            if (userDetail != null && userDetail!!.teams != null && userDetail!!.teams.size == 1) {
                OptixNavUtils.Organizations.showTeamProfilePage(this, userDetail!!.teams[0].organizationId)
            } else {
                // The dialog lists userDetail.teams in order, so the clicked position maps
                // straight back to the same index in that list.
                val adapter = object : AvatarTitleArrayAdapter<Organization>(this,
                        R.layout.list_item_dense_w_avatar_title, userDetail?.teams
                        ?: ArrayList<Organization>()) {
                    override fun getTitle(obj: Organization): String {
                        return obj.name
                    }

                    override fun getId(obj: Organization): Int {
                        return obj.organizationId
                    }

                    override fun getImageUrl(obj: Organization): String {
                        return obj.logo
                    }
                }
                val dialog = AlertDialog.Builder(this@UserProfileViewActivity)
                dialog.setTitle("Select team")
                // The team is read from userDetail at click time, so it follows whatever detail is
                // current when the dialog is tapped.
                dialog.setAdapter(adapter) { _, which: Int ->
                    OptixNavUtils.Organizations.showTeamProfilePage(this, userDetail!!.teams[which].organizationId)
                }
                dialog.show()
            }
        }
    }

    /**
     * Required by ProfileOptionsAdapter.ProfileOptionEvents; changes to multi-option rows are
     * ignored on this screen.
     */
    override fun MultiOptionItemChanged(multiOptionItem: MultiOptionItem?) {}
}
