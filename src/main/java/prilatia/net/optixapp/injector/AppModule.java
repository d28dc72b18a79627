/*
 * Dagger module that builds the app-wide objects from the one application instance passed in: the
 * JSON, REST and GraphQL clients, caches, storage helpers and the feature repositories. Providers
 * take their dependencies as parameters, so the component decides whether instances are shared.
 * Most are marked @Singleton, while the application, Context, OptixDb, TimeSource and
 * MeasurementsStorage bindings carry no scope. Several repositories take the same MemoryCache,
 * AuthManager, VenueManager, Retrofit and ApolloClient, so once those are held singly the
 * repositories share that state.
 */
package prilatia.net.optixapp.injector;

import android.content.Context;

import com.apollographql.apollo.ApolloClient;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.api.ApiErrorCallAdapterFactory;
import prilatia.net.optixapp.api.OptixServer;
import prilatia.net.optixapp.beacons.BeaconsRepository;
import prilatia.net.optixapp.beacons.monitoring.MeasurementsStorage;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.feed.FeedRepository;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.persistence.DiskCache;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.plans.PlansApi;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.products.ProductsRepository;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.teams.TeamsMemoryCache;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.user.model.TimelineItem;
import prilatia.net.optixapp.user.model.TimelineItemDeserializer;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.TimeSource;
import prilatia.net.optixapp.utilities.rx.RxLocationProvider;
import prilatia.net.optixapp.venue.VenueManager;
import prilatia.net.optixapp.venue.VenueManagerFactory;
import prilatia.net.optixapp.venue.VenueRepository;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class AppModule {
    /**
     * Every provider that needs a Context or the application reads this one object.
     */
    private final PrilatiaApplication app;

    public AppModule(PrilatiaApplication app) {
        this.app = app;
    }

    /**
     * No scope is needed: the same application object comes back each time, whether asked for as
     * PrilatiaApplication or as Context.
     */
    @Provides
    PrilatiaApplication provideApplication() {
        return app;
    }

    @Provides
    Context provideContext() {
        return app;
    }

    /**
     * Reads only @Expose fields; names without @SerializedName map to snake_case keys.
     */
    @Provides
    @Singleton
    Gson provideGson() {
        // TimelineItem JSON goes through its own deserializer rather than the field rules alone.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(TimelineItem.class, new TimelineItemDeserializer())
                .create();
    }

    @Provides
    @Singleton
    Retrofit provideRetrofit(Gson gson) {
        // Built on the shared Gson, so REST bodies follow the same @Expose and snake_case rules.
        // Its plain OkHttpClient adds no headers, unlike the GraphQL client below.
        return new Retrofit.Builder()
                .baseUrl(OptixServer.api)
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(new ApiErrorCallAdapterFactory())
                .build();
    }

    /**
     * Sends the signed-in user's token in the access_token header.
     */
    @Provides
    @Singleton
    ApolloClient provideApolloClient(AuthManager authManager) {
        // The interceptor asks AuthManager for the token on every request, so signing in or out
        // after this client is built still takes effect. With an empty token the request goes out
        // unchanged. accessToken() must not return null, since isEmpty is called on it directly.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            String token = authManager.accessToken();
            return chain.proceed(token.isEmpty() ? request : request.newBuilder().header("access_token", token).build());
        }).build();
        // GraphQL calls go to OptixServer.graphql, while Retrofit uses OptixServer.api.
        return ApolloClient.builder().serverUrl(OptixServer.graphql).okHttpClient(client).build();
    }

    @Provides
    @Singleton
    AuthManager provideAuthManager() {
        return new AuthManager(app);
    }

    @Provides
    @Singleton
    VenueManager provideVenueManager() {
        // Taken from the factory's instance rather than constructed here.
        return VenueManagerFactory.Companion.getInstance(app).getManager();
    }

    @Provides
    @Singleton
    MemoryCache provideMemoryCache() {
        return new MemoryCache();
    }

    @Provides
    @Singleton
    DiskCache provideDiskCache() {
        return new DiskCache(app);
    }

    /**
     * Built around the same MemoryCache that the venue, bookings, team and connect repositories
     * receive.
     */
    @Provides
    @Singleton
    CanvasMemoryCache provideCanvasMemoryCache(MemoryCache cache) {
        return new CanvasMemoryCache(cache);
    }

    @Provides
    @Singleton
    PersistenceUtil providePersistenceUtil() {
        return new PersistenceUtil(app);
    }

    /**
     * Unscoped: each request for OptixDb builds a new one.
     */
    @Provides
    OptixDb provideOptixDb() {
        return new OptixDb(app);
    }

    /**
     * Also unscoped: a new TimeSource for each request.
     */
    @Provides
    TimeSource provideTimeSource() {
        return new TimeSource();
    }

    /**
     * Unscoped here, and each call also makes a new RxLocationProvider; whether
     * MeasurementsStorage is shared is left to the component.
     */
    @Provides
    MeasurementsStorage provideMeasurementsStorage(TimeSource timeSource) {
        return new MeasurementsStorage(app, timeSource, new RxLocationProvider(app));
    }

    /**
     * VenueRepository is the only provider here that receives DiskCache and CanvasMemoryCache.
     */
    @Provides
    @Singleton
    VenueRepository provideVenueRepository(VenueManager venueManager, AuthManager auth, Retrofit retrofit, ApolloClient apollo,
                                           MemoryCache memoryCache, DiskCache diskCache, CanvasMemoryCache canvasMemoryCache) {
        return new VenueRepository(app, venueManager, auth, retrofit, apollo, memoryCache, diskCache, canvasMemoryCache);
    }

    @Provides
    @Singleton
    UserRepository provideUserRepository(Retrofit retrofit, PersistenceUtil persistenceUtil, AuthManager auth,
                                         VenueManager venueManager, ApolloClient apollo) {
        return new UserRepository(app, retrofit, persistenceUtil, auth, venueManager, apollo);
    }

    @Provides
    @Singleton
    PaymentRepository providePaymentRepository(Retrofit retrofit, AuthManager auth, VenueManager venueManager, ApolloClient apollo) {
        return new PaymentRepository(app, retrofit, auth, venueManager, apollo);
    }

    @Provides
    @Singleton
    PlansRepository providePlansRepository(Retrofit retrofit, AuthManager auth, VenueManager venueManager) {
        // PlansApi is built inside this provider from the same Retrofit, AuthManager and
        // VenueManager and is handed only to this repository.
        return new PlansRepository(new PlansApi(retrofit, auth, venueManager), auth);
    }

    @Provides
    @Singleton
    BookingsRepository provideBookingsRepository(Retrofit retrofit, MemoryCache memoryCache, AuthManager auth,
                                                 VenueManager venueManager, ApolloClient apollo) {
        return new BookingsRepository(app, retrofit, memoryCache, auth, venueManager, apollo);
    }

    @Provides
    @Singleton
    TeamRepository provideTeamRepository(Retrofit retrofit, AuthManager auth, VenueManager venueManager, MemoryCache memoryCache) {
        // A new TeamsMemoryCache wraps the shared MemoryCache for the team repository alone.
        return new TeamRepository(app, retrofit, auth, venueManager, new TeamsMemoryCache(memoryCache));
    }

    @Provides
    @Singleton
    ProductsRepository provideProductsRepository(Retrofit retrofit, VenueManager venueManager, ApolloClient apollo) {
        return new ProductsRepository(app, retrofit, venueManager, apollo);
    }

    @Provides
    @Singleton
    ConnectRepository provideConnectRepository(Retrofit retrofit, AuthManager auth, VenueManager venueManager,
                                               MemoryCache memoryCache, OptixDb optixDb) {
        // ConnectRepository is the only repository given an OptixDb.
        return new ConnectRepository(app, retrofit, auth, venueManager, memoryCache, optixDb);
    }

    @Provides
    @Singleton
    BeaconsRepository provideBeaconsRepository(Retrofit retrofit, AuthManager auth, VenueManager venueManager) {
        return new BeaconsRepository(app, retrofit, auth, venueManager);
    }

    @Provides
    @Singleton
    FeedRepository provideFeedRepository(Retrofit retrofit, AuthManager auth, VenueManager venueManager) {
        return new FeedRepository(app, retrofit, auth, venueManager);
    }
}
