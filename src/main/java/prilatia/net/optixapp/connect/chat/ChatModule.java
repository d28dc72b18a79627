/*
 * Dagger module that builds the chat view models from the ConnectRepository, passing the
 * application to the activity one as well; @ActivityScope gives one instance of each per scoped
 * component.
 */
package prilatia.net.optixapp.connect.chat;

import dagger.Module;
import dagger.Provides;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.injector.ActivityScope;

@Module
public class ChatModule {
    @Provides
    @ActivityScope
    public ChatActivityViewModel provideChatViewModel(ConnectRepository repository,
                                                      PrilatiaApplication app) {
        return new ChatActivityViewModel(repository, app);
    }

    @Provides
    @ActivityScope
    public ChatConversationsViewModel provideChatConversationsViewModel(ConnectRepository repository) {
        return new ChatConversationsViewModel(repository);
    }
}
