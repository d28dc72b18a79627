/*
 * Group item that pairs a type string with an optional directory Member.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose
import prilatia.net.optixapp.connect.directory.Member

class MemberItem(
    @Expose val type: String,
    @Expose val member: Member?
) : GroupItem() {
}
