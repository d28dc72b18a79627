/*
 * Two passes over a list of homepage groups, each returning a new list: one flattens sections into
 * their children, and the other strips InvalidGroup children out of sections.
 */
package prilatia.net.optixapp.homepage.model

import java.util.UUID

fun List<Group>.separateSectionIntoGroups(): List<Group> {
    val newGroups = mutableListOf<Group>()
    for (group in this) {
        if (group.type != Group.TYPE_SECTIONS) {
            newGroups.add(group)
        } else {
            // A group typed as a section that is not a SectionGroup is dropped; otherwise all its
            // children get the same fresh UUID, which marks them as one section.
            if (group is SectionGroup) {
                val uuid = UUID.randomUUID().toString()
                for (subGroup in group.groups) {
                    subGroup.sectionGroupIdentifier = uuid
                    newGroups.add(subGroup)
                }
            }
        }
    }
    return newGroups
}

fun List<Group>.removeInvalidGroupsFromSection(): List<Group> {
    val newGroups = mutableListOf<Group>()
    for (group in this) {
        if(group is SectionGroup){
            val subGroups = mutableListOf<Group>()
            for (subGroup in group.groups){
                if(subGroup !is InvalidGroup){
                    subGroups.add(subGroup)
                }
            }
            // Mutates the section itself, so the input list also sees the filtered children.
            group.groups = subGroups
        }
        newGroups.add(group)
    }
    return newGroups
}
