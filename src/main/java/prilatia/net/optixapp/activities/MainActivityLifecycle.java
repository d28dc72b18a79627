package prilatia.net.optixapp.activities;

import java.util.List;

import javax.annotation.Nullable;

import prilatia.net.optixapp.dataModels.UserDetail;
import prilatia.net.optixapp.login.model.VenueListItem;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.user.model.AlertWebview;
import prilatia.net.optixapp.utilities.Lifecycle;

/**
 * Pairs a view-model contract with a view contract for the start-up screen: MainActivity
 * implements View and builds a ViewModel, which it attaches on resume and detaches on pause. The
 * view model's calls drive the view's navigation methods, such as secondStep, continueToApp and
 * showUserVenueList. Both interfaces extend the shared Lifecycle contracts and are
 * package-private.
 */
interface MainActivityLifecycle {

    interface ViewModel extends Lifecycle.ViewModel {
        void healthCheck();
        void getStarted();
        void getPublicDetail(int venueId);
        void loadUserVenueList(String userEmail);
        void getOnBoardingExtraAssets();
    }

    interface View extends Lifecycle.View {
        void secondStep();
        void continueToApp(@Nullable UserDetail userDetail);
        void nextActivity(OnBoardingAssets assets);
        void showUpdateRequired(@Nullable AlertWebview webviewAlertOrNull);
        void showOrganizationSelection();
        void showUserVenueList(List<VenueListItem> venueList, String currentEmail);
        boolean checkIfActivityResumed();
        void showError(int errorCode, String errorMessage, String errorTitle);
        void showToast(String message);
        void showRefreshing(boolean visible, boolean overlayed);
    }
}
