/*
 * Dagger factory that builds a ChatConversationsViewModel by passing a repository from its
 * provider to ChatModule's provider method. Each get asks the module again and fetches the
 * repository anew.
 */
package prilatia.net.optixapp.connect.chat;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import prilatia.net.optixapp.connect.data.ConnectRepository;

public final class ChatModule_ProvideChatConversationsViewModelFactory
    implements Factory<ChatConversationsViewModel> {
  private final ChatModule module;

  private final Provider<ConnectRepository> repositoryProvider;

  private ChatModule_ProvideChatConversationsViewModelFactory(
      ChatModule module, Provider<ConnectRepository> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ChatConversationsViewModel get() {
    // A null from the module throws here with this message instead of being injected.
    return Preconditions.checkNotNull(
        module.provideChatConversationsViewModel(repositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ChatModule_ProvideChatConversationsViewModelFactory create(
      ChatModule module, Provider<ConnectRepository> repositoryProvider) {
    return new ChatModule_ProvideChatConversationsViewModelFactory(module, repositoryProvider);
  }
}
