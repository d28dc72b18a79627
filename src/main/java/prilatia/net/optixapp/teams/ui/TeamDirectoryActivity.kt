/*
 * Loads the team directory once from TeamRepository, keeps every row in teams, and lets the search
 * box narrow the list to a case-insensitive substring match on the team name. Each row carries the
 * organization id, which a tap passes to the team profile page. The empty message reflects only
 * the loaded list, not the filtered one.
 */
package prilatia.net.optixapp.teams.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.RxTextWatcher

/**
 * The venue's teams listed on the directory, searchable by name; a tap opens the team profile.
 */
class TeamDirectoryActivity : GenericActivity() {

    @Inject
    lateinit var teamRepository: TeamRepository

    private lateinit var adapter: TeamRowAdapter
    private var teams: List<TeamRowAdapter.Row> = emptyList()
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_list)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.teams_directory_title)
        adapter = TeamRowAdapter(this) { OptixNavUtils.Organizations.showTeamProfilePage(this, it.id) }
        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        val emptyTextView = findViewById<TextView>(R.id.emptyTextView)
        emptyTextView.setText(R.string.teams_directory_empty)
        val search = findViewById<EditText>(R.id.searchEditText)
        search.visibility = View.VISIBLE
        // Filtering always starts from the full list, so clearing the text restores every team;
        // before loading finishes, it filters an empty list.
        RxTextWatcher.from(search).onTextChanged { text ->
            adapter.rows = teams.filter { it.title.contains(text.toString().trim(), ignoreCase = true) }
        }
        showLoadingScreen()
        disposable.add(teamRepository.getTeamDirectory().subscribe({ list ->
            hideLoadingScreen(false)
            // Each row uses the name as title, the description as subtitle and the logo as image,
            // and keeps the Organization as its item.
            teams = list.map { TeamRowAdapter.Row(it.name, it.description, it.logo, it.organizationId, it) }
            adapter.rows = teams
            emptyTextView.visibility = if (teams.isEmpty()) View.VISIBLE else View.GONE
        }, {
            hideLoadingScreen(false)
            Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
        }))
    }

    override fun onDestroy() {
        // Clearing the subscriptions stops a late reply from touching a finished screen.
        disposable.clear()
        super.onDestroy()
    }
}
