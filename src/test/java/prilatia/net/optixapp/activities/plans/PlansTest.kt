/*
 * Tests the plan list, plan detail and plan sale screens, reading plan state back from the stub
 * server after each action. plans fetches a member's member and organization plans over REST and
 * flattens the JSON array into a list. detail starts PlanDetailActivity through its start helper
 * from a blank activity and then builds it from the captured intent, so the screen gets exactly
 * the extras start puts in. The accept, decline and subscribe tests each press a button, wait for
 * the screen to finish, and check the plan on the server.
 */
package prilatia.net.optixapp.activities.plans

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.util.Calendar

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.payments.MoneySession
import prilatia.net.optixapp.payments.MoneySession.gql
import prilatia.net.optixapp.payments.MoneySession.rest
import prilatia.net.optixapp.payments.MoneySession.shows
import prilatia.net.optixapp.plans.PlanSaleSelectionActivity

@RunWith(RobolectricTestRunner::class)
class PlansTest {

    /**
     * The scope asks for both plan kinds; each array element becomes a JSONObject, so callers can
     * filter with first, none or any.
     */
    private fun plans(memberId: Int) = rest("GET", "members/get/$memberId/?scope=member_plans,organization_plans")
            .getJSONObject("response").getJSONArray("plans").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun detail(plan: MemberPlan, buy: Boolean): PlanDetailActivity {
        // PlanDetailActivity.start needs an activity to start from; a plain Activity serves, and
        // its shadow records the for-result intent.
        val start = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlanDetailActivity.start(start, plan, false, buy)
        return Robolectric.buildActivity(PlanDetailActivity::class.java, shadowOf(start).nextStartedActivityForResult.intent).setup().get()
    }

    @Test
    fun myPlansAreGroupedWithTheSubscribeRow() {
        MoneySession.signIn("member@example.com")
        val activity = Robolectric.buildActivity(PlanActivity::class.java).setup().get()
        await { activity.findViewById<RecyclerView>(R.id.plans_list_view).adapter != null }
        assertTrue(shows(activity, "Personal plan") && shows(activity, "Hot desk") && shows(activity, "Browse plans"))
    }

    @Test
    fun aPendingPlanIsAccepted() {
        MoneySession.signIn("member@example.com")
        // The pending entry is picked by plan id 1102 with status 2; first throws if the seed
        // holds no such entry.
        val pending = MemberPlan(plans(7001).first { it.getInt("plan_id") == 1102 && it.getInt("status") == 2 })
        val activity = detail(pending, false)
        activity.findViewById<Button>(R.id.acceptButton).performClick()
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // optInt returns 0 for entries without an mp_id instead of throwing, so organization plans
        // in the list don't break the lookup; the accepted plan must now read status 1.
        assertEquals(1, plans(7001).first { it.optInt("mp_id") == 3002 }.getInt("status"))
    }

    @Test
    fun aTeamAdministratorDeclinesTheTeamsPendingPlan() {
        MoneySession.signIn("bob@example.com")
        // Team plans are matched by op_id; optInt gives 0 for entries that lack the key.
        val pending = MemberPlan(plans(7002).first { it.optInt("op_id") == 3102 })
        val activity = detail(pending, false)
        activity.findViewById<Button>(R.id.declineButton).performClick()
        await { activity.isFinishing }
        assertTrue(plans(7002).none { it.optInt("op_id") == 3102 }) // declined: no longer listed
        var teamPlans: List<Int>? = null // nor on the team's detail
        // Subscribes to the team repository for team 801 and records its op ids; the await below
        // waits until that callback has run.
        PrilatiaApplication.appComponent(activity).teamRepository().getTeamPlans(801).subscribe({ p -> teamPlans = p.map { it.opId } }, { throw it })
        await { teamPlans != null }
        assertTrue(3102 !in teamPlans!!)
    }

    @Test
    fun aPublicPlanIsBoughtFromTheSaleList() {
        MoneySession.signIn("member@example.com")
        val sale = Robolectric.buildActivity(PlanSaleSelectionActivity::class.java).setup().get()
        val list = sale.findViewById<RecyclerView>(R.id.plans_list_view)
        await { list.adapter != null }
        // The sale list must show the day pass and must not show the team suite.
        assertTrue(shows(sale, "Day pass") && !shows(sale, "Team suite"))
        // Takes the plan object from the adapter itself, so the detail screen receives the same
        // MemberPlan the list holds.
        val dayPass = (list.adapter as PlanSaleSelectionActivity.PlanListAdapter).planList.first { it.planId == 1103 }
        val activity = detail(dayPass, true)
        activity.findViewById<Button>(R.id.subscribeButton).performClick()
        // Subscribing opens a date picker; the cast to DatePickerDialog fails the test if another
        // kind of dialog came up.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val today = Calendar.getInstance()
        // Sets the picker to today's date in the device's default time zone as the plan's start
        // date.
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { activity.isFinishing }
        assertTrue(plans(7001).any { it.getInt("plan_id") == 1103 && it.getInt("status") == 1 })
        // its invoice, due on the start date, is not overdue that day
        val invoices = gql("{invoices(organization_id:\"18597\"){data{is_overdue items{name}}}}").getJSONObject("invoices").getJSONArray("data")
        // Keeps invoices whose item JSON text contains the plan name; the check then requires at
        // least one such invoice and none of them overdue.
        val due = (0 until invoices.length()).map { invoices.getJSONObject(it) }.filter { "Day pass" in it.getJSONArray("items").toString() }
        assertTrue(due.isNotEmpty() && due.none { it.getBoolean("is_overdue") })
    }
}
