/*
 * Edits the member's skills as one comma-separated text field, prefilled from the current user
 * details, and saves the cleaned list back through the view model's extended-profile update. When
 * the skills field is required, an empty list is refused instead of saved.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.text.InputType
import android.widget.EditText
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/**
 * The member's skills, entered separated by commas.
 */
class SkillsOnboardingFragment : ProfileOnboardingFragment() {

    private lateinit var skillsEditText: EditText

    /**
     * Read from ProfileOptions on each access, so it needs the fragment to be attached to a
     * context.
     */
    private val required get() = ProfileOptions.isFieldRequired(requireContext(), ProfileItemType.SKILLS)

    override fun title() = getString(R.string.profileOptionSkills) to getString(R.string.onboarding_skills_description)

    override fun buildPage() {
        skillsEditText = addTextField(R.id.onboardingSkills, getString(R.string.profileOptionSkills) + if (required) " *" else "",
            getString(R.string.profileOptionSkills_hint), viewModel.userDetails?.skillsAsList?.joinToString(", ") ?: "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    }

    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        // Without user details nothing is saved and the page moves on.
        val detail = viewModel.userDetails ?: return nextFragment()
        // Splitting on commas, trimming and dropping blanks turns "a, ,b ," into [a, b], which is
        // then stored as "a,b" without spaces.
        val skills = skillsEditText.text.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (skills.isEmpty() && required) return refuse(getString(R.string.profileValidationError_requireSkills))
        detail.skills = skills.joinToString(",")
        viewModel.updateExtendedUserProfile(detail)
    }

    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = SkillsOnboardingFragment().withPage(assets, pageData)
    }
}
