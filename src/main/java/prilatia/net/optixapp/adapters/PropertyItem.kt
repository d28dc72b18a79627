/*
 * Holds one property's display state and its choices for a form list. selectedOptions stores
 * indices into propertyOptions, and the string helpers turn those indices into the options'
 * values.
 */
package prilatia.net.optixapp.adapters

import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyOption

open class PropertyItem(
    val id: Int,
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val clickable: Boolean,
    val isRequired: Boolean,
    val highlightRequiredField: Boolean,
    val usingPlaceHolder: Boolean,
    val inputType: Property.Companion.PropertyInputType,
    var propertyOptions: List<PropertyOption>,
    var selectedOptions: ArrayList<Int>,
    val order: Int,
) {
    fun getOptionsAsStringArray(): ArrayList<String> {
        val options = arrayListOf<String>()
        for (option in this.propertyOptions) {
            options.add(option.value)
        }
        return options
    }
    /**
     * The JVM name is changed so this getter does not clash with the getSelectedValuesAsString
     * function on the JVM.
     */
    val selectedValuesAsString: String
        @JvmName("selectedValuesAsString") get() = getSelectedValuesAsString()

    fun getSelectedValuesAsString(): String {
        val selectedValues = getSelectedValuesAsArray()
        // With options A, B, C and selection [2, 0], this gives "C, A".
        return selectedValues.joinToString(", ")
    }
    /**
     * Values follow the order of selectedOptions, and an index outside propertyOptions throws
     * IndexOutOfBoundsException.
     */
    fun getSelectedValuesAsArray(): ArrayList<String> {
        val selectedValues = arrayListOf<String>()
        for (selectedOptionIndex in selectedOptions) {
            selectedValues.add(propertyOptions[selectedOptionIndex].value)
        }
        return selectedValues
    }
}
