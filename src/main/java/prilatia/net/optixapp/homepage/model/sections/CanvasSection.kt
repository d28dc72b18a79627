/*
 * Holds CanvasSectionItem entries and an integer height, in addition to the title, description,
 * link and pinned fields that its sibling sections also forward to Group.
 */
package prilatia.net.optixapp.homepage.model.sections

import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.ui.adapters.canvas.CanvasSectionItem

class CanvasSection(
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    val height: Int,
    val items: List<CanvasSectionItem>
) : Group("", title, description, linkTarget, linkText, pinned)
