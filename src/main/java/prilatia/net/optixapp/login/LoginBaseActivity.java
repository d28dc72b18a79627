package prilatia.net.optixapp.login;

import prilatia.net.optixapp.activities.GenericActivity;

/**
 * Base of the sign-in screens. They run before the user can have accepted the current terms, so
 * the terms check is off.
 */
public abstract class LoginBaseActivity extends GenericActivity {

    protected LoginBaseActivity() {
        setAllowTermsAndConditionsCheck(false);
    }
}
