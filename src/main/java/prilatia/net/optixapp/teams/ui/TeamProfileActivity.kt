/*
 * Loads one team's detail and its member list together, by the id in the intent, then fills the
 * header views and a TeamRowAdapter list whose member rows open member profiles. The loaded team
 * is kept in organization. While it is null, no edit item appears and the edit action falls
 * through to default handling. A team whose admin value is "1" gets an edit item that opens the
 * profile form, and an OK result with TEAM_PROFILE_INPUT_ACTIVITY runs the load again. Requests go
 * into one CompositeDisposable, which is cleared on destroy.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.isHttpUrl

/**
 * A team's public profile: logo, name, description, specialties and members. An admin opens the profile form.
 */
class TeamProfileActivity : GenericActivity() {

    companion object {
        private const val EXTRA_ORGANIZATION_ID = "organization_id"

        /**
         * Callers must put the id here. load reads it back and gets -1 when the extra is absent.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, organizationId: Int): Intent =
                Intent(context, TeamProfileActivity::class.java).putExtra(EXTRA_ORGANIZATION_ID, organizationId)
    }

    @Inject
    lateinit var teamRepository: TeamRepository

    private var organization: Organization? = null
    private lateinit var adapter: TeamRowAdapter
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_profile)
        // Injection has to come before load, which uses teamRepository.
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.teams_profile)
        // Only rows carrying a User open a profile. The section header has no item, and it is
        // never given a click listener.
        adapter = TeamRowAdapter(this) { row ->
            (row.item as? User)?.let { OptixNavUtils.Connect.showMemberProfile(this, it) }
        }
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        load()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun load() {
        // When the extra is missing this is -1, and that value is still passed to both requests.
        val id = intent.getIntExtra(EXTRA_ORGANIZATION_ID, -1)
        showLoadingScreen()
        // zipWith pairs the first detail with the first member list. show therefore runs only
        // after both have arrived, and it runs once for each pair.
        disposable.add(teamRepository.getTeamDetail(id).toFlowable()
                .zipWith(teamRepository.getTeamMember(id), BiFunction { team: Organization, members: List<User> -> show(team, members) })
                .subscribe({ hideLoadingScreen(false) }, {
                    // On failure the loading screen is hidden before the message toast, so any
                    // content shown earlier stays in place.
                    hideLoadingScreen(false)
                    Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                }))
    }

    private fun show(team: Organization, members: List<User>) {
        organization = team
        // Rebuilds the menu now that the admin flag is known, because onCreateOptionsMenu ran
        // earlier while organization was still null.
        invalidateOptionsMenu()
        findViewById<TextView>(R.id.nameTextView).text = team.name
        findViewById<TextView>(R.id.descriptionTextView).text = team.description
        findViewById<TextView>(R.id.specialtiesTextView).text = team.specialties.joinToString(", ")
        val logo = findViewById<ImageView>(R.id.logoImageView)
        // A logo that is not a URL falls back to an initial avatar seeded by organizationId.
        // take(1) gives an empty initial for an empty name.
        if (team.logo.isHttpUrl()) AppUtil.loadImage(this, logo, team.logo, 0, null)
        else logo.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(this, team.organizationId, team.name.take(1), AppUtil.dpToPixel(72f), 28))
        // Example: three members give four rows. The section header comes first, and each member
        // row carries its User as item for the click handler.
        adapter.rows = listOf(TeamRowAdapter.Row(getString(R.string.teams_members_section), header = true)) +
                members.map { TeamRowAdapter.Row(it.fullName, it.title, it.imageLgPath, it.userId, it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (organization?.admin == "1") menu.add(0, R.id.action_edit_team, 0, R.string.teams_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val team = organization
        if (item.itemId != R.id.action_edit_team || team == null) return super.onOptionsItemSelected(item)
        OptixNavUtils.Organizations.showProfileInputPage(this, team)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TeamProfileFormActivity.TEAM_PROFILE_INPUT_ACTIVITY && resultCode == Activity.RESULT_OK) load()
    }
}
