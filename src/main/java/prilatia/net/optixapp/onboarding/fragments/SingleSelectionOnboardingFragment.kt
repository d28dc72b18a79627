/*
 * Shows a property's options as a list with one choice or, when a subclass overrides multiple to
 * true, several, and saves the chosen option texts. buildPage seeds the chosen set from the
 * property's stored indexes before the list appears, each click then edits that set, and saveInfo
 * sends the options whose text is in it. Options are matched by their text, so two options with
 * equal text are saved together.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.R
import prilatia.net.optixapp.onboarding.Adapter.OnboardingSelectionOptionsAdapter
import prilatia.net.optixapp.onboarding.Adapter.OnboardingSelectionOptionsAdapter.SelectionOptionItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/**
 * A property of the venue answered with one of its options.
 */
open class SingleSelectionOnboardingFragment : ProfileOnboardingFragment(), OnboardingSelectionOptionsAdapter.ProfileOptionEvents {

    protected open val multiple = false

    /** The chosen option texts, in option order. */
    private val chosen = LinkedHashSet<String>()

    /**
     * Throws when the page has no property; buildOnBoardingPageData sets one on every selection
     * page.
     */
    private val property get() = pageData.property!!

    override fun title() = property.label to getString(if (multiple) R.string.onboarding_multi_description else R.string.onboarding_single_description)

    override fun buildPage() {
        val selected = property.selectedValueIndexes
        val options = property.optionList
        selected.forEach { chosen.add(options[it]) }
        showOptions(options.mapIndexed { i, title -> SelectionOptionItem(title, i in selected) },
            if (multiple) OnboardingSelectionOptionsAdapter.MULTI_SELECTION_ITEM else OnboardingSelectionOptionsAdapter.SINGLE_SELECTION_ITEM)
    }

    override fun onOptionItemClicked(item: SelectionOptionItem, selected: Boolean) {
        if (!multiple) chosen.clear()
        if (selected) chosen.add(item.title) else chosen.remove(item.title)
    }

    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        // Filtering optionList rather than copying chosen keeps option order: clicks on C then A
        // save [A, C].
        saveProperty(property, property.optionList.filter { it in chosen })
    }

    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = SingleSelectionOnboardingFragment().withPage(assets, pageData)
    }
}
