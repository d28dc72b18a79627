/*
 * Wraps a Property as a PropertyItem. The property's id, input type, options and selected indexes
 * are passed up to the superclass, with -1 in both numeric slots. For free-entry input types whose
 * property has no options, the init block builds options from the property's stored values and
 * selects index 0, so the item ends up with at least one option.
 */
package prilatia.net.optixapp.adapters

import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyOption
import prilatia.net.optixapp.dataModels.Value

class CustomPropertyItem(
    // Constructor variables
    title: String,
    subtitle: String,
    var property: Property,
    highlight: Boolean = false,
    isRequired: Boolean = false,
    usingPlaceHolder: Boolean = false
) : PropertyItem(
    property.propertyId, title, subtitle,
    -1, true, isRequired, highlight, usingPlaceHolder,
    property.inputType, property.propertyOptions, property.selectedValueIndexes,
    -1
) {
    init {
        // This runs after the superclass constructor, so inputType and propertyOptions here are
        // the values passed up from property.
        when (inputType) {
            Property.Companion.PropertyInputType.TEXT,
            Property.Companion.PropertyInputType.TEXT_AREA,
            Property.Companion.PropertyInputType.TEL,
            Property.Companion.PropertyInputType.EMAIL,
            Property.Companion.PropertyInputType.DATE,
            Property.Companion.PropertyInputType.NUMBER -> {
                // These input types have no options of their own, so options are built from the property's values
                if (propertyOptions.size == 0) {
                    // This local list shadows the inherited propertyOptions until
                    // it is assigned below.
                    val propertyOptions = ArrayList<PropertyOption>()
                    if (property.values.size > 0) {
                        // Each stored value becomes one option, with propertyOptionId reused for
                        // both the id and the last field. For example, two values yield options at
                        // indexes 0 and 1.
                        for (value in property.values) {
                            propertyOptions.add(
                                PropertyOption(
                                    value.propertyOptionId,
                                    value.propertyId,
                                    value.value,
                                    value.propertyOptionId
                                )
                            )
                        }
                    } else {
                        // With no stored values, a single blank option with id 0 is added, so
                        // index 0 selected below still points at an entry.
                        propertyOptions.add(
                            PropertyOption(
                                0,
                                property.propertyId,
                                "",
                                0
                            )
                        )
                    }
                    this.propertyOptions = propertyOptions
                    // Selects the first option only; when several values were converted, the rest
                    // start unselected.
                    selectedOptions = arrayListOf(0)
                }
            }
            else -> {
            }
        }
    }
}
