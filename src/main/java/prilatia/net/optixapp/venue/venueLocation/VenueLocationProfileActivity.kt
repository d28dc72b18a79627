/*
 * Loads one location from the server by the id in the intent and shows a loading screen meanwhile.
 * Once the data arrives, showLocation fills the views; a failed load ends in an alert whose OK
 * closes the screen. The toolbar starts with an empty title and takes the location's name when the
 * data is shown. hours builds the opening-hours text from the location's operationHours map, and
 * onDestroy disposes the pending request.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import java.text.DateFormatSymbols
import java.util.Calendar
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.loadUrlCenterCrop
import prilatia.net.optixapp.utilities.loadUserAvatar

/**
 * A location's profile (extra "venue_location_id"): address, opening hours, host, amenities and
 * gallery, read from the server.
 */
class VenueLocationProfileActivity : GenericActivity() {

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_location_profile)
        getAppComponent().inject(this)
        setupDefaultToolbar("")
        // -1 when the extra is missing; the id is passed to the server unchanged.
        val locationId = intent.getIntExtra("venue_location_id", -1)
        showLoadingScreen()
        disposable.add(venueRepository.getVenueLocationFromServer(locationId).subscribe({ location ->
            hideLoadingScreen(true)
            showLocation(location)
        }, { e ->
            hideLoadingScreen(false)
            Dialogs.with(this).alert(getString(R.string.venue_location_profile_error), e.message ?: "")
                .withOk { _, _ -> finish() }.show()
        }))
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun showLocation(location: VenueLocation) {
        supportActionBar?.title = location.name
        // Null or empty parts are dropped; for example, address "A", city "", postal code "P" and
        // country "C" give "A, P, C".
        findViewById<TextView>(R.id.addressTextView).text = listOf(location.address, location.city, location.postalCode, location.country)
            .filter { !it.isNullOrEmpty() }.joinToString(", ")
        findViewById<TextView>(R.id.descriptionTextView).text = location.description
        findViewById<TextView>(R.id.hoursTextView).text = hours(location)

        val host = location.host
        findViewById<View>(R.id.hostLayout).visibility = if (host == null) View.GONE else View.VISIBLE
        host?.let {
            findViewById<TextView>(R.id.hostNameTextView).text = it.fullName
            loadUserAvatar(findViewById(R.id.hostImageView), it.roundImage, AppUtil.dpToPixel(48f))
            findViewById<Button>(R.id.contactHostButton).setOnClickListener { _ ->
                OptixNavUtils.Connect.openChat(this, it.userId, it.fullName, it.roundImage, true)
            }
        }

        findViewById<TextView>(R.id.amenitiesTextView).text =
            location.amenities.orEmpty().joinToString("\n") { it.amenityName }
        val gallery = findViewById<LinearLayout>(R.id.galleryLayout)
        // Cleared first, so calling showLocation again does not stack a second copy of the images.
        gallery.removeAllViews()
        val size = AppUtil.dpToPixel(120f)
        location.gallery.orEmpty().forEach { image ->
            gallery.addView(ImageView(this).apply {
                // Square 120dp tiles with an 8dp gap after each one.
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = AppUtil.dpToPixel(8f) }
                loadUrlCenterCrop(image.image)
            })
        }
    }

    /** One line a day, Monday first: "Mon 08:00 – 18:00" or "Mon Closed". */
    private fun hours(location: VenueLocation): String {
        // This array is indexed by the Calendar day constants, so names[day] needs no offset.
        val names = DateFormatSymbols.getInstance().shortWeekdays
        val days = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        // mapNotNull drops days missing from the map, and a null map gives an empty string.
        return days.mapNotNull { day ->
            location.operationHours?.get(day)?.let { hour ->
                names[day] + " " + if (hour.isClosed) getString(R.string.venue_location_profile_closed)
                else AppUtil.timeString(this, hour.openingAtDayMinutes) + " – " + AppUtil.timeString(this, hour.closingAtDayMinutes)
            }
        }.joinToString("\n")
    }
}
