/*
 * Implements ChatComponent by wiring ChatModule to a parent ConnectComponent, which supplies the
 * repository, application, persistence helper and venue repository. initialize builds the
 * providers once, at construction. Both view-model providers are wrapped in DoubleCheck, so one
 * component hands out a single ChatActivityViewModel and a single ChatConversationsViewModel
 * however many injections it performs. The inject methods fill a ChatActivity (including its
 * GenericActivity base fields) or a ChatConversationsListFragment. Instances come only from the
 * Builder, which requires a ConnectComponent.
 */
package prilatia.net.optixapp.connect.chat;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.connect.di.ConnectComponent;
import prilatia.net.optixapp.utilities.OptixDb;

public final class DaggerChatComponent implements ChatComponent {
  private Provider<ConnectRepository> connectRepositoryProvider;

  private Provider<ChatActivityViewModel> provideChatViewModelProvider;

  private Provider<ChatConversationsViewModel> provideChatConversationsViewModelProvider;

  private Provider<PrilatiaApplication> appProvider;

  private final ConnectComponent connectComponent;

  private DaggerChatComponent(ChatModule chatModuleParam, ConnectComponent connectComponentParam) {
    this.connectComponent = connectComponentParam;
    initialize(chatModuleParam, connectComponentParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a new OptixDb on every call, so each injected activity gets its own, built on the
   * parent's application.
   */
  private OptixDb getOptixDb() {
    return new OptixDb(
        Preconditions.checkNotNull(
            connectComponent.app(), "Cannot return null from a non-@Nullable component method"));
  }

  @SuppressWarnings("unchecked")
  private void initialize(
      final ChatModule chatModuleParam, final ConnectComponent connectComponentParam) {
    // These two providers are not cached: each get() asks the parent component again.
    this.connectRepositoryProvider = new ConnectRepositoryProvider(connectComponentParam);
    this.appProvider = new AppProvider(connectComponentParam);
    // DoubleCheck memoizes the first value with double-checked locking, so later get() calls
    // return that same view model from any thread.
    this.provideChatViewModelProvider =
        DoubleCheck.provider(
            ChatModule_ProvideChatViewModelFactory.create(
                chatModuleParam, connectRepositoryProvider, appProvider));
    this.provideChatConversationsViewModelProvider =
        DoubleCheck.provider(
            ChatModule_ProvideChatConversationsViewModelFactory.create(
                chatModuleParam, connectRepositoryProvider));
  }

  @Override
  public void inject(ChatActivity chatActivity) {
    injectChatActivity(chatActivity);
  }

  @Override
  public void inject(ChatConversationsListFragment fragment) {
    injectChatConversationsListFragment(fragment);
  }

  /**
   * GenericActivity base members are set first, then the chat view model; each parent value is
   * null-checked and throws NullPointerException with the message if missing.
   */
  private ChatActivity injectChatActivity(ChatActivity instance) {
    GenericActivity_MembersInjector.injectOptixDb(instance, getOptixDb());
    GenericActivity_MembersInjector.injectPersistenceUtil(
        instance,
        Preconditions.checkNotNull(
            connectComponent.persistenceUtil(),
            "Cannot return null from a non-@Nullable component method"));
    GenericActivity_MembersInjector.injectVenueRepository(
        instance,
        Preconditions.checkNotNull(
            connectComponent.venueRepository(),
            "Cannot return null from a non-@Nullable component method"));
    ChatActivity_MembersInjector.injectViewModel(instance, provideChatViewModelProvider.get());
    return instance;
  }

  private ChatConversationsListFragment injectChatConversationsListFragment(
      ChatConversationsListFragment instance) {
    // Every fragment injected by this component receives the same conversations view model.
    ChatConversationsListFragment_MembersInjector.injectViewModel(
        instance, provideChatConversationsViewModelProvider.get());
    return instance;
  }

  public static final class Builder {
    private ChatModule chatModule;

    private ConnectComponent connectComponent;

    private Builder() {}

    /**
     * Rejects null immediately rather than at build time.
     */
    public Builder chatModule(ChatModule chatModule) {
      this.chatModule = Preconditions.checkNotNull(chatModule);
      return this;
    }

    public Builder connectComponent(ConnectComponent connectComponent) {
      this.connectComponent = Preconditions.checkNotNull(connectComponent);
      return this;
    }

    public ChatComponent build() {
      // chatModule is optional and defaults to a new ChatModule, while a missing connectComponent
      // makes checkBuilderRequirement throw IllegalStateException.
      if (chatModule == null) {
        this.chatModule = new ChatModule();
      }
      Preconditions.checkBuilderRequirement(connectComponent, ConnectComponent.class);
      return new DaggerChatComponent(chatModule, connectComponent);
    }
  }

  private static class ConnectRepositoryProvider implements Provider<ConnectRepository> {
    private final ConnectComponent connectComponent;

    ConnectRepositoryProvider(ConnectComponent connectComponent) {
      this.connectComponent = connectComponent;
    }

    @Override
    public ConnectRepository get() {
      return Preconditions.checkNotNull(
          connectComponent.connectRepository(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class AppProvider implements Provider<PrilatiaApplication> {
    private final ConnectComponent connectComponent;

    AppProvider(ConnectComponent connectComponent) {
      this.connectComponent = connectComponent;
    }

    @Override
    public PrilatiaApplication get() {
      return Preconditions.checkNotNull(
          connectComponent.app(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
