/*
 * Covers the city search, with the device geocoder answered by CityListGeocoder, and the venue
 * search near given coordinates.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CityListGeocoder::class])
class SearchCityAndVenueTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    @Test
    fun typedCityNameListsMatchingCitiesAndPickingOneSearchesVenuesThere() {
        val activity = Robolectric.buildActivity(SearchCityActivity::class.java).setup().get()
        // The SearchView is found by walking the window's views and is awaited, since it may not
        // exist right after setup. Passing false to setQuery types the text without submitting it.
        await { activity.window.decorView.descendants().filterIsInstance<SearchView>().firstOrNull() }.setQuery("ham", false)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        await { list.adapter?.itemCount == 1 }
        // A RecyclerView creates its row views only on layout, so without measure and layout
        // getChildAt(0) would be null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(listOf("Hamilton", "Ontario, Canada"), list.getChildAt(0).texts())

        list.getChildAt(0).performClick()
        val venues = awaitStarted()
        assertEquals(SearchVenueActivity::class.java.name, venues.component!!.className)
        assertEquals(43.2557, venues.getDoubleExtra("latitude", 0.0), 1e-9)
        assertEquals(-79.8711, venues.getDoubleExtra("longitude", 0.0), 1e-9)
    }

    /** Gina is no member: the venue near Toronto is offered to her. */
    @Test
    fun venuesNearTheCityThatTheUserHasNotJoinedAreListed() {
        // Signs Gina in without loading a venue or choosing a location.
        signIn("gina@example.com")
        val intent = Intent(app(), SearchVenueActivity::class.java).putExtra("longitude", -79.38).putExtra("latitude", 43.65)
        val activity = Robolectric.buildActivity(SearchVenueActivity::class.java, intent).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as VenueListAdapter
        // The adapter is filled from the venue search reply, so await runs until it holds exactly
        // one venue.
        await { adapter.itemCount == 1 }
        assertEquals("Harbourside Commons", adapter.getItemFromPosition(0)!!.venueName)
    }
}
