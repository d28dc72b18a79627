/*
 * Declares the venue selector contract: the view model searches or loads venues and turns a chosen
 * venue id into the next login step. The view shows refresh states, venue lists, the resulting
 * LoginUserStatus, onboarding assets and errors.
 */
package prilatia.net.optixapp.login;

import android.content.Intent;

import java.util.List;

import prilatia.net.optixapp.login.model.LoginUserStatus;
import prilatia.net.optixapp.login.model.VenueListItem;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.utilities.Lifecycle;

/**
 * Contract between the venue lists (the user's venues, venues found near a city) and
 * VenueSelectorViewModel.
 */
public interface VenueSelectorLifecycle {

    interface ViewModel extends Lifecycle.ViewModel {
        void initState(Intent intent);
        /**
         * SearchVenueActivity refuses Back while this returns true.
         */
        boolean isLoadingFullVenue();
        void searchVenues();
        void loadVenues();
        void loadVenueNetwork(boolean loginScreen);
        /**
         * The result arrives later through View.showNextActivity, not as a return value.
         */
        void openNextActivity(int venueId);
        void getOnBoardingExtraAssets();
        void loginWithSocial();
    }

    interface View extends Lifecycle.View {
        void showRefreshing(boolean refreshing);
        void showVenues(List<VenueListItem> venues);
        void showNextActivity(LoginUserStatus loginUserStatus);
        void showOnBoardingResult(OnBoardingAssets onBoardingAssets);
        void showFullRefreshing(boolean refreshing, boolean animation);
        void showError(int code, String message, String detail);
    }
}
