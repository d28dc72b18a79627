/*
 * Builds the menu screen's dynamic content and warning badges. Venue extension links and canvases
 * of type MOBILE_MORE_SCREEN are fetched, then kept in companion lists shared by every instance.
 * onViewAttached stores the view, shows badge counts at once and listens on RxBus for changes.
 * After a fetch finishes, the view rebuilds its menu by reading those lists back through
 * getExtensions and getMoreCanvasList. onViewDetached hands the subscriptions to RxUtils.clear and
 * drops the view, so any later result reaches no screen.
 */
package prilatia.net.optixapp.menu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.dataModels.ExtensionLink
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.Workspace
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

/**
 * View model for the menu screen.
 */
class MenuViewModel(
    private val app: PrilatiaApplication,
    private val connectRepository: ConnectRepository,
    private val bookingRepository: BookingsRepository,
    private val userRepository: UserRepository,
    private val venueRepository: VenueRepository,
    private val paymentRepository: PaymentRepository,
    private val plansRepository: PlansRepository
) : MenuLifecycle.ViewModel {

    /**
     * Every use goes through ?., so work that finishes after detach updates nothing.
     */
    private var view: MenuLifecycle.View? = null
    /**
     * Holds both the fetch and the bus subscription so that one clear on detach covers them.
     */
    private val disposable = CompositeDisposable()
    private val onBoardingRequestManager =
        OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository)

    companion object {
        // Shared by all view model instances
        private var extensionLinks: ArrayList<ExtensionLink>? = null
        // Holds only canvases of type MOBILE_MORE_SCREEN, never the whole canvas list.
        private var moreCanvasList: ArrayList<CanvasInfoQuery.AppCanvase>? = null

        // Replaces the contents rather than adding to them. The list object is reused when it
        // exists, so a list already returned by getExtensions shows the new links.
        fun addToExtensionLinks(venue: Venue) {
            extensionLinks = if (extensionLinks == null) {
                ArrayList()
            } else {
                extensionLinks!!.clear()
                extensionLinks
            }?.apply { addAll(venue.extensionLinks) }
        }

        // Also replaces the contents. For example, a list of three canvases with one
        // MOBILE_MORE_SCREEN entry leaves exactly one item here.
        fun addToMoreCanvasList(canvasList: List<CanvasInfoQuery.AppCanvase>) {
            moreCanvasList =
                    if (moreCanvasList == null) {
                        ArrayList()
                    } else {
                        moreCanvasList!!.clear()
                        moreCanvasList
                    }?.apply {
                canvasList.forEach {
                    if ((it.type() == "MOBILE_MORE_SCREEN"))
                        add(it)
                }
            }
        }
    }

    /**
     * Creates the shared lists only if they are missing, so a new instance keeps the links and
     * canvases loaded by an earlier one.
     */
    init {
        if (extensionLinks == null) {
            extensionLinks = ArrayList()
        }
        if (moreCanvasList == null) {
            moreCanvasList = ArrayList()
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the callback is not a MenuLifecycle.View.
        view = callback as MenuLifecycle.View
        // Badges come from stored counts right away instead of waiting for the first bus event.
        loadWarningBadges()
        subscribeOnDataChanges()
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        view = null
    }

    override fun getExtensionsFromServer() {
        disposable.add(
            venueRepository.getVenue(false)
                .flatMap {
                    // The links are stored before the canvas request runs. If that request fails,
                    // the links are already updated and the menu is rebuilt from them.
                    addToExtensionLinks(it)
                    venueRepository.getCanvasList().toFlowable()
                }.observeOnMain()
                .subscribe(
                    {
                        // Reached only when both the venue and the canvas requests succeed.
                        addToMoreCanvasList(it)
                        view?.buildNavigationMenu()
                        loadWarningBadges()
                    },
                    {
                        // TODO Handle errors
                        view?.buildNavigationMenu()
                        loadWarningBadges()
                    }
                )
        )

    }

    override fun getExtensions(): List<ExtensionLink> {
        return extensionLinks ?: arrayListOf()
    }

    override fun getMoreCanvasList(): List<CanvasInfoQuery.AppCanvase> {
        return moreCanvasList ?: arrayListOf()
    }

    private fun loadWarningBadges() {
        // Unread messages come from the connect repository, and the other three values are read
        // from persisted storage on the calling thread.
        val unreadMessagesCount = connectRepository.getUnreadMessagesCount()
        val overdueInvoicesCount = PersistenceUtil.getOverdueInvoicesCount(app)
        val unreadPlans = PersistenceUtil.getUnreadPlansCount(app)
        val unverifiedPaymentMethod = PersistenceUtil.getUnverifiedPaymentMethod(app)
        view?.updateWarningBadgesCount(
            unreadMessagesCount,
            overdueInvoicesCount,
            unreadPlans,
            unverifiedPaymentMethod
        )
    }

    /*
    While the view is attached, listen to data changes and notify view accordingly
     */
    private fun subscribeOnDataChanges() {
        // Event types other than those listed are ignored. An uploaded image refreshes only the
        // avatar, not the badges.
        disposable.add(
            RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { data ->
                    when (data) {
                        is Events.ChatMessage -> loadWarningBadges()
                        is Events.PlanNotification -> loadWarningBadges()
                        is Events.InvoiceNotification -> loadWarningBadges()
                        is Events.UnverifiedPaymentNotification -> loadWarningBadges()
                        is Events.ImageUploadedEvent -> view?.showProfileAvatar()
                    }
                }
        )
    }

    override fun bookDesk() {
        // The repository's booking state is passed on with the desk type, so the listing opens for
        // desks. bookRoom does the same for rooms.
        val bookingState = bookingRepository.planDeskBooking()
        view?.openSpacesListing(bookingState, Workspace.BOOKING_TYPE_DESK)
    }

    override fun bookRoom() {
        val bookingState = bookingRepository.planRoomBooking()
        view?.openSpacesListing(bookingState, Workspace.BOOKING_TYPE_ROOM)
    }
}
