/*
 * Lets a user ask for access to the currently selected venue and then follow up on that request.
 * Tapping the primary button looks up the user's venue list for the cached email. It then either
 * reports that a request made today is still pending, or sends a new request through
 * APIAuthService with this activity as the callback. On success the same button and description
 * are rewired: the button opens the venue's first location, and the description rechecks approval.
 * Every subscription goes into one CompositeDisposable, which ViewVenueProfileClickListener also
 * adds to and onDestroy disposes.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

class RequestAccessActivity : GenericActivity(), APIAuthService.APIAuthService_RequestAccess {

    private lateinit var descriptionTextView: TextView
    private lateinit var animationView: LottieAnimationView

    private lateinit var confirmButton: DoneButtonLayout
    private lateinit var service: APIAuthService
    internal val disposable = CompositeDisposable()

    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the flag already holds false while the base class sets
        // itself up.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)

        // Injection must run before any click handler reads venueRepository, since reading an
        // unset lateinit property throws.
        appComponent.inject(this)

        setContentView(R.layout.activity_request_access)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")

        service = APIAuthService(this)
        findViewById<TextView>(R.id.titleTextView).text = "Request access to ${APIVenueService.venue?.name}"
        animationView = findViewById(R.id.animatedImageView)
        confirmButton = findViewById<View>(R.id.requestAccess) as DoneButtonLayout
        confirmButton.showBlackLine(false)
        confirmButton.setBackgroundColor(ContextCompat.getColor(this, R.color.android_default))
        // The loading animation started here stays visible until one of three things hides it: the
        // lookup fails, a pending request is found, or an APIAuthService callback below runs.
        confirmButton.setPrimaryButtonClickListener(View.OnClickListener {
            confirmButton.showLoadingAnimation()
            val email = APIAuthService.getCachedEmailAddress(this)
            disposable.add(venueRepository
                    .getUserVenueList(email)
                    .withDefaultThreading()
                    .subscribe({
                        // A request for this venue sent today is still awaiting approval
                        var requestedToday = false
                        // Every entry is checked, so any single matching entry is enough to set
                        // the flag.
                        it.forEach { loginVenue ->
                            if (loginVenue.venueId == APIVenueService.venue?.venueId ?: -1 && AppUtil.isToday(this, loginVenue.requestedTimestamp.toInt())) {
                                requestedToday = true
                            }
                        }
                        when {
                            requestedToday -> {
                                confirmButton.hideLoadingAnimation()
                                Toast.makeText(this, "Your request is pending approval.", Toast.LENGTH_LONG).show()
                            }
                            else -> {
                                // The request is sent with the authenticated user's details,
                                // although the lookup above used the cached email (all there is
                                // before sign-in).
                                val user = APIAuthService.getAuthenticatedUser(this) ?: User(email)
                                // Passing this as the callback routes the outcome to
                                // apiAuthService_RequestAccessSuccess or
                                // apiAuthService_RequestAccessFailed.
                                service.requestAccess(user.email, user.firstname, user.lastname, this)
                            }
                        }
                    }, {
                        // A failed lookup only stops the animation: no request is sent and no
                        // message is shown.
                        confirmButton.hideLoadingAnimation()
                    })
            )
        })

        descriptionTextView = findViewById(R.id.cityTextView)
        // Until a request succeeds, tapping the description opens SearchCityActivity; the success
        // callback replaces this listener.
        descriptionTextView.setOnClickListener {
            val intent = Intent(this@RequestAccessActivity, SearchCityActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Disposing first cancels pending subscriptions, including those added by
        // ViewVenueProfileClickListener, so later results are not delivered to this activity's
        // views.
        disposable.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Moves the screen into its after-request state. The button now opens the venue profile and
     * the description becomes an approval check, which reuses the cached-email lookup pattern of
     * the request button.
     */
    override fun apiAuthService_RequestAccessSuccess() {
        confirmButton.hideLoadingAnimation()
        animationView.playAnimation()
        confirmButton.setPrimaryActionButtonText("View venue profile")
        confirmButton.setPrimaryButtonClickListener(ViewVenueProfileClickListener(this))
        descriptionTextView.text = "Check if you have been approved"
        descriptionTextView.setOnClickListener {
            val livedata = LoginUserStatus()
            val email = APIAuthService.getCachedEmailAddress(this)
            disposable.add(venueRepository
                    .getUserVenueList(email)
                    .withDefaultThreading()
                    .subscribe({
                        // A cleared request timestamp means the request was approved
                        var approved = false
                        it.forEach { loginVenueEntity ->
                            if (loginVenueEntity.venueId == APIVenueService.venue?.venueId ?: -1 && loginVenueEntity.requestedTimestamp == 0L) {
                                approved = true
                            }
                        }
                        when {
                            approved -> {
                                Toast.makeText(this, "Request approved.", Toast.LENGTH_LONG).show()
                            }
                            else -> {
                                Toast.makeText(this, "Your request is pending approval.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }, {
                        // Unlike the request button's lookup, a failure here is reported to the
                        // user.
                        Toast.makeText(this, "Could not check approval status.", Toast.LENGTH_LONG).show()
                    }))
        }
        Toast.makeText(this, "Request access successful.", Toast.LENGTH_LONG).show()
    }

    override fun apiAuthService_RequestAccessFailed(code: Int, message: String?, detail: String?) {
        confirmButton.hideLoadingAnimation()
        Toast.makeText(this, "Request access unsuccessful.", Toast.LENGTH_LONG).show()
    }

}

/**
 * Reads the activity's venueRepository and adds to its disposable, which is why both are reachable
 * beyond private. With no selected venue it asks for the locations of venue -1.
 */
internal class ViewVenueProfileClickListener(val activity: RequestAccessActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        val venueId = APIVenueService.venue?.venueId ?: -1
        activity.disposable.add(activity.venueRepository
                .getVenueLocations(venueId)
                .withDefaultThreading()
                .subscribe(VenueLocationConsumer(this), Consumer<Throwable> {
                    Toast.makeText(activity, "Could not load venue profile.", Toast.LENGTH_LONG).show()
                }))
    }

}
