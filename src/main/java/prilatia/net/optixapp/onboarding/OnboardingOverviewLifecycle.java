/*
 * Splits the onboarding sections overview into a view model and a view. The view model restores
 * its assets and pages through initState and saveState, reloads them from the server, records the
 * chosen plan and ends onboarding. The view shows progress, errors and an update-required alert,
 * and redraws the section rows and their status. addCardPressed hands the view a payout gateway so
 * it can start adding a card.
 */
package prilatia.net.optixapp.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.onboarding.Adapter.OnBoardingOptionItem;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData;
import prilatia.net.optixapp.payments.model.PayoutGateway;
import prilatia.net.optixapp.user.model.AlertWebview;
import prilatia.net.optixapp.utilities.Lifecycle;

/**
 * Contract between the onboarding sections overview and its view model.
 */
public interface OnboardingOverviewLifecycle {

    interface ViewModel extends Lifecycle.ViewModel {

        void initState(Intent intent);

        void saveState(Bundle outState);

        OnBoardingAssets getOnBoardingAssets();

        /**
         * Tells the overview whether onboarding is still under way.
         */
        boolean getActiveOnBoarding();

        ArrayList<OnBoardingPageData> getOnBoardingPageData();

        /**
         * Reloads the assets from the server, keeping the locally entered values and flags.
         */
        void downloadOnBoardingAssets();

        void setSelectedPlan(MemberPlan plan);

        void finishOnboarding(Context context);
    }

    interface View extends Lifecycle.View {

        void showRefreshing(boolean refreshing, boolean animation);

        void showError(int code, String message, String detail);

        void updateSectionsStatus();

        void showUpdateRequired(AlertWebview alertWebview);

        /**
         * Each row is a section title with its done flag.
         */
        void refreshListView(ArrayList<OnBoardingOptionItem> onBoardingOptionItems);

        void addCardPressed(PayoutGateway payoutGateway);
    }
}
