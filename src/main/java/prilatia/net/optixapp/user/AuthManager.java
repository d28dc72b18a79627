/*
 * Reads and updates the stored session through static APIAuthService methods, each called with the
 * application context.
 */
package prilatia.net.optixapp.user;

import android.content.Context;

import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.User;

/**
 * The signed-in session as APIAuthService stored it.
 */
public class AuthManager {
    private final Context context;

    public AuthManager(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // manager.
        this.context = context.getApplicationContext();
    }

    public boolean isLoggedIn() {
        // Both a non-empty token and a stored user are needed. Either one alone counts as signed
        // out.
        return !accessToken().isEmpty() && authUser() != null;
    }

    public User authUser() {
        return APIAuthService.getAuthenticatedUser(context);
    }

    /**
     * The access token, or "" when signed out.
     */
    public String accessToken() {
        return APIAuthService.getAccessToken(context);
    }

    public int userId() {
        return APIAuthService.getUserId(context);
    }

    public int memberId() {
        return APIAuthService.getMemberId(context);
    }

    public void setMemberId(int memberId) {
        // Written through APIAuthService, so that later calls to memberId() read it back.
        APIAuthService.setMemberId(context, memberId);
    }
}
