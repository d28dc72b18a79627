package prilatia.net.optixapp.services

import android.content.Context
import prilatia.net.optixapp.connect.ConnectService
import prilatia.net.optixapp.venue.WorkspacesFilterSyncService
import prilatia.net.optixapp.venue.WorkspacesSyncService

/**
 * Starts the background refresh of everything the signed-in member sees: workspaces and their
 * filters, chat, plans, invoices, payment methods and the push token.
 */
object SyncManager {
    @JvmStatic
    fun syncAllNow(context: Context) {
        WorkspacesSyncService.sync(context)
        WorkspacesFilterSyncService.sync(context)
        ConnectService.sync(context)
        PlansService.sync(context)
        InvoiceService.sync(context)
        UnverifiedPaymentService.sync(context)
        MyFireBaseTokenService.sync(context)
    }
}
