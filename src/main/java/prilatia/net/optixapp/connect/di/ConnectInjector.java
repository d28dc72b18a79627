/*
 * Each inject builds a new ChatComponent on the application component reached through the context,
 * so activity-scoped objects are not shared between the activity and the fragment, or between
 * calls.
 */
package prilatia.net.optixapp.connect.di;

import android.content.Context;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.connect.chat.ChatActivity;
import prilatia.net.optixapp.connect.chat.ChatComponent;
import prilatia.net.optixapp.connect.chat.ChatConversationsListFragment;
import prilatia.net.optixapp.connect.chat.DaggerChatComponent;

/**
 * Injects the chat screens, each from a chat component of its own built on the application
 * component.
 */
public final class ConnectInjector {
    private ConnectInjector() {
    }

    public static void inject(ChatActivity activity) {
        component(activity).inject(activity);
    }

    public static void inject(ChatConversationsListFragment fragment) {
        // requireContext throws when the fragment is not attached, so this must run once the
        // fragment has a context.
        component(fragment.requireContext()).inject(fragment);
    }

    private static ChatComponent component(Context context) {
        return DaggerChatComponent.builder().connectComponent(PrilatiaApplication.appComponent(context)).build();
    }
}
