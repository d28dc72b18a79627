/*
 * Gson model for the user's notification status, where alertWebview exposes the private
 * showWebview field.
 */
package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose

class UserNotification(
    @field:Expose
    private val systemStatus: String,
    @field:Expose
    private val unreadMessages: Int,
    @field:Expose
    private val showWebview: AlertWebview?
) {

    val alertWebview: AlertWebview?
        get() = showWebview

    fun isUpToDate(): Boolean {
        // Exact, case-sensitive match, so any other status string means not up to date.
        return "available" == systemStatus
    }

}
