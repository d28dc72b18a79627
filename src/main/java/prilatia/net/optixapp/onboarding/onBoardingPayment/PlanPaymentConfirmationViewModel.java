/*
 * Backs the plan payment confirmation screen. It takes the chosen plan and onboarding assets from
 * the launching Intent, loads the member's cards to find the default one, fetches a plan price,
 * and subscribes the member to a plan. Each result is pushed to the attached view through
 * showRefreshing, buildInitialLayout, updatePaymentListLayout, showError or showPaymentError.
 * onViewAttached must run before any request method because it creates the CompositeDisposable
 * those methods add to. onViewDetached nulls the view and clears the container, which is why every
 * callback checks view first.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subscribers.ResourceSubscriber;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.Invoice;
import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.payments.model.PaymentMethodInfo;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.Lifecycle;
import prilatia.net.optixapp.utilities.Optional;
import prilatia.net.optixapp.venue.VenueRepository;

import timber.log.Timber;

public class PlanPaymentConfirmationViewModel implements PlanPaymentConfirmationLifecycle.ViewModel {
    private final PrilatiaApplication app;
    private final OnBoardingRequestManager requestManager;
    private PlanPaymentConfirmationLifecycle.View view;
    /**
     * Null until onViewAttached runs, so a request method called before attaching throws
     * NullPointerException on disposable.add.
     */
    private CompositeDisposable disposable;
    /**
     * When present, this object's selectedPlan and paymentMethod take precedence over the two
     * fields below in both getters.
     */
    public OnBoardingAssets onBoardingAssets;
    public MemberPlan selectedPlan;
    /**
     * Set only by the success path of getDefaultPaymentMethod, and read only when onBoardingAssets
     * is null.
     */
    public PaymentMethod defaultPaymentMethod;

    @Override
    public void initState(Intent intent) {
        // The launching Intent must carry extras, since getExtras returns null when it has none
        // and containsKey would then throw.
        Bundle extras = intent.getExtras();
        // Each key is checked on its own, so either field can stay null if its extra is absent.
        if (extras.containsKey("on_boarding_assets")) {
            onBoardingAssets = (OnBoardingAssets) extras.get("on_boarding_assets");
        }
        if (extras.containsKey("selected_plan")) {
            selectedPlan = (MemberPlan) extras.get("selected_plan");
        }
    }

    /**
     * Package-private; the view model builds its own request manager from the four repositories.
     */
    PlanPaymentConfirmationViewModel(PrilatiaApplication application,
                                     VenueRepository venueRepository, UserRepository userRepository,
                                     PaymentRepository paymentRepository, PlansRepository plansRepository) {
        app = application;
        requestManager =
                new OnBoardingRequestManager(application, venueRepository, userRepository,
                                             paymentRepository, plansRepository);
    }

    /**
     * Nothing is written, so after recreation the state comes only from initState and the Intent.
     */
    @Override
    public void saveState(Bundle bundle) {
    }

    @Override
    public void onViewAttached(Lifecycle.View view) {
        this.view = (PlanPaymentConfirmationLifecycle.View) view;
        // A new container is created on every attach, replacing the one cleared on the last
        // detach.
        disposable = new CompositeDisposable();
    }

    @Override
    public void onViewDetached() {
        view = null;
        // Disposes every request added since the attach, so late responses no longer reach the
        // callbacks.
        disposable.clear();
    }

    @Override
    public OnBoardingAssets getOnBoardingAssets() {
        return onBoardingAssets;
    }

    /**
     * When assets exist their selectedPlan is returned even if it is null, and the "selected_plan"
     * extra is ignored.
     */
    @Override
    public MemberPlan getSelectedPlan() {
        if (onBoardingAssets == null) {
            return selectedPlan;
        } else {
            return onBoardingAssets.selectedPlan;
        }
    }

    /**
     * Without assets, this returns whatever getDefaultPaymentMethod last found, or null before any
     * card fetch has succeeded.
     */
    @Override
    public PaymentMethod getPaymentMethod() {
        if (onBoardingAssets == null) {
            return defaultPaymentMethod;
        } else {
            return onBoardingAssets.paymentMethod;
        }
    }

    /**
     * Loads the member's cards, records the default card and then asks the view to build its first
     * layout from the member id, plan and payment method.
     */
    @Override
    public void getDefaultPaymentMethod() {
        if (view != null) {
            view.showRefreshing(true, false);
        }
        // With no authenticated user the spinner is stopped and no request is made, so
        // buildInitialLayout is never called.
        final User user = APIAuthService.getAuthenticatedUser(app);
        if (user == null) {
            if (view != null) {
                view.showRefreshing(false, false);
            }
            return;
        }

        disposable.add(requestManager.getCards(-1, user.memberId)
                               .subscribe(new Consumer<PaymentMethodInfo>() {
                                   @Override
                                   public void accept(PaymentMethodInfo results) throws Exception {
                                       // The default card is chosen only while a view is attached;
                                       // a response that arrives with no view changes nothing.
                                       if (view != null) {
                                           view.showRefreshing(false, false);

                                           List<PaymentMethod> methodsList = results.getCards();

                                           // If several cards are flagged default the last one
                                           // wins; if none is, the field keeps its earlier value.
                                           for (PaymentMethod method : methodsList) {
                                               if (method.defaultCard) {
                                                   defaultPaymentMethod = method;
                                               }
                                           }

                                           view.buildInitialLayout(user.memberId,
                                                                   getSelectedPlan(),
                                                                   getPaymentMethod());

                                       }
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       if (view != null) {
                                           view.showRefreshing(false, false);
                                       }
                                       // Other throwables only stop the spinner and show no
                                       // message.
                                       if (throwable instanceof ApiRequestException) {
                                           ApiRequestException ex =
                                                   (ApiRequestException) throwable;
                                           if (view != null) {
                                               view.showError(ex.code,
                                                              ex.message,
                                                              ex.detail);
                                           }
                                       }
                                   }
                               })

        );
    }

    /**
     * Fetches the priced invoice for a plan and hands it, together with the current selected plan,
     * to updatePaymentListLayout.
     */
    @Override
    public void getPlanPrice(int memberId, int planId, String membershipCode,
                             String membershipPlanCategory) {
        if (view != null) {
            view.showRefreshing(true, false);
        }
        disposable.add(requestManager.getMemberPlanPrice(memberId,
                                                         planId,
                                                         membershipCode,
                                                         membershipPlanCategory)
                               .subscribe(new Consumer<Invoice>() {
                                   @Override
                                   public void accept(Invoice invoice) throws Exception {
                                       if (view != null) {
                                           view.showRefreshing(false, false);
                                           view.updatePaymentListLayout(getSelectedPlan(), invoice);

                                       }

                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       if (view != null) {
                                           view.showRefreshing(false, false);
                                       }
                                       if (throwable instanceof ApiRequestException) {
                                           ApiRequestException ex =
                                                   (ApiRequestException) throwable;
                                           if (view != null) {
                                               view.showError(ex.code, ex.message, ex.detail);
                                           }


                                       }

                                   }
                               })

        );
    }


    /**
     * Subscribes the member to a plan; the second showRefreshing flag is true at the start and on
     * success, and false on every error path.
     */
    @Override
    public void subscribeToPlan(int memberId, int planId, String membershipCode,
                                String membershipPlanCategory, boolean paymentRequired) {
        if (view != null) {
            view.showRefreshing(true, true);
        }
        disposable.add(requestManager.subscribeToPlan(memberId,
                                                      planId,
                                                      membershipCode,
                                                      membershipPlanCategory)
                               .subscribeWith(new ResourceSubscriber<Optional<Invoice>>() {
                                   @Override
                                   public void onNext(Optional<Invoice> invoice) {
                                       // Every emitted Optional ends loading the same way whether
                                       // or not it holds an invoice; its content is not read here.
                                       if (view != null) {
                                           view.showRefreshing(false, true);
                                       }
                                   }

                                   @Override
                                   public void onError(Throwable throwable) {
                                       Timber.i("Member subscribe to plan error");


                                       // Errors other than ApiRequestException stop the loading
                                       // indicator and show a payment error.
                                       if (throwable instanceof ApiRequestException) {
                                           ApiRequestException apiException =
                                                   (ApiRequestException) throwable;
                                           if (view != null) {
                                               // Code 603 ends like a success; any other code shows a payment error.
                                               if (apiException.code == 603) {
                                                   view.showRefreshing(false, true);
                                               } else {
                                                   view.showRefreshing(false, false);
                                                   view.showPaymentError(apiException.code,
                                                                         apiException.message,
                                                                         apiException.detail);
                                               }
                                           }
                                       } else if (view != null) {
                                           view.showRefreshing(false, false);
                                           // Non-API failures are reported with code 999 and the
                                           // throwable's message as the detail text.
                                           view.showPaymentError(999, null, throwable.getMessage());
                                       }
                                   }

                                   // Nothing happens here because loading is already ended in
                                   // onNext or onError.
                                   @Override
                                   public void onComplete() {

                                   }
                               }));

    }
}
