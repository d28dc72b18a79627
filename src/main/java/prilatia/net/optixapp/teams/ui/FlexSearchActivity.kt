/*
 * Shows a chip picker. The view model owns the chosen chips, the suggestions and the search type,
 * and calls back into this activity through FlexSearchLifecycle.View to redraw chips, fill the
 * suggestion list or show errors. Typing runs a search with the trimmed text, a tapped suggestion
 * is added and a tapped chip is removed, each through the view model, which then asks for a
 * rebuild. Done puts the current chips into the result intent and finishes.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import com.google.android.flexbox.FlexboxLayout

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.rx.RxTextWatcher
import prilatia.net.optixapp.widgets.ChipView

/**
 * Picks skills (flex_search_type 1) or team specialties from the server's suggestions or the typed
 * text; Done returns the chips as saved_chips.
 */
class FlexSearchActivity : GenericActivity(), FlexSearchLifecycle.View {

    @Inject
    lateinit var teamRepository: TeamRepository
    @Inject
    lateinit var userRepository: UserRepository

    private lateinit var viewModel: FlexSearchLifecycle.ViewModel
    private lateinit var chipsLayout: FlexboxLayout
    private lateinit var suggestions: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flex_search)
        // Injection must happen before the view model is built, because the repositories passed to
        // it are these injected fields.
        getAppComponent().inject(this)
        chipsLayout = findViewById(R.id.chipsLayout)
        suggestions = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val listView = findViewById<ListView>(R.id.suggestionsListView)
        listView.adapter = suggestions
        // The suggestion text is read from the adapter at the tapped position; a null item is
        // ignored.
        listView.setOnItemClickListener { _, _, position, _ -> suggestions.getItem(position)?.let { viewModel.addToList(it) } }
        // Order matters below: the toolbar title and the first chip layout read getSearchType and
        // getGivenChips, so they come after attaching and initState.
        viewModel = FlexSearchViewModel(PrilatiaApplication.instance(this), teamRepository, userRepository)
        viewModel.onViewAttached(this)
        viewModel.initState(intent)
        // Search type 1 gets the skills title; any other value gets the specialties title.
        setupDefaultToolbar(if (viewModel.getSearchType() == 1) R.string.teams_skills_title else R.string.teams_specialties_title)
        buildFlexLayout(viewModel.getGivenChips())
        RxTextWatcher.from(findViewById<EditText>(R.id.searchEditText)).onTextChanged { viewModel.search(it.toString().trim()) }
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun buildFlexLayout(chips: ArrayList<String>) {
        // Every rebuild clears and recreates all chips, so the layout always mirrors exactly the
        // list it was given.
        chipsLayout.removeAllViews()
        for (chip in chips) {
            chipsLayout.addView(ChipView(this, chip, ChipView.ChipType.CHIP_TYPE_DELETE).apply {
                setOnChipListener(object : ChipView.ChipActionListener {
                    // Both the delete icon and a tap on the chip body remove the chip; the add
                    // callback is left empty.
                    override fun onChipDeleteClicked(title: String) = viewModel.removeFromList(title)
                    override fun onChipAddClicked(title: String) {}
                    override fun onChipClicked(title: String, type: ChipView.ChipType) = viewModel.removeFromList(title)
                })
            })
        }
    }

    override fun showSuggestions(suggestions: List<String>) {
        // Replaces the whole suggestion list instead of appending to it.
        this.suggestions.clear()
        this.suggestions.addAll(suggestions)
    }

    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message. $detail", Toast.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_save_chips, 0, R.string.teams_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_save_chips) return super.onOptionsItemSelected(item)
        // Returns a copy of the chips under saved_chips with RESULT_OK; leaving with Back sends no
        // chips.
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("saved_chips", ArrayList(viewModel.getGivenChips())))
        finish()
        return true
    }
}
