/*
 * Holds a list of ActionItemUIModel items with the shared Group header fields and passes the fixed
 * key "actions" to Group.
 */
package prilatia.net.optixapp.homepage.model.sections

import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel

class ActionsSection(
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    val items: List<ActionItemUIModel>
) : Group("actions", title, description, linkTarget, linkText, pinned)
