/*
 * Describes one venue-defined profile property and the member's values for it; the fields carry
 * the server's JSON names for Gson and can also be rebuilt from a Parcel. Getters turn the
 * nullable raw fields into non-null text and map the loose type string to a PropertyInputType,
 * which sets the Android keyboard flags and single-line mode. Options and stored values are
 * matched by option id, or by text for free values, to give selected indexes, option ids and
 * display text. createCustomPropertyItem packs the result into a row for the profile list.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.InputType

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import prilatia.net.optixapp.adapters.CustomPropertyItem
import prilatia.net.optixapp.utilities.AppUtil

/**
 * A custom profile property defined by the venue, with the member's stored values.
 */
class Property(parcel: Parcel) : Parcelable {

    companion object {
        enum class PropertyInputType { TEXT, TEXT_AREA, TEL, EMAIL, DATE, NUMBER, SELECT, MULTIPLE }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Property> {
            override fun createFromParcel(parcel: Parcel) = Property(parcel)
            override fun newArray(size: Int): Array<Property?> = arrayOfNulls(size)
        }
    }

    /**
     * Each initializer reads the next value from the parcel, so the declaration order here must
     * stay the same as the write order in writeToParcel.
     */
    @Expose @SerializedName("property_id") val propertyId: Int = parcel.readInt()
    @Expose @SerializedName("name") private val name: String? = parcel.readString()
    @Expose @SerializedName("description") private val descriptionText: String? = parcel.readString()
    @Expose @SerializedName("placeholder") private val placeholderText: String? = parcel.readString()
    @Expose private val type: String? = parcel.readString()
    /** A regular expression a text value must match, or null for none. */
    @Expose val rules: String? = parcel.readString()
    @Expose @SerializedName("is_required") private val required: Int = parcel.readInt()
    @Expose @SerializedName("display_onboarding") private val onboarding: Int = parcel.readInt()
    @Expose private val options: List<PropertyOption>? = ArrayList<PropertyOption>().apply { parcel.readTypedList(this, PropertyOption.CREATOR) }
    @Expose @SerializedName("values") private var valueList: List<Value>? = ArrayList<Value>().apply { parcel.readTypedList(this, Value.CREATOR) }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(propertyId)
        dest.writeString(name)
        dest.writeString(descriptionText)
        dest.writeString(placeholderText)
        dest.writeString(type)
        dest.writeString(rules)
        dest.writeInt(required)
        dest.writeInt(onboarding)
        // A null options list is written as empty, so after a parcel round trip options is an
        // empty list, never null.
        dest.writeTypedList(options.orEmpty())
        // This writes the non-null values getter, so a null valueList also arrives as an empty
        // list.
        dest.writeTypedList(values)
    }

    override fun describeContents() = 0

    val label: String get() = name ?: ""

    val description: String get() = descriptionText ?: ""

    val placeholder: String get() = placeholderText ?: ""

    val isRequired: Boolean get() = required == 1

    fun displayOnboarding() = onboarding == 1

    var values: List<Value>
        get() = valueList.orEmpty()
        set(values) { valueList = values }

    /**
     * The server type is matched without regard to case, with several spellings for each kind:
     * "Checkbox" becomes MULTIPLE, while null or an unknown word such as "url" falls back to TEXT.
     */
    val inputType: PropertyInputType
        get() = when (type.orEmpty().lowercase(Locale.ROOT)) {
            "textarea", "text_area", "multiline" -> PropertyInputType.TEXT_AREA
            "tel", "phone" -> PropertyInputType.TEL
            "email" -> PropertyInputType.EMAIL
            "date" -> PropertyInputType.DATE
            "number" -> PropertyInputType.NUMBER
            "single", "select", "radio" -> PropertyInputType.SELECT
            "multiple", "multi", "checkbox" -> PropertyInputType.MULTIPLE
            else -> PropertyInputType.TEXT
        }

    /**
     * DATE, SELECT and MULTIPLE share the else branch with TEXT and get plain text with
     * capitalized sentences.
     */
    val textInputType: Int
        get() = when (inputType) {
            PropertyInputType.TEXT_AREA -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            PropertyInputType.TEL -> InputType.TYPE_CLASS_PHONE
            PropertyInputType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Number input accepts a decimal point and a sign.
            PropertyInputType.NUMBER -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }

    val singleLineMode: Boolean get() = inputType != PropertyInputType.TEXT_AREA

    /** The options numbered in list order, for the selection dialogs and list items. */
    val propertyOptions: List<PropertyOption>
        get() = options.orEmpty().mapIndexed { i, option -> PropertyOption(option.propertyOptionId, propertyId, option.value, i) }

    /**
     * Returns the option texts in list order, so a position here matches an index from
     * getSelectedValueIndexes.
     */
    fun getOptionList(): ArrayList<String> = options.orEmpty().mapTo(ArrayList()) { it.value }

    /** Indexes of the options held in the stored values, matched by option id or else by text. */
    fun getSelectedValueIndexes(): ArrayList<Int> = options.orEmpty().withIndex().filter { (_, option) ->
        values.any { if (it.propertyOptionId > 0) it.propertyOptionId == option.propertyOptionId else option.value == it.value }
    }.mapTo(ArrayList()) { it.index }

    /**
     * Returns -1 when no stored value matches any option.
     */
    fun getSelectedValueIndex() = getSelectedValueIndexes().firstOrNull() ?: -1

    // Callers read these three both as functions and as properties.
    @get:JvmName("optionList") val optionList get() = getOptionList()
    /**
     * Example for selectedValueIndexes: options A (id 10) and B (id 11) with a stored Value of
     * option id 11 give [1]; a free Value with id 0 and text "A" gives [0], matched by text.
     */
    @get:JvmName("selectedValueIndexes") val selectedValueIndexes get() = getSelectedValueIndexes()
    @get:JvmName("selectedValueIndex") val selectedValueIndex get() = getSelectedValueIndex()

    /** The option id for each text, or -1 where no option has that text. */
    fun getOptionIds(valueList: List<String>): ArrayList<Int> =
        valueList.mapTo(ArrayList()) { text -> options.orEmpty().firstOrNull { it.value == text }?.propertyOptionId ?: -1 }

    /**
     * Only the first stored value is checked, and AppUtil decides what counts as empty.
     */
    val isValueSet: Boolean get() = values.isNotEmpty() && !AppUtil.isNullSupportEmptyString(values[0].value)

    /** The stored values joined for display, "" when none. */
    val value: String get() = values.map { it.value }.filterNot { AppUtil.isNull(it) }.joinToString(", ")

    /** The stored yyyy-MM-dd date, or today when none is stored or it does not parse. */
    fun getSelectedDate(context: Context): Calendar {
        val calendar = AppUtil.getCalendarInstance(context)
        if (isValueSet) {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Parsing in the calendar's own zone keeps a stored date on the same calendar day in
            // that zone.
            format.timeZone = calendar.timeZone
            try {
                // On a ParseException the calendar keeps the current time it started with.
                calendar.time = format.parse(values[0].value)
            } catch (ignored: ParseException) {
            }
        }
        return calendar
    }

    /** Whether the property is listed on the member's own profile; onboarding lists only its flagged ones. */
    fun showMemberProperty(onboarding: Boolean) = !onboarding || displayOnboarding()

    fun createCustomPropertyItem(): CustomPropertyItem {
        // The subtitle is the value when one is set, otherwise the placeholder, and the
        // description only when the placeholder is empty.
        val subtitle = if (isValueSet) value else if (placeholder.isEmpty()) description else placeholder
        // A required property's label gets a trailing " *", and the last argument stays true while
        // no value is set.
        return CustomPropertyItem(if (isRequired) "$label *" else label, subtitle, this, false, isRequired, !isValueSet)
    }
}
