/*
 * Profile entry with an optional Member, Organization and label, and a type compared with
 * TYPE_MEMBER or TYPE_ORGANIZATION.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.teams.model.Organization

class ProfileItem(
    @Expose val type: String,
    @Expose val member: Member?,
    @Expose val organization: Organization?,
    @Expose val labelText: String?
) : GroupItem() {

    companion object {
        const val TYPE_MEMBER = "member"
        const val TYPE_ORGANIZATION = "organization"
    }

    var showBottomMenu = false

}
