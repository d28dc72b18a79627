/*
 * Drives one onboarding step where the user fills in profile details and custom properties, using
 * onboarding assets and page data that must be present in the Bundle at construction. Each save
 * goes through the repositories, writes the refreshed values back into the shared
 * OnBoardingAssets, and then tells the attached view to hide its spinner and move to the next
 * fragment. The view is held only between onViewAttached and onViewDetached, and every view call
 * is null-safe, so results that arrive while detached are dropped. All subscriptions share one
 * CompositeDisposable, which is cleared on detach.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class UserDetailsOnboardingViewModel constructor(
        private val intent: Bundle?,
        private val app: PrilatiaApplication,
        private val userRepository: UserRepository,
        private val venueRepository: VenueRepository) : UserDetailsOnboardingLifeCycle.ViewModel {

    /**
     * Declared lateinit but always assigned in init, so getOnBoardingPageData cannot hit an
     * uninitialised value once construction has succeeded.
     */
    private lateinit var onBoardingPageData: OnBoardingPageData
    private val onBoardingAssets: OnBoardingAssets

    /**
     * Null while detached; every callback uses ?. so late results are ignored instead of failing.
     */
    private var view: UserDetailsOnboardingLifeCycle.View? = null

    private var highlightRequiredField: Boolean = false
    /**
     * Collects every repository and RxBus subscription so that onViewDetached can drop them all
     * together.
     */
    private val disposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {
        // The unchecked cast throws ClassCastException if the caller passes a view of any other
        // Lifecycle type.
        this.view = callback as UserDetailsOnboardingLifeCycle.View
    }

    override fun onViewDetached() {
        // Clearing before nulling the view stops pending chains from reaching their success or
        // error handlers after detach.
        RxUtils.clear(disposable)
        this.view = null
    }

    /**
     * Builds a new list on each read, with public groups first and private groups after; the
     * PropertyGroup objects inside are the same instances held by onBoardingAssets.
     */
    override val customPropertyGroups: ArrayList<PropertyGroup>
        get() {
            val propertyGroups = ArrayList<PropertyGroup>()
            propertyGroups.addAll(onBoardingAssets.publicCustomPropertyGroups)
            propertyGroups.addAll(onBoardingAssets.privateCustomPropertyGroups)

            return propertyGroups
        }

    override val userDetails: UserDetail?
        get() = this.onBoardingAssets.userDetail

    override fun getOnBoardingAssets(): OnBoardingAssets {
        return this.onBoardingAssets
    }

    override fun getOnBoardingPageData(): OnBoardingPageData {
        return this.onBoardingPageData
    }

    override fun saveProfileProperty(property: PropertyItem, type: ProfileOptions.Companion.ProfileItemType) {
        // storeValueToUserDetail writes into the assets' UserDetail, which the next line then
        // sends; the !! throws if the assets carry no user detail.
        ProfileOptions.storeValueToUserDetail(userDetails, property, type)
        updateExtendedUserProfile(userDetails!!)
    }

    override fun saveCustomProperties(property: Property, value: String, firstItem: Boolean, lastItem: Boolean) {
        // Wraps the single value in a one-element list, so both overloads share one save path.
        saveCustomProperties(property, arrayListOf(value),firstItem, lastItem)
    }

    /**
     * Callers saving a batch mark the first call to show the spinner and the last to hide it and
     * advance. Each call starts its own independent chain, so navigation follows the completion of
     * the lastItem call only.
     */
    override fun saveCustomProperties(property: Property, valuesList: ArrayList<String>, firstItem: Boolean, lastItem: Boolean) {
        if (firstItem) {
            view?.showRefreshing(true, false)
        }

        // Sequence: save the values, then reload the groups fetched with flag true and copy them
        // into the public groups, then reload with flag false and copy them into the private
        // groups.
        disposable.addAll(userRepository.setCustomProperty(property.propertyId, onBoardingAssets.memberId,
                property.getOptionIds(valuesList), valuesList)
                .flatMap{
                    userRepository.getCustomPropertyGroups(venueRepository.venueId, "venues_members",
                            onBoardingAssets.memberId, true, null)
                }.flatMap { propertyGroups: List<PropertyGroup> ->
                    // Copy the saved values back into the local public properties
                    onBoardingAssets.publicCustomPropertyGroups.forEach { propertyGroup ->
                        propertyGroup.properties?.forEach { currentPublicCustomProperty ->
                            propertyGroups.forEach { updatedPropertyGroup ->
                                updatedPropertyGroup.properties?.forEach { updatedCustomProperty ->
                                    if (updatedCustomProperty.propertyId == currentPublicCustomProperty.propertyId) {
                                        // Matches purely by propertyId across all groups, so a
                                        // property is updated wherever it appears, whatever group
                                        // it sits in.
                                        currentPublicCustomProperty.values = updatedCustomProperty.values
                                    }
                                }
                            }
                        }
                    }
                    // Only begins after the public copy above has run, so both local copies are
                    // refreshed before the subscriber runs.
                    return@flatMap userRepository.getCustomPropertyGroups(venueRepository.venueId, "venues_members",
                            onBoardingAssets.memberId, false, null)
                }.let { it.withDefaultThreading().subscribe({ propertyGroups: List<PropertyGroup> ->
                    // Copy the saved values back into the local private properties
                    onBoardingAssets.privateCustomPropertyGroups.forEach { propertyGroup ->
                        propertyGroup.properties?.forEach { currentPrivateCustomProperty ->
                            propertyGroups.forEach { updatedPropertyGroup ->
                                updatedPropertyGroup.properties?.forEach { updatedCustomProperty ->
                                    if (updatedCustomProperty.propertyId == currentPrivateCustomProperty.propertyId) {
                                        currentPrivateCustomProperty.values = updatedCustomProperty.values
                                    }
                                }
                            }
                        }
                    }
                    // Calls that are not the last leave the spinner visible and stay on this page.
                    if (lastItem) {
                        view?.showRefreshing(false, false)
                        view?.nextFragment()
                    }
                }, { throwable ->
                    handleErrors(throwable)
                })})
    }

    /**
     * Pairs a Property with a mutable list of its string values.
     */
    class ModifiedCustomProperty(var property: Property, var values: ArrayList<String>)

    /**
     * Chain: send the profile, read the current user, then fetch that user's detail by userId. The
     * fetched detail is ignored, and the userDetail argument is what gets stored. Navigation
     * happens only after every step, including the optional account update, succeeds.
     */
    override fun updateExtendedUserProfile(userDetail: UserDetail) {
        view?.showRefreshing(true, false)
        disposable.addAll(userRepository.updateExtendedUserProfile(userDetail)
                .flatMap {
                    // getOrThrow in the next step throws when the optional user is empty, and that
                    // error reaches handleErrors.
                    userRepository.user
                }.flatMap { optionalUser ->
                    userRepository.getUserDetail((optionalUser.getOrThrow()).userId)
                }.let {
                    it.withDefaultThreading().subscribe({
                        // Stores the argument object itself, so later reads of userDetails see
                        // exactly what was sent.
                        onBoardingAssets.userDetail = userDetail
                        // A valid home location is also stored on the user account
                        userDetail.homeLocationId.toIntOrNull()?.let { locationId ->
                                if (locationId > 0) {
                                    // Example: homeLocationId "12" parses to 12, so the account is
                                    // updated and then the view advances; "0", "-3", "" or "abc"
                                    // skip the update and advance at once.
                                    disposable.addAll(userRepository.updateUserAccount(onBoardingAssets.memberId, locationId.toInt())
                                            .let {
                                                it.withDefaultThreading().subscribe(Consumer<Any> {
                                                    view?.showRefreshing(false, false)
                                                    view?.nextFragment()
                                                }, object :
                                                        Consumer<Throwable> {
                                                    override fun accept(throwable: Throwable?) {
                                                        handleErrors(throwable)
                                                    }
                                                })
                                            })
                                } else {
                                    // Here the view advances before the spinner is hidden, which
                                    // is the reverse of the account-update path.
                                    view?.nextFragment()
                                    view?.showRefreshing(false, false)
                                }
                            } ?: run {
                                view?.nextFragment()
                                view?.showRefreshing(false, false)
                            }
                    }, { throwable ->
                        handleErrors(throwable)
                    })
                })
    }

    /**
     * An ApiRequestException passes its code, message and detail to the view; anything else,
     * including null, shows the fixed -999 error. The spinner is hidden in both cases.
     */
    internal fun handleErrors(throwable: Throwable?) {
        if (throwable is ApiRequestException) {
            view?.showError(throwable.code, throwable.errorMessage, throwable.detail)
        } else {
            view?.showError(-999, "Error on setting user details", "Error occurred while saving user details")
        }
        view?.showRefreshing(false, false)
    }

    init {
        // A null Bundle or a missing key fails construction with IllegalArgumentException; assets
        // are checked before page data.
        this.onBoardingAssets = intent?.getParcelable(OnboardingContainerActivity.ON_BOARDING_ASSETS)
                ?: throw IllegalArgumentException("No onboarding asset found")
        this.onBoardingPageData = intent?.getParcelable(OnboardingContainerActivity.ON_BOARDING_CURRENT_PAGE_DATA)
                ?: throw IllegalArgumentException("No onboarding page data found")
    }

    /**
     * Listens on the app-wide RxBus and delivers on the main thread; only ImageUploadedEvent hides
     * the spinner and advances. Because onViewDetached clears this subscription, it must be called
     * again after reattaching.
     */
    override fun subscribeOnDataChanges() {
        disposable.add(RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    run {
                        if (it is Events.ImageUploadedEvent) {
                            view?.showRefreshing(false, false)
                            view?.nextFragment()
                        }
                    }
                })
    }

}
