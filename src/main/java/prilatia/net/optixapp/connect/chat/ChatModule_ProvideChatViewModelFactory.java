/*
 * Dagger factory that produces ChatActivityViewModel through ChatModule.provideChatViewModel. Each
 * get() pulls a repository and application from their providers and passes them through the static
 * helper. If the module returns null, that helper throws with the given message.
 */
package prilatia.net.optixapp.connect.chat;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.connect.data.ConnectRepository;

public final class ChatModule_ProvideChatViewModelFactory
    implements Factory<ChatActivityViewModel> {
  private final ChatModule module;

  private final Provider<ConnectRepository> repositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  public ChatModule_ProvideChatViewModelFactory(
      ChatModule module,
      Provider<ConnectRepository> repositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
    this.appProvider = appProvider;
  }

  /**
   * Unscoped on its own: each call makes the module build a new view model, and
   * DaggerChatComponent wraps this factory in DoubleCheck so the value is reused.
   */
  @Override
  public ChatActivityViewModel get() {
    return provideChatViewModel(module, repositoryProvider.get(), appProvider.get());
  }

  public static ChatModule_ProvideChatViewModelFactory create(
      ChatModule module,
      Provider<ConnectRepository> repositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    return new ChatModule_ProvideChatViewModelFactory(module, repositoryProvider, appProvider);
  }

  public static ChatActivityViewModel provideChatViewModel(
      ChatModule instance, ConnectRepository repository, PrilatiaApplication app) {
    return Preconditions.checkNotNull(
        instance.provideChatViewModel(repository, app),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
