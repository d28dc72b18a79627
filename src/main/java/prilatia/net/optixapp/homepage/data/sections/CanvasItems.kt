/*
 * Turns canvas section items into canvas UI items, skipping entries whose canvas is null and
 * treating a null native_loading flag as false.
 */
package prilatia.net.optixapp.homepage.data.sections

import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.homepage.ui.adapters.canvas.CanvasSectionItem

fun List<HomeScreenQuery.Item4>.toCanvasItems(): List<CanvasSectionItem> =
    mapNotNull {
        it.canvas()?.let { canvas ->
            CanvasSectionItem(
                url = canvas.url(),
                token = canvas.personal_token(),
                nativeLoading = canvas.native_loading() ?: false
            )
        }
    }
