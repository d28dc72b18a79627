/*
 * Converts homepage action items from the query into UI models for the actions section and
 * silently drops types it does not handle. Check-in becomes a fixed model. Room, desk and product
 * actions take their title and link target from the item and their drawable ids from the two maps
 * below. Canvas actions are matched against the supplied canvas list by their link target and are
 * kept only when a canvas is found.
 */
package prilatia.net.optixapp.homepage.data.sections

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.canvas.data.Canvas
import prilatia.net.optixapp.canvas.data.androidClientIdAndIdentificationParser
import prilatia.net.optixapp.canvas.data.findAppCanvas
import prilatia.net.optixapp.homepage.ui.adapters.action.ActionItemUIModel
import prilatia.net.optixapp.type.ContentGroupItemActionTypes
import prilatia.net.optixapp.utilities.asHttpUrl

/**
 * linkParser is passed unchanged to findAppCanvas, so a caller can replace the default parser used
 * to match canvas links.
 */
fun List<HomeScreenQuery.Item>.toActionsList(
    canvases: List<CanvasInfoQuery.AppCanvase>,
    linkParser: (String) -> Pair<String, String>? = String::androidClientIdAndIdentificationParser
): List<ActionItemUIModel> {

    return mapNotNull { homepageAction ->

        when (homepageAction.type()) {
            ContentGroupItemActionTypes.CHECK_IN -> ActionItemUIModel.CheckIn()

            ContentGroupItemActionTypes.BOOK_ROOM,
            ContentGroupItemActionTypes.BOOK_DESK -> ActionItemUIModel.Action(
                title = homepageAction.title() ?: "",
                linkTarget = homepageAction.link_target(),
                icon = iconsMap[homepageAction.type()] ?: 0,
                iconLarge = largeIconsMap[homepageAction.type()] ?: 0
            )

            ContentGroupItemActionTypes.CANVAS -> {
                // A null link target is searched as an empty string instead of dropping the action
                // at this point.
                val linkTarget = homepageAction.link_target() ?: ""

                // When no canvas matches, the let chain yields null and mapNotNull leaves this
                // action out of the list.
                return@mapNotNull canvases.findAppCanvas(
                    linkUrl = linkTarget,
                    linkParser = linkParser
                )?.let  {
                    ActionItemUIModel.CanvasAction(
                        canvas = Canvas(
                            url = it.url(),
                            title = it.title(),
                            isNativeUrl = it.native_loading() ?: false,
                            personalToken = it.personal_token()
                        ),
                        image = homepageAction.image().asHttpUrl()
                    )
                }

            }
            ContentGroupItemActionTypes.PRODUCTS -> ActionItemUIModel.Action(
                title = homepageAction.title() ?: "",
                linkTarget = homepageAction.link_target(),
                icon = iconsMap[homepageAction.type()] ?: 0,
                iconLarge = largeIconsMap[homepageAction.type()] ?: 0
            )
            else -> null
        }
    }
}

private val iconsMap = mapOf(
    ContentGroupItemActionTypes.BOOK_ROOM to R.drawable.ic_rooms,
    ContentGroupItemActionTypes.BOOK_DESK to R.drawable.ic_desks,
    ContentGroupItemActionTypes.PRODUCTS to R.drawable.ic_products
)

private val largeIconsMap = mapOf(
    ContentGroupItemActionTypes.BOOK_ROOM to R.drawable.ic_rooms_large,
    ContentGroupItemActionTypes.BOOK_DESK to R.drawable.ic_desks_large,
    ContentGroupItemActionTypes.PRODUCTS to R.drawable.ic_products_large
)
