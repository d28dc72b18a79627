/*
 * Wraps a list of BookingItem entries with the Group header fields and passes "bookings" as the
 * Group's first argument.
 */
package prilatia.net.optixapp.homepage.model.sections

import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.model.Group

class BookingSection(
    title: String?,
    description: String?,
    linkTarget: String?,
    linkText: String?,
    pinned: Boolean?,
    val items: List<BookingItem>
) : Group("bookings", title, description, linkTarget, linkText, pinned)
