/*
 * Feeds the chat conversation list to an attached view and reloads it whenever a chat message
 * event appears on the app-wide RxBus. Attaching a view creates a fresh composite, starts the
 * first load and subscribes to the bus. Detaching clears the composite and drops the view.
 */
package prilatia.net.optixapp.connect.chat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver

import javax.inject.Inject

import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.RxUtils

class ChatConversationsViewModel @Inject
constructor(private val connectRepository: ConnectRepository) : ChatConversationsLifecycle.ViewModel {

    private var view: ChatConversationsLifecycle.View? = null

    private var subscription = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {

        view = callback as ChatConversationsLifecycle.View

        // Replaces the composite left by the previous detach, so new subscriptions go into a new
        // container.
        subscription = CompositeDisposable()

        loadConversations()

        subscribeOnDataChanges()
    }

    override fun onViewDetached() {
        RxUtils.clear(subscription)
        view = null
    }

    override fun loadConversations() {

        // Each call adds another observer to the composite, and earlier ones stay there until
        // detach.
        subscription.add(
                connectRepository
                        .listChatConversations()
                        .subscribeWith(ListObserver()))
    }


    private inner class ListObserver : DisposableObserver<List<ChatConversation>>() {

        override fun onNext(chatConversations: List<ChatConversation>) {
            view?.showConversations(chatConversations)
        }

        /**
         * Errors are swallowed, so a failed load leaves the view showing its last list.
         */
        override fun onError(e: Throwable) {}

        override fun onComplete() {

        }
    }

    private fun subscribeOnDataChanges() {

        subscription.add(
                RxBus.instance().observe()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ `object` ->
                            if (`object` is Events.ChatMessage) {
                                loadConversations()
                            }
                        }))
    }

}
