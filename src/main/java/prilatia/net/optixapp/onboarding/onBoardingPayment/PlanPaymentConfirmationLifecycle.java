/*
 * Defines the contract between the plan payment confirmation screen and its view model. The view
 * model side holds state and starts requests, while the view side renders results, errors and
 * navigation. Both extend the shared Lifecycle interfaces, which the activity uses to attach and
 * detach itself.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment;

import android.content.Intent;
import android.os.Bundle;

import prilatia.net.optixapp.dataModels.Invoice;
import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.utilities.Lifecycle;

public interface PlanPaymentConfirmationLifecycle {

    interface ViewModel extends Lifecycle.ViewModel {

        void saveState(Bundle outState);

        void initState(Intent intent);

        void getDefaultPaymentMethod();

        /**
         * The activity passes memberId as -1 when there is no user, and endDate as null when the
         * plan's expiry is not after its effective date.
         */
        void subscribeToPlan(int memberId, int planId, String startDate, String endDate, boolean upgrade);

        OnBoardingAssets getOnBoardingAssets();

        MemberPlan getSelectedPlan();

        PaymentMethod getPaymentMethod();

        /**
         * Called with the same memberId and date rules as subscribeToPlan, so the quote and the
         * subscription cover one period.
         */
        void getPlanPrice(int memberId, int planId, String startDate, String endDate);
    }

    interface View extends Lifecycle.View {

        void showRefreshing(boolean refreshing, boolean allowUserCancellation);

        void showError(final int errorCode, String title, String message);

        void showPaymentError(final int errorCode, String title, String message);

        void showToast(String message);

        void buildInitialLayout(int memberId, MemberPlan plan, PaymentMethod method);

        void nextOnBoarding();

        /**
         * The activity ignores a null invoice and otherwise rebuilds the price rows and totals
         * from it.
         */
        void updatePaymentListLayout(MemberPlan memberPlan, Invoice invoice);
    }
}
