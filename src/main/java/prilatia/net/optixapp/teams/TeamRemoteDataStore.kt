/*
 * Declares the remote team operations: listing, creating, updating and deleting organizations, the
 * logo, plans, payment cards, members and admins, the directory-membership update, the specialty
 * search, the directory and team detail. The last four declared return Single and the rest return
 * Flowable, so callers need different operators for each group. TeamAPI implements this interface.
 */
package prilatia.net.optixapp.teams

import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Single

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Specialty

interface TeamRemoteDataStore {
    fun getUserOrganizations(onlyAdmin: Boolean): Flowable<List<Organization>>

    fun getCardsForOrganization(organizationId: Int): Flowable<List<PaymentMethod>>

    fun getTeamMember(organizationId: Int): Flowable<List<User>>

    fun updateTeam(team: Organization): Flowable<Boolean>

    fun addTeam(teamName: String, user: User): Flowable<Organization>


    fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String>

    fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>>

    fun deleteTeam(organizationId: Int): Flowable<Boolean>

    /**
     * Takes a people id, not an organization id.
     */
    fun removeTeamMembers(peopleId: Int): Flowable<Boolean>

    fun setTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean>

    fun revokeTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean>

    fun addTeamMembers(organizationId: Int, newParticipants: java.util.ArrayList<Participant>): Flowable<Boolean>

    fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean): Single<Boolean>

    fun searchTeamSpecialities(search: String): Single<List<Specialty>>

    fun getTeamDirectory(): Single<List<Organization>>

    fun getTeamDetail(teamId: Int): Single<Organization>
}
