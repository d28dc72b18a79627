/*
 * A Group that nests child groups and passes empty link fields; groups is a var so
 * removeInvalidGroupsFromSection can replace it.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose

class SectionGroup (
    type: String,
    title: String?,
    description:String?,
    pinned: Boolean?,
    @Expose var groups: List<Group>
): Group(type, title, description, "", "", pinned){
}
