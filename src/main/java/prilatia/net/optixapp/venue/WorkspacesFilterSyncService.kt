/*
 * Runs as a queued background job that refreshes the desk and the room workspace filters through
 * the venue repository. sync queues the work under a fixed job ID, and onHandleWork then injects
 * its dependencies and requests both filter types one after the other. Any failure is logged and
 * not rethrown.
 */
package prilatia.net.optixapp.venue

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import javax.inject.Inject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.user.UserRepository

import timber.log.Timber

/**
 * Service that syncs workspace filters.
 */
class WorkspacesFilterSyncService : JobIntentService() {

    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var userRepository: UserRepository

    override fun onHandleWork(intent: Intent) {
        // The repository fields are lateinit, so injection has to happen before either of them is
        // read.
        PrilatiaApplication.appComponent(this).inject(this)

        try {
            // blockingFirst waits for the first emission, so the room request starts only after
            // the desk request finishes, and an error here skips the room request.
            venueRepository.getWorkspaceFilters(Workspace.BOOKING_TYPE_DESK, true).blockingFirst()
            venueRepository.getWorkspaceFilters(Workspace.BOOKING_TYPE_ROOM, true).blockingFirst()
        } catch (throwable: Throwable) {
            Timber.e(throwable)
        }
    }

    companion object {
        /**
         * Unique job ID for this service.
         */
        private const val JOB_ID = 1011

        @JvmStatic
        fun sync(context: Context) {
            // JobIntentService expects the same job ID every time work is queued for this service
            // class.
            JobIntentService.enqueueWork(context, WorkspacesFilterSyncService::class.java, JOB_ID,
                    Intent(context, WorkspacesFilterSyncService::class.java))
        }
    }
}
