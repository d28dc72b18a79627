/*
 * The room details contract: the view model takes the wanted favourite state, and the view gets
 * the workspace, errors and the favourite outcome.
 */
package prilatia.net.optixapp.activities.bookings

import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.utilities.Lifecycle

interface RoomDetailsLifecycle {
    interface View : Lifecycle.View {
        fun showWorkspaceInfo(workspace: Workspace)
        fun showError(throwable: Throwable, message: String)
        fun favoriteSuccess(workspaceId: Int)
        fun favoriteFailed(favorite: Boolean)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun favoriteResource(favorite: Boolean)
    }
}
