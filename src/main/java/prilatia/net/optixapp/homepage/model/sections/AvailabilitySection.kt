/*
 * Carries WorkspaceItem entries plus the Group header fields; its Group key is "bookable", which
 * does not match the class name.
 */
package prilatia.net.optixapp.homepage.model.sections

import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.WorkspaceItem

class AvailabilitySection(
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    val items: List<WorkspaceItem>
) : Group("bookable", title, description, linkTarget, linkText, pinned)
