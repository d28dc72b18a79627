/*
 * Shows one team, passed in as a parcelled Organization, as a sectioned list: members, plans and,
 * for admins only, payment cards. All three are fetched together and shown once each has arrived.
 * Admin rights come from the team's admin flag and gate the menu, the card section and the member
 * actions. Every change goes through run, which shows the loading screen, subscribes and on
 * success reloads the list or runs a given follow-up. Members are added in TeamAddUserActivity,
 * and a RESULT_OK from it reloads the list; on restart the team is fetched again to refresh the
 * stored team and title.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.OptixNavUtils

/**
 * A team's members, plans and cards. An admin adds and removes members, makes or revokes admins,
 * sets the directory listing and deletes the team.
 */
class TeamOverviewDetailActivity : GenericActivity() {

    companion object {
        const val EXTRA_ORGANIZATION = "organization"
        /**
         * Request code that ties the add-members result back to onActivityResult.
         */
        private const val REQUEST_ADD_MEMBERS = 41

        @JvmStatic
        fun getStartingIntent(context: Context, organization: Organization): Intent =
                Intent(context, TeamOverviewDetailActivity::class.java).putExtra(EXTRA_ORGANIZATION, organization)
    }

    @Inject
    lateinit var teamRepository: TeamRepository

    private lateinit var organization: Organization
    private lateinit var adapter: TeamRowAdapter
    private val disposable = CompositeDisposable()
    /**
     * Derived from the current organization, so it changes when onRestart replaces the stored
     * team.
     */
    private val isAdmin get() = organization.admin == "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_list)
        getAppComponent().inject(this)
        // The screen cannot work without the extra, so it fails at once instead of later.
        organization = intent.getParcelableExtra(EXTRA_ORGANIZATION) ?: throw IllegalArgumentException("Must include organization")
        setupDefaultToolbar(organization.name)
        // Only rows whose item is a User react to taps; headers, plans and cards are ignored.
        adapter = TeamRowAdapter(this) { row -> (row.item as? User)?.let { onMemberClicked(it) } }
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        load()
    }

    override fun onRestart() {
        super.onRestart()
        // Replaces the stored team and the toolbar title; the member list is not reloaded here.
        disposable.add(teamRepository.getTeamDetail(organization.organizationId).subscribe({ organization = it; supportActionBar?.title = it.name }, { showError(it) }))
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun load() {
        showLoadingScreen()
        val id = organization.organizationId
        // Non-admins never request cards; Flowable.just(emptyList()) keeps zip at three sources.
        val cards = if (isAdmin) teamRepository.getCardsForOrganization(id) else Flowable.just(emptyList())
        // zip waits for one item from each source; if any source fails, the whole load fails and
        // the error toast shows. showTeam runs inside the zip function, and its result only
        // signals that loading is done.
        disposable.add(Flowable.zip(teamRepository.getTeamMember(id), teamRepository.getTeamPlans(id), cards,
                Function3 { members: List<User>, plans: List<MemberPlan>, methods: List<PaymentMethod> -> showTeam(members, plans, methods) })
                .subscribe({ hideLoadingScreen(false) }, { showError(it) }))
    }

    private fun showTeam(members: List<User>, plans: List<MemberPlan>, cards: List<PaymentMethod>) {
        // Builds the list in order: the members header and members, the plans header and plans,
        // then the cards header and cards for admins only.
        val rows = arrayListOf(TeamRowAdapter.Row(getString(R.string.teams_members_section), header = true))
        members.mapTo(rows) {
            TeamRowAdapter.Row(it.fullName, getString(if (it.isAdmin) R.string.teams_role_admin else R.string.teams_role_member),
                    it.imageLgPath, it.userId, it)
        }
        rows.add(TeamRowAdapter.Row(getString(R.string.teams_plans_section), header = true))
        plans.mapTo(rows) { TeamRowAdapter.Row(it.planName ?: "", it.description ?: "", null, it.planId) }
        if (isAdmin) {
            rows.add(TeamRowAdapter.Row(getString(R.string.teams_cards_section), header = true))
            // The card title fills the ending template with the type name and last four digits;
            // the subtitle shows the default label only for the default card.
            cards.mapTo(rows) { TeamRowAdapter.Row(getString(R.string.teams_card_ending, it.typeName, it.last4), if (it.defaultCard) getString(R.string.teams_card_default) else "", null, it.pmId) }
        }
        adapter.rows = rows
    }

    private fun onMemberClicked(member: User) {
        // Non-admins, and the signed-in user's own row, get no actions.
        if (!isAdmin || member.userId == APIAuthService.getUserId(this)) return
        // The order of the actions is fixed: index 0 toggles admin and index 1 removes the member,
        // which the when below relies on.
        val actions = arrayOf(getString(if (member.isAdmin) R.string.teams_revoke_admin else R.string.teams_make_admin), getString(R.string.teams_remove_member))
        AlertDialog.Builder(this).setTitle(member.fullName).setItems(actions) { _, which ->
            val id = organization.organizationId
            // Index 1 removes the member by member id. Otherwise a current admin is revoked and
            // anyone else is made admin, both by user id.
            run(when {
                which == 1 -> teamRepository.removeTeamMembers(member.memberId)
                member.isAdmin -> teamRepository.revokeTeamAdmin(id, member.userId)
                else -> teamRepository.setTeamAdmin(id, member.userId)
            })
        }.show()
    }

    /**
     * By default the follow-up reloads the whole team; callers can replace it, as delete does with
     * finish.
     */
    private fun run(call: Flowable<Boolean>, after: () -> Unit = { load() }) {
        showLoadingScreen()
        disposable.add(call.subscribe({ hideLoadingScreen(false); after() }, { showError(it) }))
    }

    private fun showError(t: Throwable) {
        hideLoadingScreen(false)
        Toast.makeText(this, t.message, Toast.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_team_profile, 0, R.string.teams_profile)
        // Everyone gets the profile item; the other three items exist only for admins.
        if (isAdmin) {
            menu.add(0, R.id.action_add_members, 0, R.string.teams_add_members)
            menu.add(0, R.id.action_directory_listing, 0, R.string.teams_directory_listing)
            menu.add(0, R.id.action_delete_team, 0, R.string.teams_delete_team)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = organization.organizationId
        when (item.itemId) {
            R.id.action_team_profile -> OptixNavUtils.Organizations.showTeamProfilePage(this, id)
            R.id.action_add_members -> startActivityForResult(TeamAddUserActivity.getStartingIntent(this, id), REQUEST_ADD_MEMBERS)
            R.id.action_directory_listing -> AlertDialog.Builder(this).setTitle(R.string.teams_directory_listing)
                    .setItems(arrayOf(getString(R.string.teams_directory_listed), getString(R.string.teams_directory_hidden))) { _, which ->
                        showLoadingScreen()
                        // Choice 0 (listed) sends true and choice 1 (hidden) sends false. A false
                        // reply shows the failure text instead of going to showError.
                        disposable.add(teamRepository.updateTeamMembership(id, which == 0).subscribe({ done ->
                            hideLoadingScreen(false)
                            Toast.makeText(this, if (done) R.string.teams_directory_saved else R.string.teams_directory_failed, Toast.LENGTH_LONG).show()
                        }, { showError(it) }))
                    }.show()
            R.id.action_delete_team -> AlertDialog.Builder(this).setTitle(R.string.teams_delete_team).setMessage(R.string.teams_delete_confirm)
                    .setPositiveButton(R.string.teams_delete_team) { _, _ -> run(teamRepository.deleteTeam(id)) { finish() } }
                    .setNegativeButton(android.R.string.cancel, null).show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful add reloads; a cancelled pick leaves the list as it was.
        if (requestCode == REQUEST_ADD_MEMBERS && resultCode == Activity.RESULT_OK) load()
    }
}
