/*
 * Assigns a UserRepository to a delegate's field through one static method; the private
 * constructor means it is never instantiated.
 */
package prilatia.net.optixapp.user.survey;

import prilatia.net.optixapp.user.UserRepository;

public final class NPSActivityDelegate_MembersInjector {
  private NPSActivityDelegate_MembersInjector() {}

  public static void injectUserRepository(NPSActivityDelegate instance, UserRepository userRepository) {
    instance.userRepository = userRepository;
  }
}
