package prilatia.net.optixapp.menu.adapter

/**
 * A row of the side menu. type: 1 menu entry, 2 user header, 3 version footer, 4 space kept free
 * for the active booking tray.
 */
class NavigationItem @JvmOverloads constructor(
    val type: Int,
    val title: String,
    val iconRes: Int,
    var isFirstSectionRow: Boolean,
    var isLastSectionRow: Boolean,
    var showSectionBottomBorder: Boolean,
    val userId: Int = -1,
    val firstname: String = "",
    val lastname: String = "",
    val email: String = "",
    val imageUrl: String = ""
)
