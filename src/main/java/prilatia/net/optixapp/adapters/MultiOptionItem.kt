package prilatia.net.optixapp.adapters

/**
 * Profile option row holding several values, e.g. skills.
 */
class MultiOptionItem @JvmOverloads constructor(
    val title: String,
    var subOptionsArray: ArrayList<String>,
    val iconRes: Int,
    val isEditable: Boolean = true,
    val isRequired: Boolean = false,
    val highlightRequiredField: Boolean = false,
    val order: Int = 0
)
