/*
 * Runs as a queued background job that refreshes the venue and then, only when a venue location is
 * selected, its workspaces. sync queues the work under its own job ID. onHandleWork injects its
 * dependencies and blocks on each repository call in turn.
 */
package prilatia.net.optixapp.venue

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Optional

/**
 * Service that syncs workspaces.
 */
class WorkspacesSyncService : JobIntentService() {

    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var userRepository: UserRepository

    override fun onHandleWork(intent: Intent) {
        PrilatiaApplication.appComponent(this).inject(this)

        // Every throwable is swallowed without logging, so a failed venue refresh also ends the
        // job before the workspace refresh.
        try {
            venueRepository.getVenue(true).blockingFirst()
            // blockingGet waits here, so the location is read only after the venue refresh has
            // emitted.
            val selectedLocation = venueRepository.getSelectedVenueLocation().blockingGet()

            // When no location is selected, the job ends after the venue refresh.
            if (Optional.of(selectedLocation).isPresent) {
                venueRepository.getWorkspaces(true).blockingFirst()
            }
        } catch (throwable: Throwable) {
            // Ignore any exceptions.
        }
    }

    companion object {
        /**
         * Unique job ID for this service.
         */
        private const val JOB_ID = 1002

        @JvmStatic
        fun sync(context: Context) {
            // This job ID differs from the filter sync service's ID of 1011.
            JobIntentService.enqueueWork(context, WorkspacesSyncService::class.java, JOB_ID,
                    Intent(context, WorkspacesSyncService::class.java))
        }
    }
}
