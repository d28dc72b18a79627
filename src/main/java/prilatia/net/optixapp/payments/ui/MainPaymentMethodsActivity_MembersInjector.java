/*
 * Static setters that assign the payment and team repositories to MainPaymentMethodsActivity's
 * fields; the private constructor keeps the class from being instantiated.
 */
package prilatia.net.optixapp.payments.ui;

import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.teams.TeamRepository;

public final class MainPaymentMethodsActivity_MembersInjector {
  private MainPaymentMethodsActivity_MembersInjector() {}

  public static void injectPaymentRepository(MainPaymentMethodsActivity instance, PaymentRepository paymentRepository) {
    instance.paymentRepository = paymentRepository;
  }

  public static void injectTeamRepository(MainPaymentMethodsActivity instance, TeamRepository teamRepository) {
    instance.teamRepository = teamRepository;
  }
}
