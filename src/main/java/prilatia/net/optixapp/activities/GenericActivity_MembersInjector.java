/*
 * Sets GenericActivity's three injected fields from Dagger providers. The generated component
 * calls create() once with its providers. injectMembers then reads each provider and assigns the
 * result through the static setters. Those setters write the protected fields directly, which
 * works because this class shares their package.
 */
package prilatia.net.optixapp.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * Members injector for GenericActivity. Subclass injectors call its static inject methods for the
 * inherited fields.
 */
public final class GenericActivity_MembersInjector implements MembersInjector<GenericActivity> {
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  /**
   * Only the providers are stored here. No value is read until injectMembers runs.
   */
  public GenericActivity_MembersInjector(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
  }

  public static MembersInjector<GenericActivity> create(
      Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider) {
    // This is the factory the component uses, and it is the same as calling the constructor.
    return new GenericActivity_MembersInjector(optixDbProvider, persistenceUtilProvider, venueRepositoryProvider);
  }

  @Override
  public void injectMembers(GenericActivity instance) {
    // Each provider is read when injection happens. Whether that gives a fresh object or a shared
    // one depends on how the component binds the type.
    injectOptixDb(instance, optixDbProvider.get());
    injectPersistenceUtil(instance, persistenceUtilProvider.get());
    injectVenueRepository(instance, venueRepositoryProvider.get());
  }

  /**
   * The field is overwritten even if it already holds a value.
   */
  public static void injectOptixDb(GenericActivity instance, OptixDb optixDb) {
    instance.optixDb = optixDb;
  }

  public static void injectPersistenceUtil(GenericActivity instance, PersistenceUtil persistenceUtil) {
    instance.persistenceUtil = persistenceUtil;
  }

  public static void injectVenueRepository(GenericActivity instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }
}
