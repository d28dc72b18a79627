/*
 * Models one action entry of a homepage group: a type compared with the TYPE_ constants, a title,
 * and an optional description, image and link target.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose
import prilatia.net.optixapp.user.model.CheckIn

class ActionItem(
    @Expose val type: String,
    @Expose val title: String,
    @Expose val description: String?,
    @Expose val image: String?,
    @Expose val linkTarget: String?
) : GroupItem() {

    companion object {
        /**
         * Placeholder item with empty text and no image or link.
         */
        fun blank(): ActionItem {
            return ActionItem(TYPE_BLANK, "", "", null, null)
        }

        const val TYPE_PRODUCTS = "products"
        const val TYPE_BOOK_DESK = "book-desk"
        const val TYPE_BOOK_ROOM = "book-room"
        const val TYPE_CHECK_IN = "check-in"
        const val TYPE_CALL_TO_ACTION = "call-to-action"
        const val TYPE_BLANK = "blank"
    }

    var checkIn: CheckIn? = null
}
