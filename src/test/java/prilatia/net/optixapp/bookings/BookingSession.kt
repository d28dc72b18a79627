package prilatia.net.optixapp.bookings

import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Before
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.resource.ResourceListingFragment
import prilatia.net.optixapp.homepage.SignedIn
import prilatia.net.optixapp.homepage.SignedIn.await

/** The booking tests' start: the member signed in at the Pier, and the app's booking repository. */
abstract class BookingTest {
    lateinit var app: PrilatiaApplication
    lateinit var repo: BookingsRepository

    @Before
    fun signIn() {
        app = BookingSession.signIn()
        repo = BookingSession.repository(app)
    }
}

/** A signed-in member at the Pier location against the stub server, and ways to look at its data. */
object BookingSession {
    val zone: ZoneId = ZoneId.of("America/Toronto")

    fun signIn(email: String = "member@example.com"): PrilatiaApplication {
        val app = SignedIn.start(email, null, venue = false)
        val venues = PrilatiaApplication.appComponent(app).venueRepository()
        var ready = false
        venues.getVenue(true).subscribe({ }, { })
        venues.getWorkspaces(true).subscribe({ APIVenueService.workspaces = it }, { throw it })
        venues.getLocations(true).subscribe({ APIVenueService.venueLocations = it; ready = true }, { throw it })
        await { ready && APIVenueService.workspaces != null }
        venues.selectVenueLocation(301)
        return app
    }

    /** Lets the app's background work and the main looper run for a while. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        await { System.currentTimeMillis() >= end }
    }

    /** The resource as the listing gets it from the availability search of the spec, free until `end`. */
    fun listed(repo: BookingsRepository, specId: Int, resourceId: Int, end: Int): ResourceAvailability {
        val spec = repo.planner.editor(specId).edit { endTimeInSeconds = end }
        var found: List<ResourceAvailability>? = null
        val location = prilatia.net.optixapp.dataModels.Workspace.getWorkspace(APIVenueService.workspaces, resourceId).locationId
        repo.getResourceAvailability(location, spec, true).subscribe({ found = it }, { throw it })
        await { found != null }
        return found!!.flatMap { it.workspaces ?: listOf(it) }.first { it.resourceId == resourceId }
    }

    /** A spec for the room at that time, priced by the server as the scheduler does it. */
    fun validatedRoom(repo: BookingsRepository, roomId: Int, start: Int, seconds: Int): Int {
        var costs: BookingCosts? = null
        repo.validateBooking(listOf(roomId), null, start, null, seconds, useBestPlan = true).subscribe({ costs = it }, { throw it })
        await { costs != null }
        val listed = listed(repo, repo.planRoomBooking(start), roomId, start + seconds)
        return repo.planner.editor(repo.planRoomBooking(start)).edit {
            selectedResource = listed
            startTimeInSeconds = start
            durationInSeconds = seconds
            this.costs = costs!!.first()
            paymentMethod = BookingPaymentMethod.of(costs!!.bestMemberPlan)
            availableAllowance = costs!!.availablePlanList
        }
    }

    /** A desk spec with the first desk area of the Pier chosen, as the listing leaves it. */
    fun deskSpec(repo: BookingsRepository, start: Int, hours: Int): Int {
        val spec = repo.planner.editor(repo.planDeskBooking(start)).edit { endTimeInSeconds = start + hours * 3600 }
        var found: List<ResourceAvailability>? = null
        repo.getResourceAvailability(301, spec, true).subscribe({ found = it }, { throw it })
        await { found != null }
        return repo.planner.editor(spec).edit {
            selectedResource = found!!.first()
            durationInSeconds = hours * 3600
        }
    }

    /** The app's own booking repository, as its screens get it injected. */
    fun repository(app: PrilatiaApplication): BookingsRepository =
        ResourceListingFragment().also { PrilatiaApplication.appComponent(app).inject(it) }.bookingsRepository

    /** Epoch seconds of the n-th weekday from three days on (n = 0, 1, …) at hour:minute, venue time. */
    fun weekday(n: Int, hour: Int, minute: Int = 0): Int {
        var day = LocalDate.now(zone).plusDays(3)
        var left = n
        while (true) {
            if (day.dayOfWeek != DayOfWeek.SATURDAY && day.dayOfWeek != DayOfWeek.SUNDAY) {
                if (left == 0) break
                left--
            }
            day = day.plusDays(1)
        }
        return day.atTime(hour, minute).atZone(zone).toEpochSecond().toInt()
    }

    /** The payload of a REST GET to the stub server, as the signed-in member. */
    fun rest(app: PrilatiaApplication, path: String): Any {
        val connection = URL(System.getProperty("optix.server") + "/api/" + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("access_token", APIAuthService.getAccessToken(app))
        return JSONObject(connection.inputStream.bufferedReader().readText()).get("response")
    }

    /** Asks the stub server directly, as the signed-in member, what it holds. */
    fun server(app: PrilatiaApplication, query: String): JSONObject {
        val connection = URL(System.getProperty("optix.server") + "/graphql").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("access_token", APIAuthService.getAccessToken(app))
        connection.outputStream.use { it.write(JSONObject().put("query", query).toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("data")
    }
}
