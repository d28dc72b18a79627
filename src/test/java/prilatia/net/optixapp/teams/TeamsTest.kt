/*
 * Robolectric tests of the team screens and the team repository against the stub server, after
 * signing in through PeopleTestSession. Screen tests wait on rows, which lays a RecyclerView out
 * and reads each row's title and subtitle, then click a row and check the activity it started.
 * Repository tests await calls directly and read the result back from the server.
 */
package prilatia.net.optixapp.teams

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity
import prilatia.net.optixapp.teams.ui.TeamOverviewActivity
import prilatia.net.optixapp.teams.ui.TeamOverviewDetailActivity
import prilatia.net.optixapp.teams.ui.TeamProfileActivity
import prilatia.net.optixapp.homepage.SignedIn.await
import prilatia.net.optixapp.user.PeopleTestSession.signIn

@RunWith(RobolectricTestRunner::class)
class TeamsTest {

    private fun teams(app: PrilatiaApplication) = PrilatiaApplication.appComponent(app).teamRepository()

    private fun rows(list: RecyclerView): List<Pair<String, String>> {
        // measure(0, 0) is an unspecified measure spec; the tall layout lets the list create and
        // bind a child for each row, and only rows that were laid out are read.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            // A row without a subtitle view gives an empty string, so every row yields a title and
            // subtitle pair.
            row.findViewById<TextView>(R.id.titleTextView).text.toString() to (row.findViewById<TextView?>(R.id.subtitleTextView)?.text?.toString() ?: "")
        }
    }

    @Test
    fun myTeamsListBothTeamsWithMyRoleAndOpenTheDetail() {
        signIn("member@example.com")
        val activity = Robolectric.buildActivity(TeamOverviewActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        await { rows(list).size == 2 }
        // containsAll checks each title with its role and ignores the order of the rows.
        assertTrue(rows(list).containsAll(listOf("Chen Labs" to "Member", "Pier Studio" to "Admin")))

        // The index from rows is a child index, because rows reads the children in order.
        list.getChildAt(rows(list).indexOfFirst { it.first == "Pier Studio" }).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TeamOverviewDetailActivity::class.java.name, next.component!!.className)
        // The detail screen receives the team with organization id 802 as a parcelable extra.
        assertEquals(802, next.getParcelableExtra<Organization>(TeamOverviewDetailActivity.EXTRA_ORGANIZATION)!!.organizationId)
    }

    @Test
    fun anAdminMakesAMemberAdminAndTheTeamKeepsOneAdmin() {
        val app = signIn("member@example.com")
        val pier = await(teams(app).getUserOrganizations(false)).first { it.organizationId == 802 }
        val intent = TeamOverviewDetailActivity.getStartingIntent(RuntimeEnvironment.getApplication(), pier)
        val activity = Robolectric.buildActivity(TeamOverviewDetailActivity::class.java, intent).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        await { rows(list).any { it.first == "Carla Diaz" } }
        assertTrue(rows(list).contains("Alice Martin" to "Admin"))

        // User 503 is made admin, confirmed through the member list, then revoked again so the
        // team ends as it started.
        assertTrue(await(teams(app).setTeamAdmin(802, 503)))
        assertTrue(await(teams(app).getTeamMember(802)).first { it.userId == 503 }.isAdmin)
        assertTrue(await(teams(app).revokeTeamAdmin(802, 503)))

        // Revoking user 501 is refused: the awaited call throws an ApiRequestException with code
        // 409.
        val refused = runCatching { await(teams(app).revokeTeamAdmin(802, 501)) }.exceptionOrNull()
        assertEquals(409, (refused as ApiRequestException).code)
    }

    @Test
    fun teamProfileShowsNameAndMembers() {
        signIn("member@example.com")
        val intent = TeamProfileActivity.getStartingIntent(RuntimeEnvironment.getApplication(), 801)
        val activity = Robolectric.buildActivity(TeamProfileActivity::class.java, intent).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        await { rows(list).any { it.first == "Bob Chen" } }
        assertEquals("Chen Labs", activity.findViewById<TextView>(R.id.nameTextView).text.toString())
    }

    @Test
    fun anAdminSavesTeamSpecialtiesPickedFromTheSuggestions() {
        val app = signIn("member@example.com")
        // The typed text comes first, then the matching specialty.
        assertEquals(listOf("Des", "Design"), await(teams(app).searchTeamSpecialities("Des")).map { it.specialty })
        val pier = await(teams(app).getTeamDetail(802).toFlowable())
        assertEquals(listOf("Design", "Print"), pier.specialties)
        // Replaces the specialties and reads them back; the last line then saves the unchanged
        // detail to put the originals back.
        assertTrue(await(teams(app).updateTeam(pier.copy(specialties = listOf("Design", "Sea")))))
        assertEquals(listOf("Design", "Sea"), await(teams(app).getTeamDetail(802).toFlowable()).specialties)
        await(teams(app).updateTeam(pier))
    }

    @Test
    fun teamDirectoryListsListedTeamsAndOpensTheProfile() {
        signIn("member@example.com")
        val activity = Robolectric.buildActivity(TeamDirectoryActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The directory row is found by its title and clicked, and it must start the profile
        // screen.
        await { rows(list).any { it.first == "Chen Labs" } }

        list.getChildAt(rows(list).indexOfFirst { it.first == "Chen Labs" }).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TeamProfileActivity::class.java.name, next.component!!.className)
    }
}
