/*
 * Defines the contract for a chat screen: the view shows message lists, appends single messages
 * and shows the other person's name and title, while the view model loads and sends messages.
 */
package prilatia.net.optixapp.connect.chat;

import java.util.List;

import prilatia.net.optixapp.utilities.Lifecycle;

public interface ChatLifecycle {

    interface View extends Lifecycle.View {
        void showMessages(List<ChatMessage> messages);

        void addNewMessage(ChatMessage message);

        void showPersonName(int userId, String personName, String personTitle);
    }

    interface ViewModel extends Lifecycle.ViewModel {
        void loadMessages();
        void sendMessage(String message);
    }
}
