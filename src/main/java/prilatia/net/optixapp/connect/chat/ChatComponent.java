/*
 * Activity-scoped Dagger component that takes its bindings from a ConnectComponent and ChatModule,
 * and injects the chat screens.
 */
package prilatia.net.optixapp.connect.chat;

import dagger.Component;
import prilatia.net.optixapp.connect.di.ConnectComponent;
import prilatia.net.optixapp.injector.ActivityScope;

@ActivityScope
@Component(dependencies = ConnectComponent.class, modules = ChatModule.class)
public interface ChatComponent {
    void inject(ChatActivity chatActivity);

    void inject(ChatConversationsListFragment fragment);
}
