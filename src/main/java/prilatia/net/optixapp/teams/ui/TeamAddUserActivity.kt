/*
 * Builds the candidate list by pairing the venue's member list with the team's current members and
 * dropping anyone already in the team, then shows the candidates as checkable rows filtered by the
 * search box. Picks are stored on the Row objects themselves, so narrowing the search does not
 * lose them. The Add action turns the checked rows into Participants and sends them in one call.
 * On success the screen sets RESULT_OK and closes, which makes TeamOverviewDetailActivity reload.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.rx.RxTextWatcher

/**
 * Picks members of the venue who are not in the team yet and adds them; returns RESULT_OK once added.
 */
class TeamAddUserActivity : GenericActivity() {

    companion object {
        private const val EXTRA_ORGANIZATION_ID = "organization_id"

        @JvmStatic
        fun getStartingIntent(context: Context, organizationId: Int): Intent =
                Intent(context, TeamAddUserActivity::class.java).putExtra(EXTRA_ORGANIZATION_ID, organizationId)
    }

    @Inject
    lateinit var teamRepository: TeamRepository
    @Inject
    lateinit var connectRepository: ConnectRepository

    private lateinit var adapter: TeamRowAdapter
    private var candidates: List<TeamRowAdapter.Row> = emptyList()
    private var query = ""
    private val disposable = CompositeDisposable()
    /**
     * Read from the intent on each access; it is -1 if the extra is missing.
     */
    private val organizationId get() = intent.getIntExtra(EXTRA_ORGANIZATION_ID, -1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_list)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.teams_add_members)
        // A tap flips the row's checked flag and redraws the list; nothing is sent until Add is
        // pressed.
        adapter = TeamRowAdapter(this) { row ->
            row.checked = !row.checked
            adapter.notifyDataSetChanged()
        }
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        val search = findViewById<EditText>(R.id.searchEditText)
        search.visibility = View.VISIBLE
        RxTextWatcher.from(search).onTextChanged { text ->
            query = text.toString().trim().lowercase()
            filter()
        }
        showLoadingScreen()
        // The member list is converted with LATEST backpressure and cut to its first emission, so
        // zip pairs exactly one member list with the team list.
        disposable.add(connectRepository.listMembers(emptyList(), emptyList()).toFlowable(io.reactivex.BackpressureStrategy.LATEST).take(1)
                .zipWith(teamRepository.getTeamMember(organizationId), BiFunction { members: List<Member>, team: List<User> ->
                    val inTeam = team.map { it.userId }.toSet()
                    members.filter { it.userId !in inTeam }
                })
                .subscribe({ members ->
                    hideLoadingScreen(false)
                    // The title is the first name and surname joined and trimmed, so a missing
                    // part leaves no stray space. The subtitle prefers company, then title, then
                    // an empty string.
                    candidates = members.map { TeamRowAdapter.Row("${it.name ?: ""} ${it.surname ?: ""}".trim(), it.company ?: it.title ?: "", it.imageUrl, it.userId, it) }
                    filter()
                }, { showError(it) }))
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun filter() {
        // Checked rows always stay visible whatever the query, and an empty query matches every
        // title.
        adapter.rows = candidates.filter { it.checked || it.title.lowercase().contains(query) }
    }

    private fun showError(t: Throwable) {
        hideLoadingScreen(false)
        Toast.makeText(this, t.message, Toast.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_add_members, 0, R.string.teams_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_add_members) return super.onOptionsItemSelected(item)
        // Only checked candidates are sent. row.item holds the Member the row was built from, and
        // null names or email become empty strings.
        val picked = candidates.filter { it.checked }.map { row ->
            val member = row.item as Member
            Participant(member.userId).apply {
                firstname = member.name ?: ""
                lastname = member.surname ?: ""
                email = member.email ?: ""
            }
        }
        // With nothing checked, a hint is shown and the screen stays open without making a
        // request.
        if (picked.isEmpty()) {
            Toast.makeText(this, R.string.teams_pick_members, Toast.LENGTH_SHORT).show()
            return true
        }
        showLoadingScreen()
        disposable.add(teamRepository.addTeamMembers(organizationId, ArrayList(picked)).subscribe({
            hideLoadingScreen(false)
            setResult(Activity.RESULT_OK)
            finish()
        }, { showError(it) }))
        return true
    }
}
