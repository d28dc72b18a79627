/*
 * Builds ChatActivityViewModel instances for Dagger. get() draws the repository and the
 * application from their providers at call time and constructs a new view model on every call.
 * create wraps a pair of providers, and newInstance builds a view model straight from given
 * values.
 */
package prilatia.net.optixapp.connect.chat;

import dagger.internal.Factory;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.connect.data.ConnectRepository;

public final class ChatActivityViewModel_Factory implements Factory<ChatActivityViewModel> {
  private final Provider<ConnectRepository> repositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  public ChatActivityViewModel_Factory(
      Provider<ConnectRepository> repositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    this.repositoryProvider = repositoryProvider;
    this.appProvider = appProvider;
  }

  @Override
  public ChatActivityViewModel get() {
    // There is no caching, so two calls return two separate view models.
    return new ChatActivityViewModel(repositoryProvider.get(), appProvider.get());
  }

  public static ChatActivityViewModel_Factory create(
      Provider<ConnectRepository> repositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    return new ChatActivityViewModel_Factory(repositoryProvider, appProvider);
  }

  public static ChatActivityViewModel newInstance(ConnectRepository repository,
      PrilatiaApplication app) {
    return new ChatActivityViewModel(repository, app);
  }
}
