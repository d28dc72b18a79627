package prilatia.net.optixapp.user

import io.reactivex.Flowable

import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.teams.model.Organization

/**
 * What UserRepository keeps on the device: favourite workspaces and the teams it has read.
 */
interface UserLocalDataStore {
    /** Completes empty when nothing is kept. */
    val favoriteWorkspaces: Flowable<List<Workspace>>
    fun saveFavoriteWorkspaces(workspaces: List<Workspace>)
    fun setFavoriteWorkspace(workspace: Workspace): Workspace
    fun unFavoriteWorkspace(workspace: Workspace): Workspace
    fun getOrganization(teamId: Int): Flowable<Organization>
    fun saveOrganization(organization: Organization): Flowable<Organization>
}
