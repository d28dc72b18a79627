/*
 * Chooses which login page follows an email check, based on the user's status and the app's
 * specialities. Non-members get request-access when the request_membership speciality is present
 * and a no-access message otherwise. Pending users get account creation, and everyone else gets
 * the password page.
 */
package prilatia.net.optixapp.login

import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.UserStatus
import prilatia.net.optixapp.dataModels.Venue

object LoginFlowUtil {

    val SHOW_NO_ACCESS_MESSAGE = 0
    val SHOW_REQUEST_ACCESS_PAGE = 1
    val SHOW_CREATE_NEW_USER_PAGE = 2
    val SHOW_PASSWORD_PAGE = 3
    val SHOW_SSO_SELECTION_PAGE = 4

    fun getNextLoginPageFlow(specialities: Specialities, userStatus: UserStatus, containerApp: Boolean): Int {
        if (!userStatus.isValidOrganizationMember) {
            return if (!specialities.hasSpeciality("speciality.request_membership")) {
                SHOW_NO_ACCESS_MESSAGE
            } else {
                SHOW_REQUEST_ACCESS_PAGE
            }

        } else if (userStatus.isPendingOptixUser) {
            return SHOW_CREATE_NEW_USER_PAGE
        } else {
            return SHOW_PASSWORD_PAGE
        }
    }

    fun isSsoSignOn(venue: Venue?): Boolean {
        return venue != null && venue.ssoSignOn
    }
}
