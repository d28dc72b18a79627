/*
 * Walks members through onboarding in Robolectric and checks what each step stores on the stub
 * server, started once for the class. Most tests sign up a fresh member with NewMember, load the
 * onboarding assets as the app does, then open one screen from an intent built from them: the
 * welcome, location or notification step, the sections overview, the page container at a chosen
 * page type, or the plan payment confirmation. Views are found by text or id and tapped, await
 * covers asynchronous work, and results are read back from the server API or the next started
 * activity. Invited members of team 803 take the team paths.
 */
package prilatia.net.optixapp.onboarding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.dataModels.Value
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.onboarding.NewMember.tap
import prilatia.net.optixapp.onboarding.NewMember.tapDone
import prilatia.net.optixapp.onboarding.NewMember.texts
import prilatia.net.optixapp.onboarding.fragments.SpreedlyWebViewOnboardingFragment
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * NATIVE graphics mode runs Bitmap creation and JPEG compression with real native code, as the
 * gallery photo test needs; the qualifier fixes the screen at 400 by 2400 dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class OnboardingTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs once before any test in the class; every member and every server check below
            // goes through this server.
            StubServer.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Waits until the activity has started another one and returns that intent;
     * nextStartedActivity takes the intent off Robolectric's queue, so repeated calls on one
     * activity see each start once, in order.
     */
    private fun started(activity: Activity): Intent = await { shadowOf(activity).nextStartedActivity }

    /**
     * setClass replaces whatever component the intent names, so intents from getStartingIntent or
     * from started() open the given class; setup() takes the activity through create, start and
     * resume until visible.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    /** The container opened on the first page of the given type. */
    private fun container(assets: OnBoardingAssets, pageType: Int): OnboardingContainerActivity {
        // Builds the same page list the app would from the assets and opens the container at the
        // first page of the given type; with no such page the index passed would be -1.
        val pages = OnBoardingPageData.buildOnBoardingPageData(app, assets)
        return open(OnboardingContainerActivity::class.java,
            OnboardingContainerActivity.getStartingIntent(app, assets, pages, pages.indexOfFirst { it.pageType == pageType }))
    }

    /** The venue's plan, chosen to start today as the plan page does. */
    private fun choosePlan(assets: OnBoardingAssets) {
        // Takes plan 1101 from the public plans, throwing if it is missing, and sets its effective
        // date to the current time in whole seconds by dividing the calendar's milliseconds by
        // 1000.
        assets.selectedPlan = assets.publicPlans.first { it.planId == 1101 }
            .apply { effectiveDate = (AppUtil.getCalendarInstance(app, AppUtil.getCurrentTimeInterval(), 0).timeInMillis / 1000).toInt() }
    }

    @Test
    fun aNewMemberStartsOnboardingAtTheWelcomeStep() {
        val user = NewMember.signUp()
        PersistenceUtil.finishOnboarding(app)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric does not launch started activities by itself, so the intent MainActivity
        // starts is captured here and opened below with open().
        val intent = started(main)
        assertEquals(OnboardingWelcomeActivity::class.java.name, intent.component!!.className)

        val welcome = open(OnboardingWelcomeActivity::class.java, intent)
        // The venue name and the member's first name must appear within one TextView.
        assertTrue(texts(welcome.window.decorView).any { "Harbourside Commons" in it && user.firstname in it })
        tapDone(welcome.findViewById(R.id.doneButton))
        assertEquals(OnboardingLocationActivity::class.java.name, started(welcome).component!!.className)

        // Going back from the welcome step shows a dialog holding the logout title string.
        welcome.onBackPressed()
        val dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.VenueListActivity_logout_title)))
    }

    @Test
    fun locationStepAsksOnlyForAMissingFineLocationThenOpensSettingsOrGoesOnAndManualSkips() {
        NewMember.signUp()
        val intent = OnboardingLocationActivity.getStartingIntent(app, NewMember.assets())
        // No permission is granted yet, so tapping the location button asks for fine location.
        val asking = open(OnboardingLocationActivity::class.java, intent)
        asking.findViewById<android.view.View>(R.id.locationButton).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).lastRequestedPermission.requestedPermissions[0])
        // The permission answer is fed in by hand as granted, which moves on to the notification
        // step.
        asking.onRequestPermissionsResult(3, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(OnboardingNotificationActivity::class.java.name, started(asking).component!!.className)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // fine alone is enough
        // Opening the same intent again gives a second activity that already holds the permission.
        val granted = open(OnboardingLocationActivity::class.java, intent)
        val location = shadowOf(app.getSystemService(android.location.LocationManager::class.java))
        location.setLocationEnabled(false)
        granted.findViewById<android.view.View>(R.id.locationButton).performClick()
        // With the permission held no request is made; with location services off the button opens
        // the system location settings instead.
        assertNull(shadowOf(granted).lastRequestedPermission)
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(granted).action)
        location.setLocationEnabled(true)
        // Once location is on, the same button goes on to the notification step.
        granted.findViewById<android.view.View>(R.id.locationButton).performClick()
        assertEquals(OnboardingNotificationActivity::class.java.name, started(granted).component!!.className)

        // The manual text link skips the location step and leads to the same place.
        granted.findViewById<android.view.View>(R.id.manualTextView).performClick()
        assertEquals(OnboardingNotificationActivity::class.java.name, started(granted).component!!.className)
    }

    @Test
    fun notificationStepSavesTheSwitchesOnTheServer() {
        NewMember.signUp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY)
        val activity = open(OnboardingNotificationActivity::class.java, OnboardingNotificationActivity.getStartingIntent(app, NewMember.assets()))
        val reminder = activity.findViewById<android.view.View>(R.id.bookingReminderPushNotificationCell).findViewById<SwitchCompat>(R.id.switchButton)
        // Waits until the reminder switch is enabled, then flips it, so whatever it started as,
        // the stored value must change to match.
        val wanted = !await { reminder.takeIf { it.isEnabled } }.isChecked
        reminder.isChecked = wanted
        tapDone(activity.findViewById(R.id.doneButton))

        assertEquals(OnboardingSectionsOverviewActivity::class.java.name, started(activity).component!!.className)
        // Leaving the notification step marks the welcome part of onboarding as finished on the
        // device.
        assertTrue(PersistenceUtil.isOnboardingWelcomeFinished(app))
        val settings = (NewMember.call("GET", "users/notificationSettings/") as JSONObject).getJSONArray("notifications")
        // The server keeps one entry per notification_type_id; the entry with id 24 is the one
        // this switch writes, stored as status 1 for on and 0 for off.
        val stored = (0 until settings.length()).map { settings.getJSONObject(it) }.first { it.getInt("notification_type_id") == 24 }
        assertEquals(if (wanted) 1 else 0, stored.getInt("status"))
    }

    @Test
    fun overviewShowsEverySectionAndHoldsBackCompletionUntilTheyAreDone() {
        NewMember.signUp()
        val assets = NewMember.assets()
        // For this member the venue requires both a plan and a payment method.
        assertTrue(assets.planRequired && assets.paymentRequired)
        assertTrue(OnBoardingAssets.checkAllRequirements(app, assets, false))

        val overview = open(OnboardingSectionsOverviewActivity::class.java, OnboardingSectionsOverviewActivity.getStartingIntent(app, assets))
        for (section in listOf(R.id.OnboardingSectionsOverview_publicProfileSectionLayout, R.id.OnboardingSectionsOverview_privateProfileSectionLayout,
                R.id.OnboardingSectionsOverview_planSectionLayout, R.id.OnboardingSectionsOverview_paymentMethodSectionLayout)) {
            assertTrue(overview.findViewById<android.view.View>(section).isShown)
        }
        assertEquals(app.getString(R.string.OnBoardingOverview_plan_description),
            overview.findViewById<TextView>(R.id.OnboardingSectionsOverview_planSectionDescription).text.toString())
        // With nothing filled in, the done button stays hidden.
        assertFalse(overview.findViewById<android.view.View>(R.id.doneButton).isShown)

        overview.findViewById<android.view.View>(R.id.OnboardingSectionsOverview_publicProfileSectionContinueButton).performClick()
        // The section's continue button opens the page container for a result under
        // RESULT_CODE_CONTAINER, so the overview receives the outcome when the section ends.
        val opened = shadowOf(overview).nextStartedActivityForResult
        assertEquals(OnboardingContainerActivity::class.java.name, opened.intent.component!!.className)
        assertEquals(OnboardingSectionsOverviewActivity.RESULT_CODE_CONTAINER, opened.requestCode)
    }

    @Test
    fun progressBarGrowsPageByPageAndShrinksOnBack() {
        NewMember.signUp()
        val assets = NewMember.assets()
        val page = open(OnboardingContainerActivity::class.java, OnboardingContainerActivity.getStartingIntent(app, assets,
            OnBoardingPageData.buildOnBoardingPageData(app, assets), 0))
        // Idles the main looper for a second before each read so posted and timed updates have
        // run; the value read is the ProgressBar held as first child of topProgressBar.
        fun bar(): Int { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return (page.findViewById<ViewGroup>(R.id.topProgressBar).getChildAt(0) as ProgressBar).progress }
        tapDone(page.findViewById(R.id.nextButton))
        // Each page forward adds 10, giving 10 then 20; back removes one step, and bar() idles
        // before its read, so no await is needed after it.
        await { page.takeIf { bar() == 10 } }
        tapDone(page.findViewById(R.id.nextButton))
        await { page.takeIf { bar() == 20 } }
        page.onBackPressed()
        assertEquals(10, bar())
    }

    @Test
    fun aRecreatedContainerGoesOnFromItsPage() {
        NewMember.signUp()
        val assets = NewMember.assets()
        val controller = Robolectric.buildActivity(OnboardingContainerActivity::class.java, OnboardingContainerActivity.getStartingIntent(app, assets,
            OnBoardingPageData.buildOnBoardingPageData(app, assets), 0).setClass(app, OnboardingContainerActivity::class.java)).setup()
        tapDone(controller.get().findViewById(R.id.nextButton))
        await { controller.get().takeIf { it.currentPageNumber == 1 } }
        // recreate() rebuilds the activity through its saved state; it must come back on page 1,
        // not the starting index 0, and still move forward from there.
        val page = controller.recreate().get()
        assertEquals(1, page.currentPageNumber)
        tapDone(page.findViewById(R.id.nextButton))
        await { page.takeIf { it.currentPageNumber == 2 } }
    }

    @Test
    fun overviewConfirmOpensThePlanPaymentOnceEverySectionIsDone() {
        val user = NewMember.signUp()
        NewMember.addCard(user.memberId)
        val assets = NewMember.assets()
        // Home location, the required property 2312 and the plan are filled in on the assets by
        // hand, so every section reads as done without visiting its page.
        assets.userDetail.homeLocationId = "301"
        assets.publicCustomPropertyGroups.flatMap { it.properties ?: arrayListOf() }.first { it.propertyId == 2312 }.values = listOf(Value(2, 2312, "Technology"))
        choosePlan(assets)

        val overview = open(OnboardingSectionsOverviewActivity::class.java, OnboardingSectionsOverviewActivity.getStartingIntent(app, assets))
        // With every section done, the done button leads to the plan payment confirmation rather
        // than straight home.
        tapDone(overview.findViewById(R.id.doneButton))
        assertEquals(PlanPaymentConfirmationActivity::class.java.name, started(overview).component!!.className)
    }

    @Test
    fun profilePageRefusesAnEmptyRequiredFieldAndSavesTheRest() {
        val user = NewMember.signUp()
        val page = container(NewMember.assets(), OnBoardingPageData.PAGE_PRIVATE_DETAILS)
        page.findViewById<EditText>(R.id.onboardingPhone).setText("+1 416 555 0199")
        tapDone(page.findViewById(R.id.nextButton))
        // The home location is still unset, so the page refuses with that toast and stores
        // nothing: the phone on the server is still empty, and optString gives "" when it is
        // absent.
        assertEquals(app.getString(R.string.profileValidationError_requireHomeLocation), ShadowToast.getTextOfLatestToast())
        assertEquals("", (NewMember.call("GET", "users/get/${user.userId}/") as JSONObject).optString("phone"))

        // Spinner position 1 sets a home location, after which the page saves both it and the
        // phone.
        page.findViewById<Spinner>(R.id.onboardingHomeLocation).setSelection(1)
        tapDone(page.findViewById(R.id.nextButton))
        // Saving is asynchronous, so the test waits for a positive home_location_id before reading
        // the phone.
        await { NewMember.member(user.memberId).takeIf { it.getInt("home_location_id") > 0 } }
        assertEquals("+1 416 555 0199", (NewMember.call("GET", "users/get/${user.userId}/") as JSONObject).getString("phone"))
    }

    @Test
    fun requiredChoiceIsRefusedUntilAnOptionIsPickedThenStored() {
        val user = NewMember.signUp()
        val page = container(NewMember.assets(), OnBoardingPageData.PAGE_SINGLE_SELECTION)
        tapDone(page.findViewById(R.id.nextButton))
        // Nothing is picked yet, so the toast names the required property, Industry.
        assertEquals(app.getString(R.string.onboarding_required_value, "Industry"), ShadowToast.getTextOfLatestToast())

        val list = page.findViewById<RecyclerView>(R.id.optionsRecyclerView)
        // Item views exist only once the list is laid out, so the holder is awaited; position 1 is
        // stored as property_option_id 2, as the check below shows.
        await { list.findViewHolderForAdapterPosition(1) }.itemView.performClick()
        tapDone(page.findViewById(R.id.nextButton))
        // The server is polled until the stored values include option 2.
        await {
            (NewMember.call("GET", "properties/values/", "venue_id" to 18597, "reference_type" to "venues_members",
                "reference_id" to user.memberId, "is_public" to 1) as JSONArray).takeIf { "\"property_option_id\":2" in it.toString() }
        }
        // The section is done only when the choice reads back as set.
        assertTrue(OnBoardingAssets.arePublicCustomPropertyGroupsReady(NewMember.assets(), true))
    }

    /**
     * Reads a user through the server API.
     */
    private fun user(id: Int) = NewMember.call("GET", "users/get/$id/") as JSONObject

    @Test
    fun skillsAndPhotoPagesStoreTheSkillsAndTheGalleryPhoto() {
        val user = NewMember.signUp()
        val page = container(NewMember.assets(), OnBoardingPageData.PAGE_SKILLS)
        page.findViewById<EditText>(R.id.onboardingSkills).setText("Welding, Carpentry")
        tapDone(page.findViewById(R.id.nextButton))
        // Two comma separated skills must be stored as two entries.
        await { user(user.userId).getJSONArray("skills").takeIf { it.length() == 2 } }

        // Awaited because the photo button only exists once the container has reached the photo
        // page.
        await { page.findViewById<android.view.View>(R.id.onboardingChoosePhoto) }.performClick()
        val file = File(app.cacheDir, "gallery.jpg")
        // A 2000 by 1500 bitmap is written as a quality 80 JPEG into the cache so the page reads a
        // real image from a file Uri.
        file.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // The chooser the page started for a result is answered with RESULT_OK and the file's Uri,
        // as a gallery app would answer.
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        tapDone(page.findViewById(R.id.nextButton))
        // has_image turns true once the upload has reached the server.
        await { user(user.userId).getJSONObject("image").takeIf { it.getBoolean("has_image") } }
    }

    @Test
    fun longTextAndSeveralChoicesAreStoredFromTheirPages() {
        val user = NewMember.signUp()
        val assets = NewMember.assets()
        val text = container(assets, OnBoardingPageData.PAGE_MULTILINE_PROPERTY)
        text.findViewById<EditText>(R.id.onboardingPropertyValue).setText("Hulls and sails.")
        tapDone(text.findViewById(R.id.nextButton))
        // Both pages are opened from the same assets as separate containers; the long text saved
        // first must still be on the server alongside the choices.
        val page = container(assets, OnBoardingPageData.PAGE_MULTI_SELECTION)
        val list = page.findViewById<RecyclerView>(R.id.optionsRecyclerView)
        // Positions 0 and 2 are stored as options 4 and 6, as the check below shows.
        await { list.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        await { list.findViewHolderForAdapterPosition(2) }.itemView.performClick()
        tapDone(page.findViewById(R.id.nextButton))
        await {
            (NewMember.call("GET", "properties/values/", "venue_id" to 18597, "reference_type" to "venues_members", "reference_id" to user.memberId,
                "is_public" to 1) as JSONArray).toString().takeIf { "Hulls and sails." in it && "\"property_option_id\":4" in it && "\"property_option_id\":6" in it }
        }
    }

    /** Signs in an invited member of team 803, registering them first (once per server). */
    private fun invited(email: String) {
        // Registration fails once the email is already on the server, for example in a later test
        // against the same server; runCatching drops that error and sign-in goes ahead either way.
        runCatching { NewMember.call("POST", "users/registration/complete/", "email" to email, "name" to "A", "surname" to "B", "password" to "password123") }
        // Signs in by email with no second argument, as NewMember.signUp does.
        prilatia.net.optixapp.homepage.SignedIn.start(email, null)
    }

    @Test
    fun anInvitedTeamAdminHasTheTeamPlanAddsTheTeamCardAndFinishesWithoutBuyingAPlan() {
        invited("ivan@example.com")
        val assets = NewMember.assets()
        // Team admin type, with no plan required and the team's plan 1104 already among the
        // member's plans.
        assertEquals(OnBoardingAssets.ON_BOARDING_TEAM_ADMIN, assets.type)
        assertTrue(!assets.planRequired && assets.memberPlans.any { it.planId == 1104 })
        val overview = open(OnboardingSectionsOverviewActivity::class.java, OnboardingSectionsOverviewActivity.getStartingIntent(app, assets))
        // The payment section is titled for the team, and the plan section is hidden.
        assertEquals("Team payment method", overview.findViewById<TextView>(R.id.OnboardingSectionsOverview_paymentMethodSectionTitle).text.toString())
        assertFalse(overview.findViewById<android.view.View>(R.id.OnboardingSectionsOverview_planSectionLayout).isShown)

        val token = (NewMember.call("POST", "payments/tokenize/", "card_number" to "4242424242424242", "exp_month" to 12, "exp_year" to 2031) as JSONObject).getString("token")
        // The team card is stored against org 803 rather than against a member id.
        NewMember.call("POST", "payments/add/", "org_id" to 803, "token_id" to token, "processor_id" to 1, "type_id" to 1)
        // Assets are loaded again after the card is added so they include it; home location and
        // property are then filled in by hand as in the overview test.
        val done = NewMember.assets().apply { userDetail.homeLocationId = "301" }
        done.publicCustomPropertyGroups.flatMap { it.properties ?: arrayListOf() }.first { it.propertyId == 2312 }.values = listOf(Value(2, 2312, "Technology"))
        val ready = open(OnboardingSectionsOverviewActivity::class.java, OnboardingSectionsOverviewActivity.getStartingIntent(app, done))
        tapDone(ready.findViewById(R.id.doneButton))
        // With no plan to buy, done goes straight to HomeActivity, and the member's status on the
        // server becomes 1.
        assertEquals(HomeActivity::class.java.name, started(ready).component!!.className)
        assertEquals(1, NewMember.member(done.memberId).getInt("status"))
    }

    @Test
    fun anInvitedPlainTeamMemberIsAskedForNoPlanButACardOfTheirOwn() {
        invited("kim@example.com")
        val assets = NewMember.assets()
        assertEquals(OnBoardingAssets.ON_BOARDING_TEAM_USER, assets.type)
        // A plain team member needs no plan but has no payment method, so a card of their own is
        // required.
        assertTrue(!assets.planRequired && assets.paymentRequired && assets.paymentMethod == null)
        val overview = open(OnboardingSectionsOverviewActivity::class.java, OnboardingSectionsOverviewActivity.getStartingIntent(app, assets))
        assertEquals("Payment method",
            overview.findViewById<TextView>(R.id.OnboardingSectionsOverview_paymentMethodSectionTitle).text.toString())
    }

    @Test
    fun cardAddedOnTheProviderPageIsStoredAndOnboardingMovesOn() {
        val user = NewMember.signUp()
        val page = container(NewMember.assets(), OnBoardingPageData.PAGE_PAYMENT)
        tapDone(page.findViewById(R.id.nextButton))
        // Going on with no card is refused with the payment required toast.
        assertEquals(app.getString(R.string.onboarding_payment_required), ShadowToast.getTextOfLatestToast())

        tap(page, app.getString(R.string.onboarding_add_card))
        // Tapping add card swaps in the card provider fragment; its WebView is then found by
        // searching the fragment's view tree.
        val cardPage = await { page.currentFragment as? SpreedlyWebViewOnboardingFragment }
        val web = await { cardPage.view?.let { findWebView(it) } }
        // The page URL carries the access token and the member id as query parameters.
        assertTrue(web.url!!.contains("payments/webview/?access_token=") && web.url!!.contains("&member_id=${user.memberId}&"))

        // The card is added through the server API, then the page's JavaScript bridge named
        // Android is told that adding finished.
        NewMember.addCard(user.memberId)
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        // The bridge method is looked up by name and made accessible so reflection can invoke it
        // whatever the visibility of its class.
        bridge.javaClass.getMethod("finishedAddingPaymentMethod").apply { isAccessible = true }.invoke(bridge)
        await { page.takeIf { it.isFinishing } }
        // The container then finishes with RESULT_OK, and the server lists exactly one payment
        // method for the member.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals(1, ((NewMember.call("GET", "payments/getPaymentMethods/", "venue_id" to 18597, "member_id" to user.memberId) as JSONObject)
            .getJSONArray("payment_methods")).length())
    }

    /**
     * Depth-first search for the first WebView in the tree; null if there is none.
     */
    private fun findWebView(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun planPurchaseIsPricedConfirmedAndFinishesOnboarding() {
        val user = NewMember.signUp()
        NewMember.addCard(user.memberId)
        val assets = NewMember.assets()
        choosePlan(assets)
        val confirm = open(PlanPaymentConfirmationActivity::class.java, PlanPaymentConfirmationActivity.getStartingIntent(app, assets))
        // Waits until the plan name and its price are shown.
        await { texts(confirm.window.decorView).takeIf { it.contains("Hot desk monthly") && it.contains("$250.00") } }
        // The plan's price with its tax; the deposit and its tax are added on top.
        assertTrue(texts(confirm.window.decorView).containsAll(listOf("$100.00", "$350.00", "$45.50", "$395.50")))

        tapDone(confirm.findViewById(R.id.doneButton))
        // Confirming buys the plan and goes home; onboarding is marked done, and the member gets
        // status 1 with plan 1101.
        assertEquals(HomeActivity::class.java.name, started(confirm).component!!.className)
        assertTrue(PersistenceUtil.isOnBoardingDone(app))
        val member = NewMember.member(user.memberId)
        assertEquals(1, member.getInt("status"))
        assertTrue(member.getJSONArray("plans").toString().contains("\"plan_id\":1101"))
    }

    @Test
    fun aRefusedPlanPurchaseOffersARetryAndOnboardingStaysOpen() {
        // No card is added here, unlike in the purchase test, so the purchase is refused and a
        // retry dialog is shown.
        NewMember.signUp()
        val assets = NewMember.assets()
        choosePlan(assets)
        val confirm = open(PlanPaymentConfirmationActivity::class.java, PlanPaymentConfirmationActivity.getStartingIntent(app, assets))
        await { texts(confirm.window.decorView).takeIf { it.contains("Hot desk monthly") } }
        tapDone(confirm.findViewById(R.id.doneButton))

        val dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.apiError_Retry)))
        // Nothing is started, the screen stays open, and onboarding is not marked done.
        assertNull(shadowOf(confirm).nextStartedActivity)
        assertFalse(confirm.isFinishing || PersistenceUtil.isOnBoardingDone(app))
    }
}
