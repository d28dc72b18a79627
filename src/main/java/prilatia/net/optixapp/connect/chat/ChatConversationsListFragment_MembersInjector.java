/*
 * Sets the fragment's viewModel field directly, so that field must be visible within this package.
 */
package prilatia.net.optixapp.connect.chat;

public final class ChatConversationsListFragment_MembersInjector {
  private ChatConversationsListFragment_MembersInjector() {}

  public static void injectViewModel(ChatConversationsListFragment instance, ChatConversationsViewModel viewModel) {
    instance.viewModel = viewModel;
  }
}
