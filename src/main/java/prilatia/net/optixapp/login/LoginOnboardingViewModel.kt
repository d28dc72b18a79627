/*
 * Runs the login and onboarding screen by subscribing to repository calls and passing each result
 * or error to the attached view. onViewAttached must be called first, because until it creates the
 * CompositeDisposable every request method does nothing. A login goes through finishNetworkLogin,
 * then prepareAppAssets, then continueToApp. That last step either navigates home, or, when
 * onboarding is not done, fetches the onboarding assets and hands them to the view through
 * OnBoardingExtraSubscriber. Every error handler maps an ApiRequestException to its own code,
 * message and detail, and maps any other error to code 999 with a fixed text.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subscribers.ResourceSubscriber
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The application is used for the onboarding check and for navigation; the payment and plans
 * repositories only go to OnBoardingRequestManager.
 */
class LoginOnboardingViewModel(private val app: PrilatiaApplication, private val venueRepository: VenueRepository, val userRepository: UserRepository, paymentRepository: PaymentRepository, plansRepository: PlansRepository) : LoginOnboardingLifecycle.ViewModel {
    /**
     * The view is null while detached; every callback checks it, so results that arrive then are
     * dropped.
     */
    private var view: LoginOnboardingLifecycle.View? = null;
    /**
     * Holds the subscriptions of all requests; it stays null until the first attach.
     */
    private var disposable: CompositeDisposable? = null;
    private val onBoardingRequestManager : OnBoardingRequestManager


    init {
        // Built once from the same repositories and used only by getOnBoardingExtraAssets.
        onBoardingRequestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the attached view does not implement LoginOnboardingLifecycle.View.
        view = callback as LoginOnboardingLifecycle.View;
        disposable = CompositeDisposable();
    }

    override fun onViewDetached() {
        if (disposable != null) {
            // clear() disposes the pending requests so their callbacks no longer run, while the
            // composite can still accept new ones.
            disposable!!.clear();
        }

        view = null;
    }

    override fun loadUserVenueList(email: String) {
        if(view != null) {
            // Passes instant false, while the login, signup and registration flows pass true.
            view!!.showRefreshing(true, false);
        }

        if(disposable != null) {
            disposable!!.add(venueRepository.getUserVenueList(email)
                    .subscribe (
                            { venues ->
                                if (view != null) {
                                    // The email is handed back with the venues so the view keeps
                                    // the address that was looked up.
                                    view!!.showUserVenueList(venues, email)
                                }
                            },
                            {error ->
                                if(error is ApiRequestException) {
                                    if (view != null) {
                                        view!!.showError(error.code, error.errorMessage, error.detail)
                                    }
                                } else {
                                    if (view != null) {
                                        // Non-API failures, such as connection errors, have no
                                        // server code, so the fixed code 999 and a fixed message
                                        // are shown.
                                        view!!.showError(999, "Network error", "Error while obtaining location information.")
                                    }
                                }
                            }
                    )
            );
        }
    }

    override fun finishNetworkLogin(email: String) {
        if(disposable != null) {
            // The returned status is never read; only success matters, and success continues with
            // prepareAppAssets for the same email. No refresh is shown here because
            // prepareAppAssets shows it.
            disposable!!.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                    .subscribe (
                            {
                                prepareAppAssets(email)
                            },
                            {error ->
                                if(error is ApiRequestException) {
                                    if (view != null) {
                                        view!!.showError(error.code, error.errorMessage, error.detail)
                                    }
                                } else {
                                    if (view != null) {
                                        view!!.showError(999, "Network error", "Error while obtaining user information.")
                                    }
                                }
                            }
                    )
            );
        }
    }

    /**
     * Asks for the user status again, and flatMap starts the onboarding asset request only after
     * it succeeds. A failure in either step goes to the subscriber's onError.
     */
    fun getOnBoardingExtraAssets(email: String) {
        if(disposable != null) {
            disposable!!.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                    .flatMap { onBoardingRequestManager.getOnBoardingAssets() }
                    .subscribeWith(OnBoardingExtraSubscriber())
            )
        }
    }

    override fun prepareAppAssets(email: String) {
        if (view != null) {
            view!!.showRefreshing(true, true)
        }

        if(disposable != null) {
            // The emitted locations are ignored; a successful result only triggers continueToApp.
            disposable!!.add(venueRepository.getLocations(false)
                    .subscribe (
                            { venueLocations ->
                                continueToApp(email)
                            },
                            {error ->
                                if(error is ApiRequestException) {
                                    if (view != null) {
                                        view!!.showError(error.code, error.errorMessage, error.detail)
                                    }
                                } else {
                                    if (view != null) {
                                        view!!.showError(999, "Network error", "Error while obtaining Location information.")
                                    }
                                }
                            }
                    )
            );
        }
    }

    // Loads the onboarding assets first if onboarding has not been completed yet.
    private fun continueToApp(email: String) {
        if (!PersistenceUtil.isOnBoardingDone(app))
            getOnBoardingExtraAssets(email)
        else {
            if (view != null)
                view!!.showRefreshing(false, false);

            // Refreshing is turned off before leaving, and navigation uses the application context
            // rather than the view.
            OptixNavUtils.navigateToHomeAndClearStack(app);
        }
    }

    /**
     * Signup and completeRegistration differ only in the repository call and the error text. Both
     * hand the returned user to the view's completeRegistration.
     */
    override fun signupUser(email: String, name: String, surname: String, password: String) {
        if (view != null)
            this.view!!.showRefreshing(true, true)

        if(disposable != null) {
            this.disposable!!.add(
                    this.userRepository.signupUser(email, name, surname, password)
                    .subscribe(
                            {signupUser ->
                                if(this.view != null) {
                                    // Neither success nor error in this method calls
                                    // showRefreshing(false, ...).
                                    this.view!!.completeRegistration(signupUser)}
                            },
                            {error ->
                                if(error is ApiRequestException) {
                                    if (view != null)
                                        view!!.showError(error.code, error.errorMessage, error.detail)
                                } else {
                                    if (view != null)
                                        view!!.showError(999, "Network error", "Error while signing up user.")
                                }
                            }
                    ))
        }
    }

    override fun completeRegistration(email: String, name: String, surname: String, password: String) {
        if (view != null) {
            this.view!!.showRefreshing(true, true);
        }

        if(disposable != null) {
            this.disposable!!.add(
                    this.userRepository.completeRegistration(email, name, surname, password)
                    .subscribe(
                            {completedUser ->
                                if(this.view != null) {
                                    this.view!!.completeRegistration(completedUser)}
                            },
                            {error ->
                                if(error is ApiRequestException) {
                                    if (view != null)
                                        view!!.showError(error.code, error.errorMessage, error.detail)
                                } else {
                                    if (view != null)
                                        view!!.showError(999, "Network error", "Error while registering user.")
                                }
                            }
                    )
            )
        }
    }

    /**
     * An inner class, so its callbacks can reach the view model's current view.
     */
    private inner class OnBoardingExtraSubscriber : ResourceSubscriber<OnBoardingAssets>() {
        override fun onNext(onBoardingAssets: OnBoardingAssets) {
            if (view != null) {
                view!!.showRefreshing(false, false)
                // Refreshing is stopped before the assets are handed over to open the next screen.
                view!!.nextActivity(onBoardingAssets)
            }
        }

        override fun onError(t: Throwable) {
            if(t is ApiRequestException) {
                if (view != null) {
                    view!!.showError(t.code, t.errorMessage, t.detail)
                }
            } else {
                if (view != null) {
                    view!!.showRefreshing(false, false)
                    // Only non-API errors turn refreshing off here.
                    view!!.showError(999, "Network error", "Error while obtaining onboarding information.")
                }
            }
        }

        /**
         * Turns refreshing off even when the stream completes without emitting any assets.
         */
        override fun onComplete() {
            if (view != null) {
                view!!.showRefreshing(false, false)
            }
        }
    }

    /**
     * Writes nothing, so a recreated screen keeps no request state and must attach again before
     * requests run.
     */
    override fun saveState(outState: Bundle) {

    }
}
