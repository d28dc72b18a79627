/*
 * Builds one of two forms and saves it. When the page carries a property, a single text field
 * edits that property's value and saving hands the trimmed text to saveProperty. Otherwise every
 * profile field shown for this section, except skills and image, gets a text field or, for home
 * location, a choice field. buildPage records each one in profileFields with its item and view,
 * and saveInfo later reads the views back into those items, validates them and stores them into
 * the user details.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import prilatia.net.optixapp.R
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType
import prilatia.net.optixapp.dataModels.Property.Companion.PropertyInputType
import prilatia.net.optixapp.dataModels.PropertyOption
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/**
 * The public or private profile fields shown on onboarding, or one text property of the venue.
 */
open class UserDetailsOnboardingFragment : ProfileOnboardingFragment() {

    /**
     * Ties a profile field type to the item that is validated and stored and to the view its value
     * is read back from.
     */
    private class Field(val type: ProfileItemType, val item: PropertyItem, val view: View)

    private val profileFields = ArrayList<Field>()
    private var valueEditText: EditText? = null

    override fun title(): Pair<String, String> = pageData.property?.let { it.label to it.description }
        ?: if (pageData.isPublic) getString(R.string.onboarding_public_profile_title) to getString(R.string.onboarding_public_profile_description)
        else getString(R.string.onboarding_private_profile_title) to getString(R.string.onboarding_private_profile_description)

    override fun buildPage() {
        pageData.property?.let {
            valueEditText = addTextField(R.id.onboardingPropertyValue, it.label + if (it.isRequired) " *" else "", it.placeholder, it.value, it.textInputType)
            return
        }
        val context = requireContext()
        // Skills and image are left out, and the remaining fields follow ProfileOptions' order
        // numbers.
        ProfileItemType.values()
            .filter { it != ProfileItemType.SKILLS && it != ProfileItemType.IMAGE && ProfileOptions.displayField(context, it, pageData.isPublic, true, assets.memberStatus) }
            .sortedBy { ProfileOptions.fieldOrderNumber(context, it) }
            .forEach { type ->
                val item = ProfileOptions.getUserPropertyItem(context, viewModel.userDetails, type, false)
                // Home location is a choice among the item's options, preselecting its first
                // selected option or -1 when none is selected.
                val view = if (type == ProfileItemType.HOME_LOCATION) {
                    addChoiceField(R.id.onboardingHomeLocation, item.title, item.getOptionsAsStringArray(), item.selectedOptions.firstOrNull() ?: -1)
                } else {
                    // Text fields pick a keyboard from the item's input type; anything that is not
                    // phone, email or long text gets capitalised words.
                    addTextField(fieldId(type), item.title, item.subtitle, item.getSelectedValuesAsString(), when (item.inputType) {
                        PropertyInputType.TEL -> InputType.TYPE_CLASS_PHONE
                        PropertyInputType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        PropertyInputType.TEXT_AREA -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    })
                }
                profileFields.add(Field(type, item, view))
            }
    }

    /**
     * Maps a field type to its view id; every type not named in the branches, email among them,
     * gets R.id.onboardingEmail.
     */
    private fun fieldId(type: ProfileItemType) = when (type) {
        ProfileItemType.TITLE -> R.id.onboardingTitle
        ProfileItemType.BIO -> R.id.onboardingBio
        ProfileItemType.COMPANY -> R.id.onboardingCompany
        ProfileItemType.CITY -> R.id.onboardingCity
        ProfileItemType.LINKEDIN -> R.id.onboardingLinkedin
        ProfileItemType.PHONE -> R.id.onboardingPhone
        else -> R.id.onboardingEmail
    }

    /** Every field is checked before anything is sent: one refused field stops the save. */
    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        // A property page saves only its one text: text that is blank after trimming becomes an
        // empty list.
        pageData.property?.let { property ->
            return saveProperty(property, listOfNotNull(valueEditText?.text?.toString()?.trim()?.ifEmpty { null }))
        }
        val detail = viewModel.userDetails ?: return nextFragment()
        for (field in profileFields) {
            val view = field.view
            if (view is Spinner) {
                // Spinner position 0 is stored as no choice and position p as option p - 1, so
                // position 3 selects option 2.
                field.item.selectedOptions = if (view.selectedItemPosition > 0) arrayListOf(view.selectedItemPosition - 1) else arrayListOf()
            } else {
                // The typed text replaces the item's options as a single option, selected at index
                // 0, which is the form validateItem and storeValueToUserDetail receive.
                field.item.propertyOptions = listOf(PropertyOption(0, -1, (view as EditText).text.toString().trim(), 0))
                field.item.selectedOptions = arrayListOf(0)
            }
            // Items already changed by this loop keep their new values even when a later field is
            // refused.
            ProfileOptions.validateItem(requireContext(), field.item, field.type)?.let { return refuse(it) }
        }
        // All stored values go out together in one profile update.
        profileFields.forEach { ProfileOptions.storeValueToUserDetail(detail, it.item, it.type) }
        viewModel.updateExtendedUserProfile(detail)
    }

    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = UserDetailsOnboardingFragment().withPage(assets, pageData)
    }
}
