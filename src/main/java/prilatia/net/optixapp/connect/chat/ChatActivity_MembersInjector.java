/*
 * Fills ChatActivity's injected fields for Dagger. injectMembers first sets the three fields that
 * GenericActivity declares, using that class's own injector methods, and then sets the view model.
 * Each value is drawn from its provider when injection runs, not when the injector is built, so
 * the providers decide whether instances are shared. The static create and injectViewModel methods
 * let generated component code build the injector or set the single field directly.
 */
package prilatia.net.optixapp.connect.chat;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

public final class ChatActivity_MembersInjector implements MembersInjector<ChatActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<ChatActivityViewModel> viewModelProvider;

  public ChatActivity_MembersInjector(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<ChatActivityViewModel> viewModelProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.viewModelProvider = viewModelProvider;
  }

  public static MembersInjector<ChatActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<ChatActivityViewModel> viewModelProvider) {
    return new ChatActivity_MembersInjector(optixDbProvider, persistenceUtilProvider, venueRepositoryProvider, viewModelProvider);
  }

  @Override
  public void injectMembers(ChatActivity instance) {
    // Base-class fields are set first, through GenericActivity's injector, since they are declared
    // there.
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    injectViewModel(instance, viewModelProvider.get());
  }

  /**
   * Takes Object and casts, so a value of the wrong type fails with ClassCastException at
   * injection time.
   */
  public static void injectViewModel(ChatActivity instance, Object viewModel) {
    instance.viewModel = (ChatActivityViewModel) viewModel;
  }
}
