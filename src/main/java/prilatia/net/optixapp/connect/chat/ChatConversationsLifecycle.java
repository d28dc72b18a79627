package prilatia.net.optixapp.connect.chat;

import java.util.List;

import prilatia.net.optixapp.utilities.Lifecycle;

/**
 * Contract between the conversation list and its view model.
 */
public interface ChatConversationsLifecycle {

    interface View extends Lifecycle.View {
        void showConversations(List<ChatConversation> conversations);
    }

    interface ViewModel extends Lifecycle.ViewModel {
        void loadConversations();
    }
}
