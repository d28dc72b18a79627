/*
 * Keeps favourites and teams in memory behind the instance's lock. The companion tracks the latest
 * instance so that clearSession can reach it, taking the same lock. A null favourites list means
 * nothing was saved and makes favoriteWorkspaces complete empty. An empty saved list, by contrast,
 * emits an empty list.
 */
package prilatia.net.optixapp.user

import io.reactivex.Flowable

import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * Keeps favourites and teams for the life of the process; cleared at log out ([clearSession]).
 */
class UserPersistenceCache(@Suppress("unused") private val preferences: PersistenceUtil) : UserLocalDataStore {

    companion object {
        /** The app's cache (its one UserRepository's). */
        @Volatile private var current: UserPersistenceCache? = null

        /** At log out: the signed-out user's favourites and teams are not kept for the next one. */
        @JvmStatic fun clearSession() {
            current?.let { synchronized(it) { it.favorites = null; it.organizations.clear() } }
        }
    }

    private var favorites: MutableList<Workspace>? = null
    private val organizations = HashMap<Int, Organization>()

    /**
     * Each new instance replaces the one that clearSession clears.
     */
    init { current = this }

    /**
     * Emits a copy of the list, so later edits to the cache do not reach subscribers.
     */
    override val favoriteWorkspaces: Flowable<List<Workspace>>
        get() = synchronized(this) { favorites?.let { Flowable.just(it.toList()) } ?: Flowable.empty() }

    @Synchronized
    override fun saveFavoriteWorkspaces(workspaces: List<Workspace>) {
        favorites = workspaces.toMutableList()
    }

    @Synchronized
    override fun setFavoriteWorkspace(workspace: Workspace): Workspace {
        // The favourite copy is returned even when no list is kept, but in that case it is not
        // stored.
        val favorite = Workspace(workspace).apply { isFavorite = true }
        val list = favorites ?: return favorite
        // Example: with favourites [A, B], favouriting B again gives [A, B'], where the old entry
        // is dropped and the new copy is appended.
        list.removeAll { it.wsId == workspace.wsId }
        list.add(favorite)
        return favorite
    }

    @Synchronized
    override fun unFavoriteWorkspace(workspace: Workspace): Workspace {
        favorites?.removeAll { it.wsId == workspace.wsId }
        return Workspace(workspace).apply { isFavorite = false }
    }

    @Synchronized
    override fun getOrganization(teamId: Int): Flowable<Organization> =
            organizations[teamId]?.let { Flowable.just(it) } ?: Flowable.empty()

    @Synchronized
    override fun saveOrganization(organization: Organization): Flowable<Organization> {
        // A team with the same organizationId replaces the one kept before.
        organizations[organization.organizationId] = organization
        return Flowable.just(organization)
    }
}
