/*
 * Robolectric tests of the background sync after sign-in, run against the stub server.
 * SyncManager.syncAllNow is expected to schedule jobs, and the workspace and filter services, run
 * directly on a thread by runWork, leave their results in DiskCache.
 */
package prilatia.net.optixapp.venue

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.persistence.DiskCache
import prilatia.net.optixapp.services.SyncManager
import prilatia.net.optixapp.venue.VenueTestSupport.app
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.venue.VenueTestSupport.signIn

@RunWith(RobolectricTestRunner::class)
class WorkspacesSyncTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }

        /** Runs a JobIntentService's work on a worker thread, as its job would. */
        fun <T : JobIntentService> runWork(service: Class<T>, intent: Intent = Intent()) {
            // getDeclaredMethod finds only a method the given class declares itself, so the
            // service must override onHandleWork directly; isAccessible is set because
            // JobIntentService declares it protected.
            val instance = Robolectric.buildService(service).create().get()
            val work = Thread {
                service.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }.invoke(instance, intent)
            }
            work.start()
            await { !work.isAlive }
        }
    }

    @Test
    fun syncAfterSignInStoresTheFiltersOfDesksAndRooms() {
        signIn()
        SyncManager.syncAllNow(app)
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.map { it.id }
        // containsAll checks only these two ids, so other pending jobs do not fail the test.
        assertTrue(jobs.containsAll(listOf(1002, 1011)))

        runWork(WorkspacesFilterSyncService::class.java)
        val cache = DiskCache(app)
        // Filters are cached under booking_filter_ plus the booking type, one entry for desks and
        // one for rooms.
        assertTrue(cache.get("booking_filter_" + Workspace.BOOKING_TYPE_DESK, FilterSettings::class.java).isPresent)
        assertTrue(cache.get("booking_filter_" + Workspace.BOOKING_TYPE_ROOM, FilterSettings::class.java).isPresent)
    }

    @Test
    fun workspacesSyncKeepsTheVenuesWorkspaces() {
        signIn()
        runWork(WorkspacesSyncService::class.java)
        // The workspace list is read back under the key venue_ws as a
        // VenueDiskCache.WorkspacesEntry.
        val stored = DiskCache(app).get("venue_ws", VenueDiskCache.WorkspacesEntry::class.java)
        assertTrue(stored.isPresent && stored.get().entries.any { it.title == "Lighthouse" })
    }
}
