/*
 * Splits the onboarding page container into a view model and a view. The view model restores its
 * assets, page list and starting page from the launching Intent in initState and writes them out
 * in saveState. setSelectedPlan passes a plan chosen on a page back to it. The view only shows
 * progress and errors.
 */
package prilatia.net.optixapp.onboarding;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData;
import prilatia.net.optixapp.utilities.Lifecycle;

/**
 * Contract between the onboarding page container and its view model.
 */
public interface OnboardingContainerLifecycle {

    interface ViewModel extends Lifecycle.ViewModel {

        void initState(Intent intent);

        void saveState(Bundle outState);

        OnBoardingAssets getOnBoardingAssets();

        ArrayList<OnBoardingPageData> getOnBoardingPageData();

        int getStartingPageNumber();

        void setSelectedPlan(MemberPlan plan);
    }

    interface View extends Lifecycle.View {

        void showRefreshing(boolean refreshing, boolean animation);

        void showError(int code, String message, String detail);
    }
}
