/*
 * Parses a profile field list from JSON, and its companion turns a user's profile data into list
 * rows for showing or editing, writes edited rows back and validates them. Each field's behaviour
 * comes from speciality keys, built from the ProfileItemType.toSpecialty() base key plus a suffix
 * such as ".is_required". addUserPropertyItems asks displayField whether each field type should
 * appear, then builds the row with getUserPropertyItem. After editing, rows go back through
 * validateItem and storeValueToUserDetail. A row holds a list of options and a list of selected
 * indexes: one option carrying the raw string for most fields, and one option per venue location
 * for the home location.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context
import org.json.JSONObject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.adapters.HeaderItem
import prilatia.net.optixapp.adapters.MultiOptionItem
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Property.Companion.PropertyInputType
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Holds the profile fields read from the "fields" array of the given JSON, kept in array order.
 */
class ProfileOptions(jsonObject: JSONObject) {

    val profileFields: ArrayList<ProfileField>

    init {

        this.profileFields = ArrayList()

        // optJSONArray gives null when the key is missing or is not an array, and then
        // profileFields stays empty.
        val jsonArray = jsonObject.optJSONArray("fields")
        if (jsonArray != null) {
            val length = jsonArray.length()
            for (i in 0 until length) {
                val childJSONObject = jsonArray.optJSONObject(i)
                profileFields.add(ProfileField(childJSONObject))
            }
        }
    }

    companion object {

        const val DISPLAY_PROFILE = "profile."

        /**
         * Reads the integer speciality "<base key>.order_number", for example
         * "profile.phone.order_number" for PHONE. Rows carry it as their order, and onboarding
         * lists are sorted by it.
         */
        @JvmStatic
        fun fieldOrderNumber(context: Context, fieldType: ProfileItemType): Int{
            return Specialities.with(context).getSpecialityInt(fieldType.toSpecialty() + ".order_number")
        }

        /**
         * Flags like this one depend only on whether the speciality key is present, with no stored
         * value. Here the key is "<base key>.is_editable".
         */
        @JvmStatic
        fun isFieldEditable(context: Context, fieldType: ProfileItemType): Boolean
        {

            return Specialities.with(context).hasSpeciality(fieldType.toSpecialty() + ".is_editable")
        }


        /**
         * True when the "<base key>.is_required" speciality is present. It drives the title
         * asterisk and the required check in validateItem.
         */
        @JvmStatic
        fun isFieldRequired(context: Context, fieldType: ProfileItemType): Boolean
        {
            return Specialities
                .with(context)
                    .hasSpeciality(fieldType.toSpecialty() +
                            ".is_required")
        }

        /**
         * True when the "<base key>.display_onboarding" speciality is present, which marks the
         * field for the onboarding flow.
         */
        @JvmStatic
        fun displayOnOnboarding(context: Context, fieldType: ProfileItemType): Boolean
        {
            return Specialities
                .with(context)
                    .hasSpeciality(fieldType.toSpecialty() +
                                   ".display_onboarding")
        }



        /**
         * True when the "<base key>.display_profile" speciality is present. displayField uses it
         * to split fields between the public and non-public lists.
         */
        @JvmStatic
        fun isFieldPublic(context: Context, fieldType: ProfileItemType): Boolean
        {
            return Specialities
                .with(context)
                    .hasSpeciality(fieldType.toSpecialty() +
                            ".display_profile")
        }

        /**
         * Decides if a field appears in a list. Public lists need a public, editable field, and
         * non-public lists need a non-public, editable field. On onboarding the field must also
         * have display_onboarding, and public lists for active members also need it to be
         * required. Example: public, onboarding, ACTIVE_MEMBER, with PHONE having display_profile,
         * display_onboarding and is_editable but not is_required, gives false.
         */
        @JvmStatic
        fun displayField(context: Context, fieldType: ProfileItemType, isPublic: Boolean, isOnboarding: Boolean, memberStatus:Int): Boolean
        {
            if (isPublic){
                if (isOnboarding){
                    // For active members in the public onboarding list, only required fields are
                    // shown.
                    if (memberStatus == Member.ACTIVE_MEMBER) {
                        if (isFieldPublic(context, fieldType) &&
                            displayOnOnboarding(context, fieldType) &&
                            isFieldEditable(context, fieldType) &&
                            isFieldRequired(context, fieldType)) {

                            return true
                        }
                    }
                    else{
                        // Members of any other status see public onboarding fields whether or not
                        // they are required.
                        if (isFieldPublic(context, fieldType) &&
                            displayOnOnboarding(context, fieldType) &&
                            isFieldEditable(context, fieldType)) {

                            return true
                        }
                    }
                }
                else{
                    // Outside onboarding, a public list shows every field that is public and
                    // editable.
                    if (isFieldPublic(context, fieldType) &&
                        isFieldEditable(context, fieldType)) {
                        return true
                    }
                }
            }
            else{
                if (isOnboarding){
                    if (memberStatus == Member.ACTIVE_MEMBER) {
                        if (!isFieldPublic(context, fieldType) &&
                            displayOnOnboarding(context, fieldType) &&
                            isFieldEditable(context, fieldType) &&
                            isFieldRequired(context, fieldType)) {
                        }
                    }else{
                        if (!isFieldPublic(context, fieldType) &&
                            displayOnOnboarding(context, fieldType) &&
                            isFieldEditable(context, fieldType)) {
                        }
                    }

                    // The result for a non-public onboarding list comes from this check alone,
                    // whatever the memberStatus is.
                    if (!isFieldPublic(context, fieldType) &&
                        displayOnOnboarding(context, fieldType) &&
                        isFieldEditable(context, fieldType)) {

                        return true
                    }
                }
                else{
                    // Outside onboarding, a non-public list shows every editable field that is not
                    // public.
                    if (!isFieldPublic(context, fieldType) &&
                        isFieldEditable(context, fieldType)) {
                        return true
                    }
                }
            }
            // Every combination not matched above hides the field.
            return false
        }

        /**
         * Builds the rows for a profile screen as a mixed list of HeaderItem, PropertyItem and
         * MultiOptionItem. Email, home location, phone, city, company and title come first, under
         * a profile header. Skills, bio, a social accounts header and LinkedIn follow. skipEmpty
         * only filters those first six fields.
         */
        fun addUserPropertyItems(
                context: Context,
                userDetail: UserDetail?,
                highlightRequiredField: Boolean,
                isPublic: Boolean,
                skipEmpty: Boolean = false,
                isOnboarding: Boolean,
                memberStatus: Int
        ): List<Any> {

            val profileItems = ArrayList<PropertyItem>()
            // With no user detail there is nothing to show, so the list is empty and no headers
            // are added.
            if (userDetail == null) {
                return profileItems
            }

            if (displayField(context, ProfileItemType.EMAIL, isPublic, isOnboarding, memberStatus )){
                val item = getUserPropertyItem(context,userDetail,ProfileItemType.EMAIL,highlightRequiredField, false, false)
                // With skipEmpty, a row whose selectedValuesAsString is blank is dropped.
                // Otherwise every displayed field is kept, even when it is empty.
                if (!skipEmpty || !item.selectedValuesAsString.isBlank()) {
                    profileItems.add(item)
                }
            }

            if (displayField(context, ProfileItemType.HOME_LOCATION, isPublic, isOnboarding, memberStatus)){
                val item = getUserPropertyItem(context,userDetail,ProfileItemType.HOME_LOCATION,highlightRequiredField, false, false)
                if (!skipEmpty || !item.selectedValuesAsString.isBlank()) {
                    profileItems.add(item)
                }
            }

            if (displayField(context, ProfileItemType.PHONE, isPublic, isOnboarding, memberStatus)){
                val item = getUserPropertyItem(context,userDetail,ProfileItemType.PHONE,highlightRequiredField, false, false)
                if (!skipEmpty || !item.selectedValuesAsString.isBlank()) {
                    profileItems.add(item)
                }
            }

            if (displayField(context, ProfileItemType.CITY, isPublic, isOnboarding, memberStatus)){
                val item = getUserPropertyItem(context,userDetail,ProfileItemType.CITY,highlightRequiredField, false, false)
                if (!skipEmpty || !item.selectedValuesAsString.isBlank()) {
                    profileItems.add(item)
                }
            }

            if (displayField(context, ProfileItemType.COMPANY, isPublic, isOnboarding, memberStatus)){
                val item = getUserPropertyItem(context,userDetail,ProfileItemType.COMPANY,highlightRequiredField, false, false)
                if (!skipEmpty || !item.selectedValuesAsString.isBlank()) {
                    profileItems.add(item)
                }
            }

            if (displayField(context, ProfileItemType.TITLE, isPublic, isOnboarding, memberStatus)){
                val item = getUserPropertyItem(context,userDetail,ProfileItemType.TITLE,highlightRequiredField, false, false)
                if (!skipEmpty || !item.selectedValuesAsString.isBlank()) {
                    profileItems.add(item)
                }
            }

            // profileItems holds only PropertyItem, so rows are gathered there first and then
            // moved into this list, after any header.
            val profileItemList = ArrayList<Any>()

            // The profile header is added only outside onboarding, and only when at least one of
            // the six rows above made it in.
            if (!isOnboarding && profileItems.size > 0) {
                val profileHeaderItem = HeaderItem(context.getString(R.string.profile_section_title))
                profileItemList.add(profileHeaderItem)
            }

            profileItemList.addAll(profileItems)

            // Skills appear only outside onboarding. They are built as a MultiOptionItem from
            // userDetail.skillsAsList rather than through getUserPropertyItem. Their title is a
            // fixed string that gets " *" when the field is required.
            if (!isOnboarding && displayField(context, ProfileItemType.SKILLS, isPublic, isOnboarding, memberStatus)){

                    val isEditable = isFieldEditable(context, ProfileItemType.SKILLS)
                    val isRequired = isFieldRequired(context, ProfileItemType.SKILLS)
                    val order = fieldOrderNumber(context, ProfileItemType.SKILLS)

                    val skillsPropertyItem = MultiOptionItem(
                            if (isRequired) "Skills *" else "Skills",
                            ArrayList(userDetail.skillsAsList),
                            R.drawable.ic_skills,
                            isEditable,
                            isRequired,
                            highlightRequiredField,
                            order
                    )

                    profileItemList.add(skillsPropertyItem)
            }


            // Bio appears only outside onboarding, and it is added even when empty, whatever
            // skipEmpty says.
            if (!isOnboarding && displayField(context, ProfileItemType.BIO, isPublic, isOnboarding, memberStatus)){
                val item = getUserPropertyItem(context,userDetail,ProfileItemType.BIO,highlightRequiredField, false, false)
                profileItemList.add(item)
            }

            // The social accounts header is added under the same condition as the LinkedIn row
            // below, but only outside onboarding.
            if (!isOnboarding && displayField(context, ProfileItemType.LINKEDIN, isPublic, isOnboarding, memberStatus)){
                val socialAccountsHeaderItem = HeaderItem(context.getString(R.string.profileSocialAccountsTitle))

                profileItemList.add(socialAccountsHeaderItem)
            }

            // LinkedIn is the only field after the first six that can also appear on onboarding.
            if (displayField(context, ProfileItemType.LINKEDIN, isPublic, isOnboarding, memberStatus)) {
                val item = getUserPropertyItem(
                    context,
                    userDetail,
                    ProfileItemType.LINKEDIN,
                    highlightRequiredField,
                    false,
                    false
                )
                profileItemList.add(item)
            }

            // On onboarding no headers or MultiOptionItem are added, so the cast holds. sortedWith
            // is stable, so fields with equal order numbers keep the order they were added in.
            if (isOnboarding){
                // During onboarding only property items are listed; order them by their configured order number
                return profileItemList.sortedWith(compareBy<Any> { (it as PropertyItem).order })
            }

            return profileItemList
        }

        /**
         * Builds a single PropertyItem for one field: the title from a string resource, the
         * subtitle as the empty-state or hint text, an icon, an input type and the options.
         * userDetail may be null, and then the value is null and the item is flagged as empty.
         * forceNonEditable makes the item non-editable whatever the speciality says.
         */
        fun getUserPropertyItem(context: Context, userDetail: UserDetail?, profileItemType: ProfileItemType, highlightRequiredField: Boolean, forceNonEditable: Boolean = false, hideRequiredAsterisk: Boolean = false): PropertyItem {
            val isEditable = !forceNonEditable && isFieldEditable(context, profileItemType)  // You cannot edit Profile properties if they are set to forceNonEditable
            var isRequired = isFieldRequired(context, profileItemType)
            val order = fieldOrderNumber(context, profileItemType)

            var title = when (profileItemType) {
                ProfileItemType.IMAGE -> context.getString(R.string.profileOptionImage)
                ProfileItemType.HOME_LOCATION -> context.getString(R.string.profileOptionHomeLocation)
                ProfileItemType.TITLE -> context.getString(R.string.profileOptionPosition)
                ProfileItemType.COMPANY -> context.getString(R.string.profileOptionCompany)
                ProfileItemType.PHONE -> context.getString(R.string.profileOptionPhone)
                ProfileItemType.CITY -> context.getString(R.string.profileOptionCity)
                ProfileItemType.BIO -> context.getString(R.string.profileOptionDescription)
                ProfileItemType.SKILLS -> context.getString(R.string.profileOptionSkills)
                ProfileItemType.LINKEDIN -> context.getString(R.string.profileOptionConnectLinkedIn)
                ProfileItemType.EMAIL -> context.getString(R.string.profileOptionEmail)
            }
            // The " *" suffix is added only when the field is required and hideRequiredAsterisk is
            // false, so "Phone" becomes "Phone *".
            if (!hideRequiredAsterisk) {
                title += if (isRequired) " *" else ""
            }
            val subTitle = when (profileItemType) {
                ProfileItemType.IMAGE -> context.getString(R.string.profileOptionImage_hint)
                ProfileItemType.HOME_LOCATION -> context.getString(R.string.profileOptionNoHomeLocation)
                ProfileItemType.TITLE -> context.getString(R.string.profileOptionNoPosition)
                ProfileItemType.COMPANY -> context.getString(R.string.profileOptionNoCompany)
                ProfileItemType.PHONE -> context.getString(R.string.profileOptionNoPhone)
                ProfileItemType.CITY -> context.getString(R.string.profileOptionNoCity)
                ProfileItemType.BIO -> context.getString(R.string.profileOptionNoDescription)
                ProfileItemType.SKILLS -> context.getString(R.string.profileOptionSkills_hint)
                ProfileItemType.LINKEDIN -> context.getString(R.string.profileOptionNoConnectLinkedIn)
                ProfileItemType.EMAIL -> context.getString(R.string.profileOptionEmail_hint)
            }

            // SKILLS and IMAGE get 0 in place of a drawable id.
            val icon = when (profileItemType) {
                ProfileItemType.SKILLS -> 0
                ProfileItemType.HOME_LOCATION -> R.drawable.ic_phone
                ProfileItemType.PHONE -> R.drawable.ic_phone
                ProfileItemType.COMPANY -> R.drawable.ic_company
                ProfileItemType.BIO -> R.drawable.ic_bio
                ProfileItemType.TITLE -> R.drawable.ic_position
                ProfileItemType.CITY -> R.drawable.ic_city
                ProfileItemType.LINKEDIN -> R.drawable.ic_linkedin
                ProfileItemType.IMAGE -> 0
                ProfileItemType.EMAIL -> R.drawable.ic_email_notification
            }
            val profileItemInputType = when (profileItemType) {
                ProfileItemType.SKILLS -> PropertyInputType.TEXT
                ProfileItemType.IMAGE -> PropertyInputType.TEXT
                ProfileItemType.HOME_LOCATION -> PropertyInputType.SELECT
                ProfileItemType.TITLE -> PropertyInputType.TEXT
                ProfileItemType.COMPANY -> PropertyInputType.TEXT
                ProfileItemType.CITY -> PropertyInputType.TEXT
                ProfileItemType.BIO -> PropertyInputType.TEXT_AREA
                ProfileItemType.LINKEDIN -> PropertyInputType.TEXT
                ProfileItemType.PHONE -> PropertyInputType.TEL
                ProfileItemType.EMAIL -> PropertyInputType.EMAIL
            }
            // Every field is read as a string. HOME_LOCATION holds the location id in string form,
            // which is matched against the venue location ids below.
            var value: String? = when (profileItemType) {
                ProfileItemType.SKILLS -> userDetail?.skills
                ProfileItemType.IMAGE -> userDetail?.image
                ProfileItemType.HOME_LOCATION -> userDetail?.homeLocationId
                ProfileItemType.TITLE -> userDetail?.title
                ProfileItemType.COMPANY -> userDetail?.company
                ProfileItemType.CITY -> userDetail?.city
                ProfileItemType.BIO -> userDetail?.bio
                ProfileItemType.LINKEDIN -> userDetail?.linkedin
                ProfileItemType.PHONE -> userDetail?.phone
                ProfileItemType.EMAIL -> userDetail?.email
            }

            val propertyOptions = ArrayList<PropertyOption>()
            val selectedOptions = ArrayList<Int>()
            // HOME_LOCATION gets one option per venue location, indexed by its position. The
            // selected index is added before the option, so count() is still that option's index.
            // Example: locations with ids 5, 7 and 9 and the value "7" give options 0, 1 and 2
            // with selectedOptions [1]. With no venue locations loaded, the item has no options
            // and no selection.
            when (profileItemType) {
                ProfileItemType.HOME_LOCATION -> {
                    val venueLocations = APIVenueService.venueLocations
                    venueLocations?.forEach {
                        if (it.locationId.toString() == value) {
                            selectedOptions.add(propertyOptions.count())
                        }
                        propertyOptions.add(PropertyOption(it.locationId, -1, it.name, propertyOptions.count()))
                    }
                }
                else -> {
                    // Other fields get one option at index 0 that is always selected, holding the
                    // value, or "" when AppUtil.isNull treats it as empty.
                    var propVal = if (AppUtil.isNull(value)) "" else value!!
                    propertyOptions.add(PropertyOption(0, -1, propVal, 0))
                    selectedOptions.add(0)
                }
            }
            // AppUtil.isNull(value) is passed as the item's empty flag, while the selection above
            // is always present except for home location.
            return PropertyItem(profileItemType.type, title, subTitle, icon, isEditable, isRequired, highlightRequiredField, AppUtil.isNull(value), profileItemInputType, propertyOptions, selectedOptions, order)
        }

        /**
         * Writes an edited row back into the matching UserDetail property, the inverse of
         * getUserPropertyItem. With exactly one selected option, its value is stored. For
         * HOME_LOCATION the option's propertyOptionId is stored instead, so selecting location 7
         * stores "7". With zero or several selections, "" is stored. A null userDetail leaves
         * nothing written.
         */
        fun storeValueToUserDetail(userDetail: UserDetail?, propertyItem: PropertyItem, type: ProfileItemType) {
            var value: String
            value = if (propertyItem.selectedOptions.count() == 1) {
                val option = propertyItem.propertyOptions[propertyItem.selectedOptions.get(0)]
                when (type) {
                    ProfileItemType.HOME_LOCATION -> option.propertyOptionId.toString()
                    else -> option.value
                }
            } else {
                ""
            }
            when (type){
                ProfileItemType.SKILLS -> userDetail?.skills = value
                ProfileItemType.IMAGE -> userDetail?.image = value
                ProfileItemType.HOME_LOCATION -> userDetail?.homeLocationId = value
                ProfileItemType.TITLE -> userDetail?.title = value
                ProfileItemType.COMPANY -> userDetail?.company = value
                ProfileItemType.CITY -> userDetail?.city = value
                ProfileItemType.BIO -> userDetail?.bio = value
                ProfileItemType.LINKEDIN -> userDetail?.linkedin = value
                ProfileItemType.PHONE -> userDetail?.phone = value
                ProfileItemType.EMAIL -> userDetail?.email = value
            }
        }

        /**
         * Returns an error message for the row, or null when it passes. A required field fails
         * when nothing is selected. For fields other than HOME_LOCATION, it also fails when the
         * first selected option's value is empty. A home location therefore only needs some
         * selection. The required check runs first, so an empty required phone reports the
         * required message, not the format message.
         */
        fun validateItem(context: Context, propertyItem: PropertyItem, type: ProfileItemType): String? {
            val isRequired = isFieldRequired(context, type)
            if(isRequired &&
                    (propertyItem.selectedOptions.count() == 0 ||
                    (type != ProfileItemType.HOME_LOCATION &&
                    AppUtil.isNull(propertyItem.propertyOptions[propertyItem.selectedOptions[0]].value)))) {
                return when (type) {
                    ProfileItemType.SKILLS -> context.getString(R.string.profileValidationError_requireSkills)
                    ProfileItemType.IMAGE -> context.getString(R.string.profileValidationError_requireImage)
                    ProfileItemType.HOME_LOCATION -> context.getString(R.string.profileValidationError_requireHomeLocation)
                    ProfileItemType.TITLE -> context.getString(R.string.R_string_profileValidationError_requireTitle)
                    ProfileItemType.COMPANY -> context.getString(R.string.R_string_profileValidationError_requireCompany)
                    ProfileItemType.CITY -> context.getString(R.string.profileValidationError_requireCity)
                    ProfileItemType.BIO -> context.getString(R.string.R_string_profileValidationError_requireBio)
                    ProfileItemType.LINKEDIN -> context.getString(R.string.R_string_profileValidationError_requireLinkedIn)
                    ProfileItemType.PHONE -> context.getString(R.string.R_string_profileValidationError_requirePhone)
                    ProfileItemType.EMAIL -> context.getString(R.string.profileValidationError_requireEmail)
                }
            }

            // The phone format is checked whether or not the field is required, and blank phone
            // values are skipped here.
            if (propertyItem.selectedOptions.count() > 0) {
                val option = propertyItem.propertyOptions[propertyItem.selectedOptions[0]]
                val value = option.value
                if(type == ProfileItemType.PHONE && !value.isNullOrBlank() &&
                        !AppUtil.validatePhoneStringPattern(value)){
                    return context.getString(R.string.TextInputDialog_text_phone_validation_error)
                }
            }

            return null
        }

        /**
         * The type number is what PropertyItem carries, through profileItemType.type, and fromInt
         * maps it back to a constant.
         */
        enum class ProfileItemType constructor(val type: Int) {
            HOME_LOCATION(1),
            TITLE(2),
            BIO(3),
            SKILLS(4),
            COMPANY(5),
            CITY(6),
            LINKEDIN(7),
            PHONE(8),
            IMAGE(9),
            EMAIL(10);

            /**
             * Gives the base speciality key that the companion's lookups extend with a suffix.
             * HOME_LOCATION uses the "primary_location" key.
             */
            fun toSpecialty(): String {
                return when (this){

                    HOME_LOCATION -> "profile.primary_location"
                    TITLE -> "profile.title"
                    BIO -> "profile.bio"
                    SKILLS -> "profile.skills"
                    COMPANY -> "profile.company"
                    CITY -> "profile.city"
                    LINKEDIN -> "profile.linkedin"
                    PHONE -> "profile.phone"
                    IMAGE -> "profile.image"
                    EMAIL -> "profile.email"
                }

            }
            companion object {
                /**
                 * first throws NoSuchElementException when no constant has the given number. For
                 * example, fromInt(8) gives PHONE and fromInt(11) throws.
                 */
                fun fromInt(value: Int): ProfileItemType = values().first { it.type == value }
            }
        }
    }


}
