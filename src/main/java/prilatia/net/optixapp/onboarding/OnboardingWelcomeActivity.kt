/*
 * Shows the welcome step of onboarding: it greets the user by venue and first name, animates the
 * text and confirm button into place, and moves on to the next onboarding step. In onCreate, the
 * views are filled in and set to their start positions, and then a one-shot global layout listener
 * starts the animators once the views have been measured. The confirm button opens the
 * notification step when location is enabled, and the location step otherwise, passing along any
 * onboarding assets from the intent. The back and up buttons show a logout dialog instead of
 * leaving. A user-notification subscription started in onCreate is cleared in onDestroy and may
 * open an upgrade or web-view screen.
 */
package prilatia.net.optixapp.onboarding

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.AlertWebview
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.loadSquareAvatar
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.widgets.DoneButtonLayout

class OnboardingWelcomeActivity : GenericActivity() {

    companion object {
        /**
         * Extra key under which getStartingIntent stores the assets; the private setter keeps
         * outside code from changing it.
         */
        var ON_BOARDING_ASSETS = "on_boarding_assets"
            private set
        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent {
            val intent = Intent(context, OnboardingWelcomeActivity::class.java)
            onBoardingAssets?.let {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The cast selects the Parcelable overload of putExtra.
                intent.putExtra(ON_BOARDING_ASSETS, it as Parcelable)
            }
            return intent
        }
    }

    lateinit var confirmButton: DoneButtonLayout
    @Inject
    lateinit var userRepository: UserRepository
    private val disposable = CompositeDisposable()

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the value is already in place while the base class runs
        // its own creation step.
        requireVenueInfo = false
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_onboarding_welcome)
        PrilatiaApplication.appComponent(this).inject(this)
        allowTermsAndConditionsCheck = false
        setupDefaultToolbar("")
        var onboardingAsset: OnBoardingAssets? = null
        // The key is read from OnboardingSectionsOverviewActivity, and onboardingAsset stays null
        // when the extra is absent; the click listener captures it later.
        if (intent.extras?.containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) == true) {
            onboardingAsset = intent.extras?.get(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) as OnBoardingAssets
        }

        // APIVenueService.venue must be set before this screen opens; otherwise creation fails
        // with IllegalArgumentException.
        val venue = APIVenueService.venue ?: throw IllegalArgumentException("No venue found")
        val user = APIAuthService.getAuthenticatedUser(this@OnboardingWelcomeActivity)

        // Runs before any view setup; the subscription is held in disposable until onDestroy.
        healthCheck()

        val contentContainer = findViewById<FrameLayout>(R.id.contentLayout)
        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        val subTitleTextView = findViewById<TextView>(R.id.subTitleTextView)
        val footerLayout = findViewById<RelativeLayout>(R.id.OnboardingWelcome_footerLayout)

        // The layout's title text is a format template, filled with the venue name first and the
        // user's first name second.
        titleTextView.text = String.format(titleTextView.text.toString(), venue.name, user.firstname)
        loadSquareAvatar(findViewById<ImageView>(R.id.avatarImageView), venue.logoImageUrl, AppUtil.dpToPixel(40f), -1, "", "")
        val footerLine2 = findViewById<TextView>(R.id.OnboardingWelcome_footerLine2)
        footerLine2.text = String.format(footerLine2.text.toString(), venue.name)

        //set alpha
        subTitleTextView.alpha = 0f
        // Subtitle and footer start invisible; the animators below fade them to 1.
        footerLayout.alpha = 0f

        val buttonLayout = findViewById<RelativeLayout>(R.id.buttonLayout)
        confirmButton = findViewById<DoneButtonLayout>(R.id.doneButton)
        confirmButton.showBlackLine(false)
        // The button takes its container's height, and its y is pushed down by that same height,
        // so it starts hidden below the container; animator2 later brings y back to 0.
        confirmButton.layoutParams = RelativeLayout.LayoutParams(confirmButton.layoutParams.width, buttonLayout.layoutParams.height)
        confirmButton.y = buttonLayout.layoutParams.height.toFloat()
        confirmButton.setPrimaryButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The decision is made at click time, so a location setting changed while this
                // screen is open is picked up.
                if (APIAuthService.isLocationEnabled(this@OnboardingWelcomeActivity)) {
                    OptixNavUtils.OnBoarding.openOnBoardingNotification(this@OnboardingWelcomeActivity, onboardingAsset)
                } else {
                    OptixNavUtils.OnBoarding.openOnBoardingLocation(this@OnboardingWelcomeActivity, onboardingAsset)
                }
            }
        })

        val confirmButtonHeight = buttonLayout.layoutParams.height

        val viewTreeObserver = contentContainer.viewTreeObserver
        // A ViewTreeObserver can stop being alive, and using a dead one throws, so it is checked
        // before the listener is added.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The observer is fetched again because the one from onCreate may no longer be
                    // alive when layout happens.
                    val viewTreeObserver = contentContainer.viewTreeObserver
                    if (viewTreeObserver.isAlive) {
                        // Title and subtitle start at the same vertically centred spot, and the
                        // footer starts just below the title. Example: container 1000, title 100
                        // gives title y 450 and footer y 550.
                        titleTextView.y = (contentContainer.measuredHeight - titleTextView.measuredHeight) / 2f
                        subTitleTextView.y = (contentContainer.measuredHeight - subTitleTextView.measuredHeight) / 2f
                        footerLayout.y = (contentContainer.measuredHeight + titleTextView.measuredHeight) / 2f

                        //animations
                        val titleTextViewAnimationY = PropertyValuesHolder.ofFloat(
                                "titleTextViewY",
                                titleTextView.y,
                                (contentContainer.measuredHeight - subTitleTextView.measuredHeight) / 2f - titleTextView.measuredHeight)
                        // Ends the subtitle 6dp below its centred spot, while the title ends right
                        // above that spot. Example: container 1000, subtitle 60, title 100 moves
                        // the title 450 to 370 and the subtitle 470 to 470+6dp.
                        val subtitleTextViewAnimationY = PropertyValuesHolder.ofFloat(
                                "subtitleTextViewY",
                                subTitleTextView.y,
                                (contentContainer.measuredHeight - subTitleTextView.measuredHeight) / 2f + AppUtil.dpToPixel(6f))
                        val subtitleTextViewAnimationAlpha = PropertyValuesHolder.ofFloat(
                                "subtitleTextViewAlpha",
                                subTitleTextView.alpha, 1f)
                        // With the same sizes, the footer moves from 550 to 530+38dp.
                        val footerLayoutAnimationY = PropertyValuesHolder.ofFloat(
                                "footerLayoutY",
                                footerLayout.y,
                                (contentContainer.measuredHeight + subTitleTextView.measuredHeight) / 2f + AppUtil.dpToPixel(38f)
                        )
                        val footerLayoutAnimationAlpha = PropertyValuesHolder.ofFloat(
                                "footerLayoutAlpha", footerLayout.alpha, 1f
                        )
                        //button animation
                        val confirmButtonLayoutAnimationY = PropertyValuesHolder.ofFloat("confirmButtonLayoutY", confirmButton.y, 0f)
                        // Animates the height up to the container height captured before layout.
                        val confirmButtonLayoutHeightAnimation = PropertyValuesHolder.ofInt("confirmButtonLayoutHeight", confirmButton.layoutParams.height, confirmButtonHeight)

                        // The timings are staggered. This one runs from 100 to 450 ms, the
                        // subtitle fade from 200 to 450 ms, and the button from 850 to 1100 ms, so
                        // the button appears after the text has settled.
                        val animator = ValueAnimator.ofPropertyValuesHolder(titleTextViewAnimationY, subtitleTextViewAnimationY, footerLayoutAnimationY, footerLayoutAnimationAlpha)
                        animator.duration = 350
                        animator.startDelay = 100
                        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                // Each value is looked up by holder name, so the strings here must
                                // match those passed to ofFloat and ofInt.
                                titleTextView.y = animation.getAnimatedValue("titleTextViewY") as Float
                                subTitleTextView.y = animation.getAnimatedValue("subtitleTextViewY") as Float
                                footerLayout.y = animation.getAnimatedValue("footerLayoutY") as Float
                                footerLayout.alpha = animation.getAnimatedValue("footerLayoutAlpha") as Float
                            }
                        })
                        animator.start()
                        val animator1 = ValueAnimator.ofPropertyValuesHolder(subtitleTextViewAnimationAlpha)
                        animator1.duration = 250
                        animator1.startDelay = 200
                        animator1.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                subTitleTextView.alpha = animation.getAnimatedValue("subtitleTextViewAlpha") as Float
                            }
                        })
                        animator1.start()
                        val animator2 = ValueAnimator.ofPropertyValuesHolder(confirmButtonLayoutHeightAnimation, confirmButtonLayoutAnimationY)
                        animator2.duration = 250
                        animator2.startDelay = 850
                        animator2.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                val confirmButtonLayoutHeightAnimated = animation.getAnimatedValue("confirmButtonLayoutHeight") as Int
                                // A fresh LayoutParams carries only width and height. Assigning it
                                // requests a new layout pass on every frame.
                                confirmButton.layoutParams = RelativeLayout.LayoutParams(confirmButton.layoutParams.width, confirmButtonLayoutHeightAnimated)
                                confirmButton.y = animation.getAnimatedValue("confirmButtonLayoutY") as Float
                            }
                        })
                        animator2.start()
                        // Removing the listener inside its first run is needed because the
                        // animators' layout changes would otherwise fire it again and restart
                        // every animation.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow is routed through onBackPressed, so it also shows the logout
            // dialog.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back never closes this screen directly; the user either cancels or logs out.
        showLogoutDialog()
    }

    private fun showLogoutDialog() {
        val dialogCreator = Dialogs.DialogCreator(this)
        val title = getString(R.string.VenueListActivity_logout_title)
        var description = getString(R.string.VenueListActivity_logout_description)
        // The description template is filled with the cached email address.
        description = String.format(description, APIAuthService.getCachedEmailAddress(this))
        dialogCreator.alert(title, description)
        // Cancel only dismisses the dialog; logout() runs only from the positive button.
        dialogCreator.withCancel { _, _ -> }
        dialogCreator.withPositive(getString(R.string.VenueListActivity_logout_ok)) { _, _ -> logout() }
        dialogCreator.show()
    }

    override fun onDestroy() {
        // Clearing disposes the notification subscription, so its callback cannot reach a
        // destroyed activity.
        disposable.clear()
        super.onDestroy()
    }

    private fun healthCheck() {
        // The result is delivered on the main thread. An out-of-date notification shows the update
        // screen; an up-to-date one shows it only if it carries an alertWebview. Errors are
        // dropped.
        disposable.add(userRepository.userNotification()
                .observeOnMain()
                .subscribe({ userNotification ->
                    if (!userNotification.isUpToDate()) {
                        showUpdateRequired(userNotification.alertWebview)
                    } else if (userNotification.alertWebview != null) {
                        showUpdateRequired(userNotification.alertWebview)
                    }
                }, {
                    // ignore
                }))
    }

    /**
     * A null alertWebview opens the generic upgrade-required screen; otherwise its url and title
     * open in the custom extensions screen, with false as the last argument.
     */
    fun showUpdateRequired(alertWebview: AlertWebview?) {
        if (alertWebview == null) {
            OptixNavUtils.Misc.openUpgradeRequiredScreen(this)
        } else {
            OptixNavUtils.Misc.openCustomExtensions(this, alertWebview.url, alertWebview.title, false)
        }
    }
}
