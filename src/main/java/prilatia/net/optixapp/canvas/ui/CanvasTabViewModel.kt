/*
 * Fetches the venue's canvas list and pushes every canvas of type MOBILE_TAB_BAR_ITEM to the
 * attached view. All subscriptions live in one CompositeDisposable that is cleared on detach. The
 * view reference is nulled at the same time, so results arriving afterwards are dropped by the
 * safe calls. The screenInitialized flag limits the automatic fetch to the first attach.
 */
package prilatia.net.optixapp.canvas.ui

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

class CanvasTabViewModel(
        private val app: PrilatiaApplication,
        private val venueRepository: VenueRepository,
        disableInitialLoading: Boolean
) : CanvasTabLifecycle.ViewModel {

    private val disposable = CompositeDisposable()
    private var presenceDisposable: Disposable? = null
    private var screenInitialized = disableInitialLoading

    private var view: CanvasTabLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if given a Lifecycle.View that is not a
        // CanvasTabLifecycle.View.
        this.view = callback as CanvasTabLifecycle.View

        subscribeOnDataChanges()
        // For example, when constructed with false, the first attach loads the canvas list. A
        // later onStop/onStart cycle re-subscribes but does not reload.
        if (!screenInitialized) getTabCanvas()

        screenInitialized = true
    }

    override fun onViewDetached() {
        // clear, unlike dispose, leaves the composite usable, so the next attach can add new
        // subscriptions.
        this.disposable.clear()
        this.view = null
    }

    private fun subscribeOnDataChanges() {
        disposable.add(RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                })
    }

    fun getTabCanvas() {
        disposable.add(venueRepository.getCanvasList().observeOnMain()
                .subscribe(Consumer<List<CanvasInfoQuery.AppCanvase>> {
                    for (canvase in it) {
                        // Every matching entry calls showCanvas, in list order. An empty list or
                        // no match calls neither showCanvas nor showError.
                        if (canvase.type() == "MOBILE_TAB_BAR_ITEM") {
                            view?.showCanvas(canvase)
                        }
                    }
                }, Consumer<Throwable> {
                    view?.showError(it)
                }))
    }
}
