/*
 * Loads the user's current room and desk bookings, pairs them with workspaces and pushes the
 * result to an attached view. It also cancels and extends bookings. onViewAttached stores the
 * view, starts a load and listens to bus events. onViewDetached clears every subscription in the
 * shared CompositeDisposable and drops the view. The last loaded result is cached in bookings,
 * which saveState and restoreState carry across a Bundle under the "activeBookings" key.
 */
package prilatia.net.optixapp.bookings.active

import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingCancelledEvent
import prilatia.net.optixapp.bookings.model.BookingExtendedEvent
import prilatia.net.optixapp.bookings.model.ExtendedBookingCostInfo
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class ActiveBookingViewModel(
  private val app: PrilatiaApplication,
  private val bookingsRepository: BookingsRepository,
  private val venueRepository: VenueRepository
) : ActiveBookingLifecycle.ViewModel {

  companion object {
    private var LOADING_DELAY_IN_MILLIS = 700
    private val NOW = APIBookingService.MyBookingsTimeFilter.NOW
    private val ROOMS = APIBookingService.MyBookingsCategory.ROOM
    private val DESKS = APIBookingService.MyBookingsCategory.DESK
  }

  /**
   * Holds the last loaded result. It is null while a load is pending or when no booking passed the
   * filters, and the completion handler relies on that to choose the empty state.
   */
  private var bookings: ActiveBookings? = null
  private var view: ActiveBookingLifecycle.View? = null
  private val disposable = CompositeDisposable()

  override fun onViewAttached(callback: Lifecycle.View) {
    this.view = callback as ActiveBookingLifecycle.View
    this.loadActiveBookings(false)
    subscribeToDataChanges()
  }

  override fun onViewDetached() {
    disposable.clear()
    view = null
  }

  override fun getActiveBookings(): ActiveBookings? {
    return bookings
  }

  override fun loadActiveBookings(forceRefresh: Boolean) {
    bookings = null
    // The cache is cleared first so the completion callback can tell a load that emitted nothing
    // from one that emitted. Bookings marked not going are dropped. An empty remaining list is
    // stopped by the filter, so the stream completes without onNext. For example, one declined
    // room booking and no desk bookings leave an empty list, and the view gets
    // showNoActiveBooking.
    disposable
        .add(
            combineRoomAndDeskBookings(forceRefresh)
                .flatMapIterable { it }
                .filter { it.ownerStatus != Participant.INVITATION_STATUS_NOT_GOING }
                .toList()
                .toFlowable()
                .filter { !it.isEmpty() }
                .flatMap { createActiveBooking(it) }
                .compose(
                    RxUtils.withFlowableFastestDelay<ActiveBookings>(
                        LOADING_DELAY_IN_MILLIS
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { bookings = it }
                .subscribe(
                    {
                      if (view != null) {
                        this.view!!.showActiveBooking(it)
                      }
                    },
                    {
                      if (view != null) {
                        this.view!!.showError(it)
                      }
                    },
                    {
                      // Completion also follows a successful emission, so the null check limits
                      // the empty state to loads where nothing was emitted.
                      if (bookings == null && view != null) {
                        view!!.showNoActiveBooking()
                      }
                    }
                )
        )
  }

  /**
   * zip joins each room list with the desk list of the same position into one list, rooms first,
   * and emits only once both sources have emitted.
   */
  private fun combineRoomAndDeskBookings(forceRefresh: Boolean): Flowable<List<BookingInfo>> {
    val getRoomBookings = bookingsRepository.getActiveBookings(app, forceRefresh, ROOMS)
    val getDeskBookings = bookingsRepository.getActiveBookings(app, forceRefresh, DESKS)
    return Flowable.zip(getRoomBookings, getDeskBookings, BiFunction { roomList, deskList ->
      ArrayList<BookingInfo>()
          .apply { addAll(roomList); addAll(deskList) }
    })
  }

  /**
   * Joins the bookings with the workspace list from venueRepository (without forcing a refresh).
   * ActiveBookings then drops any booking whose workspace is not in that list.
   */
  private fun createActiveBooking(bookingInfoList: List<BookingInfo>): Flowable<ActiveBookings> {
    val bookingInfoFlowable = Flowable.just(bookingInfoList)
    val venueFlowable = venueRepository.getWorkspaces(false)
    return Flowable.zip(bookingInfoFlowable, venueFlowable, BiFunction(::ActiveBookings))
  }

  /**
   * The view switches to the empty state before the request, and no request is sent when nothing
   * is cached. Both success and failure trigger a forced reload, so the screen follows the server
   * state.
   */
  override fun cancelActiveBooking(info: BookingInfo) {
    if (view != null) {
      this.view!!.showNoActiveBooking()
    }
    if (bookings == null) {
      return
    }
    disposable
        .add(
            bookingsRepository.cancelBooking(info, false).observeOnMain()
                .subscribe({
                  if (view != null) {
                    view!!.showBookingCanceled()
                  }
                  loadActiveBookings(true)
                }) {
                  if (view != null) {
                    view!!.showError(it)
                  }
                  loadActiveBookings(true)
                }
        )
  }

  /**
   * The value sent is the booking's whole new length, not only the added part. A 3600-second
   * booking extended by 30 minutes gives 3600 + 30 * 60 = 5400 seconds.
   */
  override fun extendBooking(info: BookingInfo, extendedBookingCostInfo: ExtendedBookingCostInfo) {
    val durationOfExtensionInSeconds =
      info.durationAs(TimeUnit.SECONDS).toInt() +
          extendedBookingCostInfo.extendedMinutes * 60
    disposable.add(
        bookingsRepository.extendBooking(
                info.bookingId,
                info.checkinTime,
                durationOfExtensionInSeconds
            ).observeOnMain()
            .subscribe(
                { if (view != null) view!!.bookingExtended(info, extendedBookingCostInfo) },
                { if (view != null) view!!.showError(it) }
            )
    )
  }

  override fun restoreState(savedState: Bundle?) {
    if (savedState != null) {
      bookings = savedState.getParcelable<ActiveBookings>("activeBookings")
    }
  }

  /**
   * Only a non-null result is written, so restoreState leaves bookings null when nothing was
   * saved.
   */
  override fun saveState(outState: Bundle) {
    if (bookings != null) {
      outState.putParcelable("activeBookings", this.bookings)
    }
  }

  /**
   * Cancel and extend events from RxBus both call view.bookingExtended with null arguments. The ?.
   * call skips them while no view is attached.
   */
  private fun subscribeToDataChanges() {
    disposable
        .add(
            RxBus.instance().observe().observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                  when (it) {
                    is BookingCancelledEvent -> view?.bookingExtended(null, null)
                    is BookingExtendedEvent -> view?.bookingExtended(null, null)
                  }
                }
        )
  }
}
