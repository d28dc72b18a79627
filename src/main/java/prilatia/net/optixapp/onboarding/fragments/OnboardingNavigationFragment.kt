/*
 * Gives each onboarding page a shared layout and one way forward. Subclasses build their fields
 * with inflatePage and the add helpers, and implement saveInfo, which checks and stores the page's
 * input and then calls nextFragment. closeAfterSave decides whether that call advances the
 * container or finishes it. Pages read their assets and page data from the arguments that withPage
 * sets, and reach the hosting OnboardingContainerActivity for navigation, repositories and errors.
 * ProfileOnboardingFragment adds a view model for profile fields, attached from onResume to
 * onPause.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.onboarding.Adapter.OnboardingSelectionOptionsAdapter
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.widgets.DoneButtonLayout

/**
 * A page of the onboarding container. saveInfo stores what the page holds, then moves to the next
 * page, or with closeAfter closes the container.
 */
abstract class OnboardingNavigationFragment : Fragment() {

    /**
     * The page button calls this with false; with true the save should finish the container.
     * Implementations set closeAfterSave before they reach nextFragment.
     */
    abstract fun saveInfo(closeAfter: Boolean)

    /** Whether the save under way closes the container instead of moving on. */
    protected var closeAfterSave = false

    /**
     * Set by inflatePage; fields, pageButton and the add helpers read it, so they must run after
     * it.
     */
    protected lateinit var page: View

    /**
     * Casts on every read, so a host other than OnboardingContainerActivity throws
     * ClassCastException.
     */
    protected val container: OnboardingContainerActivity
        get() = activity as OnboardingContainerActivity

    /**
     * Throws when the arguments lack this key, as they do when the fragment was not made through
     * withPage.
     */
    protected val assets: OnBoardingAssets
        get() = requireArguments().getParcelable(OnboardingContainerActivity.ON_BOARDING_ASSETS)!!

    protected val pageData: OnBoardingPageData
        get() = requireArguments().getParcelable(OnboardingContainerActivity.ON_BOARDING_CURRENT_PAGE_DATA)!!

    protected val fields: LinearLayout
        get() = page.findViewById(R.id.fieldsLayout)

    protected val pageButton: DoneButtonLayout
        get() = page.findViewById(R.id.nextButton)

    fun nextFragment() {
        if (closeAfterSave) container.finish() else container.nextFragment()
    }

    /**
     * A null message or detail becomes an empty string for the container.
     */
    fun showError(code: Int, message: String?, detail: String?) = container.showError(code, message ?: "", detail ?: "")

    protected fun refuse(message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    protected fun loading(on: Boolean) = if (on) pageButton.showLoadingAnimation() else pageButton.hideLoadingAnimation()

    /** The shared page layout; its button saves the page and moves on. */
    protected fun inflatePage(inflater: LayoutInflater, parent: ViewGroup?, title: String, description: String): View {
        page = inflater.inflate(R.layout.fragment_onboarding_page, parent, false)
        page.findViewById<TextView>(R.id.titleTextView).text = title
        page.findViewById<TextView>(R.id.descriptionTextView).text = description
        pageButton.showBlackLine(false)
        pageButton.setPrimaryActionButtonText(getString(R.string.onboarding_next))
        // The button always saves with closeAfter false, so it moves on rather than closing.
        pageButton.setPrimaryButtonClickListener { saveInfo(false) }
        return page
    }

    protected fun addLabel(text: String): TextView = TextView(context).also {
        it.text = text
        // Twelve dp of top padding separates each label from the field above it.
        it.setPadding(0, AppUtil.dpToPixel(12f), 0, 0)
        fields.addView(it)
    }

    protected fun addTextField(id: Int, label: String, hint: String, text: String, inputType: Int): EditText {
        addLabel(label)
        return EditText(context).also {
            it.id = id
            it.hint = hint
            it.inputType = inputType
            it.setText(text)
            fields.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /** A drop-down whose first entry means "none chosen"; selected is an index of options or -1. */
    protected fun addChoiceField(id: Int, label: String, options: List<String>, selected: Int): Spinner {
        addLabel(label)
        return Spinner(context).also {
            it.id = id
            // The prompt at position 0 shifts every option down by one.
            it.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, listOf(getString(R.string.onboarding_choose)) + options)
            // Maps selected -1 to the prompt at position 0, and option index 2 to position 3.
            it.setSelection(selected + 1)
            fields.addView(it)
        }
    }

    protected fun addButton(id: Int, text: String, onClick: () -> Unit): Button = Button(context).also {
        it.id = id
        it.text = text
        it.setOnClickListener { onClick() }
        fields.addView(it)
    }

    protected fun showOptions(items: List<OnboardingSelectionOptionsAdapter.SelectionOptionItem>, type: Int) {
        // The option list takes the place of the field layout instead of sitting beside it.
        page.findViewById<View>(R.id.fieldsLayout).visibility = View.GONE
        page.findViewById<RecyclerView>(R.id.optionsRecyclerView).apply {
            visibility = View.VISIBLE
            layoutManager = LinearLayoutManager(context)
            adapter = OnboardingSelectionOptionsAdapter(this@OnboardingNavigationFragment, items, type)
        }
    }
}

/**
 * A profile page: saves the member's profile fields and custom properties through
 * UserDetailsOnboardingViewModel.
 */
abstract class ProfileOnboardingFragment : OnboardingNavigationFragment(), UserDetailsOnboardingLifeCycle.View {

    /**
     * Created in onCreateView before buildPage, so buildPage and the later callbacks can use it.
     */
    protected lateinit var viewModel: UserDetailsOnboardingLifeCycle.ViewModel

    /** Fills the page below its title. */
    protected abstract fun buildPage()

    protected abstract fun title(): Pair<String, String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each new view builds a new view model from the page arguments and the container's
        // repositories.
        viewModel = UserDetailsOnboardingViewModel(arguments, PrilatiaApplication.instance(requireContext()),
            this.container.userRepository, this.container.venueRepository)
        val (title, description) = title()
        inflatePage(inflater, container, title, description)
        buildPage()
        return page
    }

    override fun onResume() {
        super.onResume()
        // Attached on resume and detached on pause, so view model callbacks reach only a visible
        // page.
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) = loading(refreshing)

    /** A required property left empty is refused. */
    protected fun saveProperty(property: Property, values: List<String>) {
        // A required property with an empty list shows a toast naming the property and stores
        // nothing.
        if (property.isRequired && values.isEmpty()) return refuse(getString(R.string.onboarding_required_value, property.label))
        viewModel.saveCustomProperties(property, ArrayList(values), true, true)
    }
}

/**
 * Puts the assets and page data under the keys that the assets and pageData getters read, and
 * replaces any earlier arguments.
 */
internal fun <T : Fragment> T.withPage(assets: OnBoardingAssets, pageData: OnBoardingPageData): T = apply {
    arguments = Bundle().apply {
        putParcelable(OnboardingContainerActivity.ON_BOARDING_ASSETS, assets)
        putParcelable(OnboardingContainerActivity.ON_BOARDING_CURRENT_PAGE_DATA, pageData)
    }
}
