package prilatia.net.optixapp.services

import android.content.Context

/**
 * Refreshes the signed-in member's status and plans (MemberStatusCheckService does the work).
 */
object MemberStatusService {
    @JvmStatic
    fun start(context: Context) = MemberStatusCheckService.sync(context)
}
