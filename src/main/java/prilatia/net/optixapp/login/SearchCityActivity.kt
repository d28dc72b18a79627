/*
 * Lets the user type a city name, lists matching city predictions, and on a tap geocodes the
 * chosen city and opens the venue search at its coordinates. Query text goes to
 * SearchCityViewModel.searchCity, which debounces it by 400 ms and asks Google Places for city
 * predictions. Results come back through showCityList, which turns each prediction into a title
 * and subtitle row for CityListAdapter. The view model holds this activity only between onResume
 * and onPause, so predictions that arrive while paused are dropped.
 */
package prilatia.net.optixapp.login

import android.app.SearchManager
import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompletePrediction

import java.util.ArrayList
import java.util.Locale

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.OptixViewUtils

/**
 * Activity for searching a city
 */
class SearchCityActivity : GenericActivity(), SearchCityLifecycle.View {
    @Inject
    lateinit var app: PrilatiaApplication

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: SearchCityViewModel
    lateinit var listAdapter: CityListAdapter

    /**
     * Geocodes the tapped row's "title, subtitle" text to at most one address and opens venue
     * search with its longitude and latitude. If the geocoder finds nothing, the loop body never
     * runs and nothing opens. Any exception from the lookup is shown in a toast instead.
     */
    private val itemClickListener = View.OnClickListener {
        val position: Int = recyclerView.getChildAdapterPosition(it)
        // getChildAdapterPosition returns -1 when the tapped view has no adapter position, for
        // example while the list is being rebuilt.
        if (position> -1) {
            try {
                val city = listAdapter.getCity(position)
                val geocoder = Geocoder(this@SearchCityActivity, Locale.getDefault())
                val results =
                    geocoder.getFromLocationName(city.title + ", " + city.subTitle, 1)
                for (location in results) {
                    OptixNavUtils.Login.showSearchVenuePage(
                        this@SearchCityActivity,
                        location.longitude,
                        location.latitude
                    )
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@SearchCityActivity,
                    "Fatal exception: " + e,
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            Toast.makeText(
                this@SearchCityActivity, "No position given: " + position,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the value is already in place while GenericActivity's
        // onCreate runs.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_venue)

        // Must run before the view model is built, because reading the lateinit app field before
        // injection throws.
        getAppComponent().inject(this)

        viewModel = SearchCityViewModel(app)
        viewModel.initState(intent)

        allowTermsAndConditionsCheck = false

        // find view refs
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        // The adapter is only attached to the list in showCityList, so the list stays empty until
        // the first predictions arrive.
        listAdapter = CityListAdapter(this@SearchCityActivity, itemClickListener)
    }

    /**
     * Inflates the menu and sets up search
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_menu_venue_list, menu)
        val searchItem = menu.findItem(R.id.search)
        val searchView =
            MenuItemCompat.getActionView(searchItem) as SearchView
        setupSearchView(searchItem, searchView)
        return true
    }

    /**
     * Sets up the search view
     *
     * @param searchItem item in menu that has search
     * @param searchView view of search bar
     */
    private fun setupSearchView(searchItem: MenuItem, searchView: SearchView) {

        OptixViewUtils.removeHorizontalLineFromSearchView(searchView)

        searchView.queryHint = getString(R.string.SearchVenueActivity_search_city)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submits and text changes share the view model's debounce, so a submit within 400
                // ms of the last keystroke replaces it rather than adding a second query.
                // Returning false keeps the SearchView's default handling.
                viewModel.searchCity(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    viewModel.searchCity(newText)
                }
                return false
            }
        })
        MenuItemCompat.setOnActionExpandListener(
            searchItem,
            object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean { // on expand, just return true
                    return true
                }

                // Returning false suppresses the collapse itself, while onBackPressed leaves the
                // screen.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean { // on collapse, just navigate back
                    onBackPressed()
                    return false
                }
            })
        val searchManager =
            getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchableInfo = searchManager.getSearchableInfo(componentName)
        searchView.setSearchableInfo(searchableInfo)
        // expand the search menu by default
        searchItem.expandActionView()
        searchView.setQuery("", false)
    }

    /**
     * handle the home button
     *
     * @param item selected option menu id
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow behaves exactly like the back button.
        return if (id == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume makes the view model create a new Places client, session token and debounce
        // subscription. onPause clears these and the view reference, so the two calls must stay
        // paired.
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    /**
     * Runs from the Places success listener. Passing null as the style gives plain text, so a
     * prediction with primary "Paris" and secondary "France" becomes a row that is later geocoded
     * as "Paris, France".
     */
    override fun showCityList(cities: List<AutocompletePrediction>) {
        val titleSubtitle = ArrayList<CityListAdapter.CityItem>()
        for (autocomplete in cities) {
            titleSubtitle.add(
                CityListAdapter.CityItem(
                autocomplete.getPrimaryText(null).toString(),
                autocomplete.getSecondaryText(null).toString()
            ))
        }
        listAdapter.setCities(titleSubtitle)
        // The adapter is assigned again on every result. This also covers the first result, when
        // it was not yet attached.
        recyclerView.adapter = listAdapter
    }
}
