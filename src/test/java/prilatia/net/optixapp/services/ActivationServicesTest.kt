/*
 * Robolectric tests of the background jobs around sign-in. Activation schedules them, the plans
 * job updates the unread plan count, the payment check sets a flag that logout clears, and a
 * failed token fetch keeps the stored token. Jobs are run by calling onStartJob on built services,
 * with JobParameters made by reflection.
 */
package prilatia.net.optixapp.services

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prilatia.net.optixapp.StubServer
import prilatia.net.optixapp.activities.bookings.MyBookingsActivity
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueTestSupport.app
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.venue.VenueTestSupport.serverMember
import prilatia.net.optixapp.venue.VenueTestSupport.signIn
import prilatia.net.optixapp.venue.WorkspacesSyncTest.Companion.runWork

@RunWith(RobolectricTestRunner::class)
class ActivationServicesTest {
    companion object {
        /**
         * One stub server for the whole class, started before any test.
         */
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    @Test
    fun activationStartsTheMembersServicesAndThePendingPlanBadgeFollowsTheServer() {
        signIn()
        OptixNavUtils.OnBoarding.activateMember(app)
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.map { it.id }
        // containsAll, so other scheduled jobs do not fail the test.
        assertTrue(jobs.containsAll(listOf(1112, 1061, 1006, 3112)))

        Robolectric.buildService(PlansService::class.java).create().get().onStartJob(jobParameters(1006))
        val plans = serverMember().getJSONArray("plans")
        // The expected count comes from the server's own member record, counting plans with status
        // 2, so it follows the seed data.
        val pending = (0 until plans.length()).count { plans.getJSONObject(it).getInt("status") == 2 }
        await { PersistenceUtil.getUnreadPlansCount(app) == pending }
    }

    private fun jobParameters(id: Int): JobParameters {
        // JobParameters has no constructor meant for tests, so the one with the most parameters is
        // used: int parameters get the job id, boolean ones false and all others null.
        val constructor = JobParameters::class.java.constructors.maxByOrNull { it.parameterCount }!!
        val args = constructor.parameterTypes.map { if (it == Int::class.javaPrimitiveType) id else if (it == Boolean::class.javaPrimitiveType) false else null }
        return constructor.newInstance(*args.toTypedArray()) as JobParameters
    }

    @Test
    fun carlasUnverifiedCardRaisesTheUnverifiedPaymentFlagAndLogOutDropsIt() {
        signIn("carla@example.com")
        // Cleared first, so the wait below can only pass once the service has set it.
        PersistenceUtil.setUnverifiedPaymentMethod(app, false)
        val service = Robolectric.buildService(UnverifiedPaymentService::class.java).create().get()
        service.onStartJob(jobParameters(1051))
        await { PersistenceUtil.getUnverifiedPaymentMethod(app) }
        await { shadowOf(service).isJobFinished }
        Robolectric.buildActivity(MyBookingsActivity::class.java).setup().get().logout()
        assertFalse(PersistenceUtil.getUnverifiedPaymentMethod(app)) // the next user's menu shows no "!" for carla's card
    }

    @Test
    fun aTokenTheLibraryCannotGetLeavesTheStoredOne() {
        PersistenceUtil.setFireBaseToken(app, "stored-token")
        runWork(MyFireBaseTokenService::class.java)
        val request = FirebaseInstanceId.getInstance().instanceId
        await { request.isComplete }
        assertFalse(request.isSuccessful)
        // The library's instance id request completes unsuccessfully, and the token stored before
        // the work ran is unchanged.
        assertEquals("stored-token", PersistenceUtil.getFireBaseToken(app))
    }
}
