/*
 * Holds the chat partner's identity and runs the chat's reactive work against ConnectRepository.
 * restoreState must fill the partner fields before onViewAttached, which shows the header, loads
 * the messages and starts a reload every ten seconds. Every subscription goes into a
 * CompositeDisposable that is created on attach and disposed on detach. A send first stores the
 * message locally and shows it, then passes it to the network step. Each load replaces the whole
 * message list on the view, optionally led by a host greeting, and then refreshes the unread count
 * and the conversation list.
 */
package prilatia.net.optixapp.connect.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.utilities.Lifecycle;
import prilatia.net.optixapp.utilities.rx.ObserverAdapter;

class ChatActivityViewModel implements ChatLifecycle.ViewModel {

    private static final int REFRESH_INTERVAL_IN_SECONDS = 10;

    private final ConnectRepository connectRepository;
    private CompositeDisposable disposable;
    private ChatLifecycle.View view;

    /**
     * Integer.MIN_VALUE means that no partner has been set. onViewAttached and
     * assertConversationSet both check for it.
     */
    private int personUserId = Integer.MIN_VALUE;
    private String personName;
    private String personImage;
    private boolean contactHost;
    private PrilatiaApplication app;
    /**
     * Each of these three fields keeps the latest subscription of its kind. The next run removes
     * it from the composite, which also disposes it, so only one runs at a time.
     */
    private Disposable unreadCountRefresh;
    private Disposable conversationsRefresh;
    private Disposable messagesLoad;

    @Inject
    public ChatActivityViewModel(ConnectRepository connectRepository, PrilatiaApplication app) {
        this.connectRepository = connectRepository;
        this.app = app;
    }

    @Override
    public void onViewAttached(Lifecycle.View view) {
        this.view = (ChatLifecycle.View) view;
        // A fresh composite is needed because detach disposed the previous one, and a disposed
        // composite immediately disposes anything added to it.
        disposable = new CompositeDisposable();
        if (personUserId == Integer.MIN_VALUE || TextUtils.isEmpty(personName)) {
            throw new IllegalStateException("Cannot find userId and name from Bundle. Have you called restoreState() before attaching this view?");
        }
        this.view.showPersonName(personUserId, personName, personImage);
        loadMessages();
        startRefreshing();
    }

    @Override
    public void onViewDetached() {
        stopRefreshing();
        // Send callbacks check for a null view, so results that arrive after detach are not shown.
        view = null;
    }

    /**
     * Intent extras and saved state use the same keys, so one method restores both.
     */
    void restoreState(Bundle extras) {
        // you must have USER ID of the person with whom you start the conversation
        if (extras == null) {
            throw new IllegalArgumentException("You must start this activity with it's starter methods so it has ChatConversation object to start with.");
        }

        // A missing id stays at the sentinel and is rejected later at attach or on use.
        personUserId = extras.getInt(ChatActivity.EXTRA_MEMBER_USER_ID, Integer.MIN_VALUE);
        personName = extras.getString(ChatActivity.EXTRA_MEMBER_NAME);
        personImage = extras.getString(ChatActivity.EXTRA_MEMBER_IMAGE);
        contactHost = extras.getBoolean(ChatActivity.EXTRA_CONTACT_HOST);
    }

    void storeState(Bundle extras) {
        extras.putInt(ChatActivity.EXTRA_MEMBER_USER_ID, personUserId);
        extras.putString(ChatActivity.EXTRA_MEMBER_NAME, personName);
        extras.putString(ChatActivity.EXTRA_MEMBER_IMAGE, personImage);
        extras.putBoolean(ChatActivity.EXTRA_CONTACT_HOST, contactHost);
    }

    @Override
    public void sendMessage(String message) {
        // Input such as "   " is dropped without any request.
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(message.trim())) {
            return;
        }

        assertConversationSet();

        DisposableObserver<ChatMessage> disposableObserver = new DisposableObserver<ChatMessage>() {
            @Override public void onNext(ChatMessage chatMessage) {
                if (view != null) {
                    view.addNewMessage(chatMessage);
                }
            }

            @Override public void onError(Throwable error) {
                // Uses the application context because the activity may already be detached.
                Toast.makeText(app, R.string.chat_send_failed, Toast.LENGTH_LONG).show();
            }

            @Override public void onComplete() {
                refreshChatConversations();
            }
        };

        // The local save emits the stored message, which is shown at once on the main thread.
        // flatMap then sends it over the network, and the network result is shown again through
        // onNext. ChatAdapter.addMessage skips that second add when its id matches the last
        // message shown.
        disposable.add(connectRepository.sendChatMessageLocally(personUserId, message)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<ChatMessage>() {
                    @Override public void accept(ChatMessage chatMessage) throws Exception {
                        if (view != null) {
                            view.addNewMessage(chatMessage);
                        }
                    }
                })
                .flatMap(connectRepository.sendChatMessageNetwork())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposableObserver)
        );
    }

    @Override public void loadMessages() {
        assertConversationSet();

        // Replacing the previous load means a slow load is dropped when the next periodic tick
        // starts another.
        if (messagesLoad != null) {
            disposable.remove(messagesLoad);
        }
        messagesLoad = connectRepository.listChatMessages(personUserId)
                .subscribeWith(new DisposableObserver<List<ChatMessage>>() {

                    @Override
                    public void onNext(List<ChatMessage> chatMessages) {
                        // Works on a copy so that inserting the greeting leaves the repository's
                        // list untouched.
                        ArrayList<ChatMessage> tempChatMessages = new ArrayList<>(chatMessages);
                        // add hosts greeting message if connecting with opposite host
                        if (contactHost) {
                            User authenticatedUser = APIAuthService.getAuthenticatedUser(app);
                            if (authenticatedUser != null) {
                                // The synthetic greeting carries the "Admin" sender title and
                                // mostly zero values. ChatAdapter leaves out the date header for
                                // an "Admin" message whose created and local timestamps are both
                                // zero.
                                tempChatMessages.add(0, new ChatMessage(0, personUserId, authenticatedUser.userId, String.format("Hi %s, how can I help you?",authenticatedUser.firstname), 1, 0, personName, authenticatedUser.getFullName(), "Admin", 0));
                            }
                        }

                        view.showMessages(tempChatMessages);
                    }

                    @Override
                    public void onError(Throwable error) {

                    }

                    @Override
                    public void onComplete() {
                        // Runs only once the listing completes, so the counts reflect the messages
                        // just loaded.
                        refreshUnreadMessageCount();
                        refreshChatConversations();
                    }
                });
        disposable.add(messagesLoad);
    }

    private void refreshUnreadMessageCount() {
        if (unreadCountRefresh != null) {
            disposable.remove(unreadCountRefresh);
        }
        unreadCountRefresh = connectRepository.refreshUnreadMessageCount().subscribeWith(new ObserverAdapter<>());
        disposable.add(unreadCountRefresh);
    }

    private void refreshChatConversations() {
        if (conversationsRefresh != null) {
            disposable.remove(conversationsRefresh);
        }
        conversationsRefresh = connectRepository.chatConversationsRestObservable().subscribeWith(new ObserverAdapter<>());
        disposable.add(conversationsRefresh);
    }

    private void startRefreshing() {
        // Emits one item, delays it ten seconds, then resubscribes forever. The result is a
        // loadMessages call roughly every ten seconds until the composite is disposed.
        disposable.add(Observable.just(new Object())
                .delay(REFRESH_INTERVAL_IN_SECONDS, TimeUnit.SECONDS)
                .repeat()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        loadMessages();
                    }
                }));
    }

    private void stopRefreshing() {
        // After attach the composite always holds at least the refresh loop. Disposing it here
        // cancels every pending load, send and refresh together.
        if (disposable.size() > 0 && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    // VALIDATION and ERROR HANDLING

    private void assertConversationSet() {
        // Guards sending and loading, which both need the partner's id.
        if (personUserId == Integer.MIN_VALUE) {
            throw new IllegalStateException("UserID of opposite person not found. Cannot send message. Have you started chat with opposite person user ID?");
        }
    }
}
