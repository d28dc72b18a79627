/*
 * A Group whose items are ProfileItems; the header fields pass straight to Group, and only items
 * is declared here.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose

class ProfileGroup(
    type: String,
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    @Expose val items: List<ProfileItem>
) : Group(type, title, description, linkTarget, linkText, pinned) {



}
