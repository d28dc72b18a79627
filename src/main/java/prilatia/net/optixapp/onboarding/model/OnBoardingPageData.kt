/*
 * Describes a single onboarding page and builds the ordered list of pages a member still has to
 * complete. Each page is parcelled field by field so it can be put in a Bundle or Intent.
 * buildOnBoardingPageData skips any section the assets mark as originally set, and addProfilePages
 * turns one section's shown fields and onboarding custom properties into pages, leaving the
 * section out entirely when it has nothing to show.
 */
package prilatia.net.optixapp.onboarding.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.Property.Companion.PropertyInputType

/**
 * One page of the onboarding pager. pageType picks the page: 0 public and 1 private profile
 * fields, 2 a text property, 3 skills, 4 profile image, 5 long text, 6 single and 7 multiple choice
 * property, 8 the private part's welcome, 9 plan, 10 payment method. pageProgressValue is the
 * page's weight in the progress bar; property is set on property pages.
 */
class OnBoardingPageData(
    val pageType: Int,
    val pageProgressValue: Int,
    val isPublic: Boolean,
    val property: Property? = null
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order without the
     * other mixes up the values. A byte of 1 becomes true.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readByte().toInt() == 1,
        parcel.readParcelable(Property::class.java.classLoader))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(pageType)
        dest.writeInt(pageProgressValue)
        dest.writeByte(if (isPublic) 1 else 0)
        // A null property is written as well and read back as null on pages without one.
        dest.writeParcelable(property, flags)
    }

    override fun describeContents() = 0

    companion object {
        const val PAGE_PUBLIC_DETAILS = 0
        const val PAGE_PRIVATE_DETAILS = 1
        const val PAGE_TEXT_PROPERTY = 2
        const val PAGE_SKILLS = 3
        const val PAGE_IMAGE = 4
        const val PAGE_MULTILINE_PROPERTY = 5
        const val PAGE_SINGLE_SELECTION = 6
        const val PAGE_MULTI_SELECTION = 7
        const val PAGE_PRIVATE_WELCOME = 8
        const val PAGE_PLAN = 9
        const val PAGE_PAYMENT = 10

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnBoardingPageData> {
            override fun createFromParcel(parcel: Parcel) = OnBoardingPageData(parcel)
            override fun newArray(size: Int): Array<OnBoardingPageData?> = arrayOfNulls(size)
        }

        /**
         * The pages still to fill in, in section order: public profile, private profile, plan,
         * payment method.
         */
        @JvmStatic
        fun buildOnBoardingPageData(context: Context, assets: OnBoardingAssets): ArrayList<OnBoardingPageData> {
            val pages = ArrayList<OnBoardingPageData>()
            if (!assets.publicUserDetailsOriginallySet) addProfilePages(context, assets, true, pages)
            if (!assets.privateUserDetailsOriginallySet) addProfilePages(context, assets, false, pages)
            // Plan and payment pages belong to no profile section, so isPublic is false, and each
            // weighs 1 in progress.
            if (OnBoardingAssets.isPlanRequiredAndNotOriginallySet(assets)) pages.add(OnBoardingPageData(PAGE_PLAN, 1, false))
            if (OnBoardingAssets.isPaymentRequiredAndNotOriginallySet(assets)) pages.add(OnBoardingPageData(PAGE_PAYMENT, 1, false))
            return pages
        }

        private fun addProfilePages(context: Context, assets: OnBoardingAssets, isPublic: Boolean, pages: ArrayList<OnBoardingPageData>) {
            val status = assets.memberStatus
            // Whether a built-in field is shown on onboarding in this section for the member's
            // status.
            fun shown(type: ProfileItemType) = ProfileOptions.displayField(context, type, isPublic, true, status)
            val groups = if (isPublic) assets.publicCustomPropertyGroups else assets.privateCustomPropertyGroups
            // Groups with null properties count as empty; only properties marked for onboarding
            // become pages.
            val properties = groups.flatMap { it.properties ?: arrayListOf() }.filter { it.displayOnboarding() }
            val fields = ProfileItemType.values().filter { it != ProfileItemType.SKILLS && it != ProfileItemType.IMAGE && shown(it) }
            // A section with no shown fields, properties, skills or image adds no pages, not even
            // the private welcome.
            if (fields.isEmpty() && properties.isEmpty() && !shown(ProfileItemType.SKILLS) && !shown(ProfileItemType.IMAGE)) return

            // The welcome page weighs 0, so it adds no progress.
            if (!isPublic) pages.add(OnBoardingPageData(PAGE_PRIVATE_WELCOME, 0, false))
            // All shown built-in fields share one details page; skills, image and each custom
            // property get their own pages, in that order.
            if (fields.isNotEmpty()) pages.add(OnBoardingPageData(if (isPublic) PAGE_PUBLIC_DETAILS else PAGE_PRIVATE_DETAILS, 1, isPublic))
            if (shown(ProfileItemType.SKILLS)) pages.add(OnBoardingPageData(PAGE_SKILLS, 1, isPublic))
            if (shown(ProfileItemType.IMAGE)) pages.add(OnBoardingPageData(PAGE_IMAGE, 1, isPublic))
            for (property in properties) {
                // Long text, single choice and multiple choice properties get their own page
                // types; any other input type is a plain text page. For example, a private section
                // with only a SELECT and then a TEXT property yields the welcome page (type 8,
                // weight 0), then type 6, then type 2.
                val type = when (property.inputType) {
                    PropertyInputType.TEXT_AREA -> PAGE_MULTILINE_PROPERTY
                    PropertyInputType.SELECT -> PAGE_SINGLE_SELECTION
                    PropertyInputType.MULTIPLE -> PAGE_MULTI_SELECTION
                    else -> PAGE_TEXT_PROPERTY
                }
                pages.add(OnBoardingPageData(type, 1, isPublic, property))
            }
        }
    }
}
