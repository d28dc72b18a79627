/*
 * Shows the member's teams through TeamOverviewViewModel. The view model is attached on each
 * resume and detached on pause, so the list is fetched again every time the screen returns to the
 * front. It drives the loading state, the team rows and errors through the View callbacks.
 * Creating a team bypasses the view model: the dialog's name and the signed-in user go straight to
 * TeamRepository.addTeam, and the new team's detail opens on success.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.OptixNavUtils

/**
 * The member's teams; a tap opens the team's detail, and a new team can be created.
 */
class TeamOverviewActivity : GenericActivity(), TeamOverviewLifecycle.View {

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context) = Intent(context, TeamOverviewActivity::class.java)
    }

    @Inject
    lateinit var teamRepository: TeamRepository

    private lateinit var viewModel: TeamOverviewLifecycle.ViewModel
    private lateinit var adapter: TeamRowAdapter
    private lateinit var emptyTextView: TextView
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_list)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.teams_my_teams_title)
        emptyTextView = findViewById(R.id.emptyTextView)
        emptyTextView.setText(R.string.teams_no_teams)
        // The row item is the Organization itself, so the detail screen receives the full team
        // without another fetch.
        adapter = TeamRowAdapter(this) { OptixNavUtils.Organizations.showTeamOverviewDetail(this, it.item as Organization) }
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        // Built once in onCreate; only attaching and detaching follow the resume and pause cycle.
        viewModel = TeamOverviewViewModel(PrilatiaApplication.instance(this), teamRepository)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // Runs on every resume, so coming back from a team's detail triggers a fresh fetch.
        viewModel.getUserOrganizations()
    }

    override fun onPause() {
        viewModel.onViewDetached()
        super.onPause()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_new_team, 0, R.string.teams_new_team).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_new_team) return super.onOptionsItemSelected(item)
        val nameEditText = EditText(this).apply { id = android.R.id.edit; setHint(R.string.teams_name_hint) }
        AlertDialog.Builder(this).setTitle(R.string.teams_new_team).setView(nameEditText)
                .setPositiveButton(R.string.teams_create) { _, _ -> createTeam(nameEditText.text.toString().trim()) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        return true
    }

    private fun createTeam(name: String) {
        val user = APIAuthService.getAuthenticatedUser(this)
        // An empty name or no signed-in user stops here silently, with no request.
        if (name.isEmpty() || user == null) return
        showLoadingScreen()
        // The subscription is held in disposable so onDestroy can drop it if the screen closes
        // before the reply.
        disposable.add(teamRepository.addTeam(name, user).subscribe({
            hideLoadingScreen(false)
            OptixNavUtils.Organizations.showTeamOverviewDetail(this, it)
        }, {
            hideLoadingScreen(false)
            Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
        }))
    }

    override fun showRefreshing(showRefreshing: Boolean, instant: Boolean) {
        // Maps the view model's refreshing flag onto the base activity's loading screen, passing
        // instant through unchanged.
        if (showRefreshing) showLoadingScreen(instant) else hideLoadingScreen(instant)
    }

    override fun showOrganizations(organizations: ArrayList<Organization>) {
        // The empty message shows only when the list has no teams.
        emptyTextView.visibility = if (organizations.isEmpty()) View.VISIBLE else View.GONE
        adapter.rows = organizations.map {
            // The subtitle is the member's role: an admin flag of "1" shows the admin label, and
            // any other value shows the member label.
            TeamRowAdapter.Row(it.name, getString(if (it.admin == "1") R.string.teams_role_admin else R.string.teams_role_member),
                    it.logo, it.organizationId, it)
        }
    }

    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message. $detail", Toast.LENGTH_LONG).show()
    }
}
