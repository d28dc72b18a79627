/*
 * Runs the onboarding welcome screen, with three text pages, foreground and background animations,
 * pager dots and a button that leads to login. The layout depends on measured view sizes, so
 * onCreate defers initialLayout and the first animation segment to the first global layout pass.
 * WelcomeScreenAnimationPager receives the views through setupAnimations, and its animationStates
 * bound the first animation segment. The bottom button records that onboarding is finished and a
 * terms version is accepted. It then opens SSO method selection or email login as a fresh task.
 */
package prilatia.net.optixapp.activities.more

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.login.LoginEmailActivity
import prilatia.net.optixapp.login.LoginMethodSelectionActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.WelcomeScreenAnimationPager

class WelcomeLandingActivity : GenericActivity() {
    @Inject
    lateinit var venueRepository: VenueRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate so the flag is already in place when the base class's
        // onCreate runs.
        requireVenueInfo = false

        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)

        setContentView(R.layout.activity_welcome_landing)
        setAllowTermsAndConditionsCheck(false)

        val bottomButton = findViewById<Button>(R.id.bottomButton)
        bottomButton.setOnClickListener {
            PersistenceUtil.finishOnboarding(this)
            // Both values are saved before navigating, so they are recorded whichever login screen
            // opens.
            PersistenceUtil.setAcceptedTermsAndConditionsVersion(this, 5.toString())

            // A missing venue or a null ssoSignOn counts as false and leads to email login.
            if (APIVenueService.venue?.ssoSignOn == true) {
                val loginMethodSelectionIntent = Intent(this, LoginMethodSelectionActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back from
                // login does not return to this screen.
                loginMethodSelectionIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(loginMethodSelectionIntent)
            } else {
                val emailLoginIntent = Intent(this, LoginEmailActivity::class.java)
                emailLoginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(emailLoginIntent)
            }
        }

        val animationPager = findViewById<WelcomeScreenAnimationPager>(R.id.scrollView)
        val textContentLayout = findViewById<View>(R.id.contentLayout)
        val animationView = findViewById<LottieAnimationView>(R.id.animatedImageView)
        val animatedImageBgView = findViewById<LottieAnimationView>(R.id.animatedImageBgView)

        val dotsLayout = findViewById<LinearLayout>(R.id.pagerDotsLayout)
        animationPager.setupAnimations(
                textContentLayout,
                animationView,
                animatedImageBgView,
                dotsLayout
        )

        // This is the same contentLayout view found above, looked up again as a FrameLayout.
        val contentLayout = findViewById<FrameLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed first so this block runs only once. Otherwise every
                // later layout pass, including those caused by initialLayout's own changes to
                // layoutParams, would add another spacer view and restart the animations.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                initialLayout()

                // Start the initial animation
                animationView.apply {
                    speed = 1.25f
                    // The foreground plays from its current frame up to one frame before the
                    // second animation state. For example, if animationStates[1] is 60, it stops
                    // at frame 59.
                    setMinFrame(frame)
                    setMaxFrame(animationPager.animationStates[1].toInt() - 1)
                    playAnimation()
                }

                animatedImageBgView.apply {
                    speed = 1.2f
                    // The background plays from its current progress up to 0.2.
                    setMinProgress(progress)
                    setMaxProgress(2f / 10f)
                    playAnimation()
                }

                // The background fades from transparent to opaque over 500 ms while its animation
                // runs.
                val alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
                ValueAnimator.ofPropertyValuesHolder(alphaHolder).apply {
                    duration = 500
                    addUpdateListener {
                        animatedImageBgView.alpha = it.getAnimatedValue("alpha") as Float
                    }
                    start()
                }
            }
        })

        // When the foreground already has progress, the background progress is clamped into the
        // range 0.2 to 0.7. For example, 0.1 becomes 0.2 and 0.9 becomes 0.7.
        if (animationView.progress > 0) {
            // Set the progress for the initial animation
            if (animatedImageBgView.progress < 2f / 10f) {
                animatedImageBgView.progress = 2f / 10f
            } else if (animatedImageBgView.progress > 7f / 10f) {
                animatedImageBgView.progress = 7f / 10f
            }
        }
    }

    /**
     * Places the three text blocks, the animation views and the dots row by hand, from measured
     * sizes. It must run after contentLayout has been laid out, because its width and height are
     * zero before that. The text width leaves 24 dp on each side; for example, a width of 1080 px
     * at 3 px per dp gives 1080 - 144 = 936 px.
     */
    fun initialLayout() {
        val contentLayout = findViewById<FrameLayout>(R.id.contentLayout)
        val screenWidth = contentLayout.width
        val textWidth = contentLayout.width - AppUtil.dpToPixel(48f)
        val screenHeight = contentLayout.height

        // Get the main container that holds the pages
        val scrollViewContentLayout = findViewById<FrameLayout>(R.id.scrollViewContentLayout)

        // Make the container 3x the content width
        scrollViewContentLayout.apply {
            // The spacer view, three screen widths wide, gives the container enough content to
            // scroll across three pages.
            addView(View(this@WelcomeLandingActivity).apply {
                setBackgroundColor(ContextCompat.getColor(this@WelcomeLandingActivity, R.color.clear))
                layoutParams = LinearLayout.LayoutParams(screenWidth * 3, screenHeight)
            })

            layoutParams = FrameLayout.LayoutParams(screenWidth * 3, screenHeight)
        }

        // Calculate the size of block 1 based off content size then place it in the container
        val textContainerBlock1 = findViewById<View>(R.id.textContainer1)
        val titleTextView1 = findViewById<TextView>(R.id.textTitle1)
        val textTextView1 = findViewById<TextView>(R.id.textSubtitle1)
        // Measuring with an exact width and an unspecified height gives the wrapped height of the
        // text at the block width.
        titleTextView1.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        textTextView1.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        textContainerBlock1.x = AppUtil.dpToPixelFloat(24f)
        textContainerBlock1.y = AppUtil.dpToPixelFloat(60f)
        // The block height is just the sum of the title and subtitle heights, so any padding or
        // spacing inside the container is not included.
        val textContainerBlock1Height = titleTextView1.measuredHeight + textTextView1.measuredHeight
        textContainerBlock1.layoutParams = FrameLayout.LayoutParams(textWidth, textContainerBlock1Height)

        // Do the same as above for block 2
        val textContainerBlock2 = findViewById<View>(R.id.textContainer2)
        val titleTextView2 = findViewById<TextView>(R.id.textTitle2)
        val textTextView2 = findViewById<TextView>(R.id.textSubtitle2)
        titleTextView2.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        textTextView2.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // Each block sits 24 dp into its own page, offset by one screen width per page, with 0, 1
        // and 2 widths for blocks 1, 2 and 3.
        textContainerBlock2.x = AppUtil.dpToPixelFloat(24f) + screenWidth
        textContainerBlock2.y = AppUtil.dpToPixelFloat(60f)
        val textContainerBlock2Height = titleTextView2.measuredHeight + textTextView2.measuredHeight
        textContainerBlock2.layoutParams = FrameLayout.LayoutParams(textWidth, textContainerBlock2Height)

        // Same as above for block 3
        val textContainerBlock3 = findViewById<View>(R.id.textContainer3)
        val titleTextView3 = findViewById<TextView>(R.id.textTitle3)
        val textTextView3 = findViewById<TextView>(R.id.textSubtitle3)
        titleTextView3.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        textTextView3.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        textContainerBlock3.x = AppUtil.dpToPixelFloat(24f) + screenWidth * 2
        textContainerBlock3.y = AppUtil.dpToPixelFloat(60f)
        var textContainerBlock3Height = titleTextView3.measuredHeight + textTextView3.measuredHeight
        textContainerBlock3.layoutParams = FrameLayout.LayoutParams(textWidth, textContainerBlock3Height)

        // The tallest block sets where the animation starts, so the animation clears the text on
        // all three pages.
        val maxTextViewHeight = max(max(textContainerBlock1.layoutParams.height, textContainerBlock2.layoutParams.height), textContainerBlock3.layoutParams.height)

        // Position the graphics which have fixed positions based on element positions above
        val animationPager = findViewById<WelcomeScreenAnimationPager>(R.id.scrollView)
        val animationView = findViewById<LottieAnimationView>(R.id.animatedImageView)
        val animationBgView = findViewById<LottieAnimationView>(R.id.animatedImageBgView)
        val bottomLayout = findViewById<LinearLayout>(R.id.pagerWrapperLayout)
        val marginAboveText = AppUtil.dpToPixel(60f)
        // The blocks start at y = 60 dp, so this value is the bottom edge of the tallest text
        // block.
        val animationTopY = maxTextViewHeight + marginAboveText
        // This uses the button's current position from the first layout pass, minus the dots row's
        // height and an 8 dp gap.
        val animationBottomY = findViewById<Button>(R.id.bottomButton).y - bottomLayout.height - AppUtil.dpToPixel(8f)
        // The animation is a square whose side is the smaller of the pager width and the vertical
        // gap. For example, with a width of 1080, a top of 600 and a bottom of 1700, the gap is
        // 1100, so the side is 1080, x is 0 and y is 600 + 20 / 2 = 610.
        val animationSize = min(animationPager.measuredWidth.toFloat(), animationBottomY.toFloat() - animationTopY)

        animationView.apply {
            x = (animationPager.measuredWidth - animationSize) / 2f
            y = animationTopY + (animationBottomY.toFloat() - animationTopY - animationSize) / 2f
            layoutParams = FrameLayout.LayoutParams(animationSize.toInt(), animationSize.toInt())
        }

        // The background spans the full screen width and shares the foreground's y position and
        // height.
        animationBgView.apply {
            x = 0f
            y = animationView.y
            layoutParams = FrameLayout.LayoutParams(screenWidth, animationSize.toInt())
        }

        // The dots row sits directly below the animation square.
        bottomLayout.y = animationView.y + animationSize
    }
}
