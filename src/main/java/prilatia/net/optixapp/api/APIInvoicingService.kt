package prilatia.net.optixapp.api

import android.content.Context

/**
 * Legacy invoicing transport kept for the RxImpl data stores; invoice calls go through PaymentAPI
 * and GraphQL.
 */
class APIInvoicingService(val context: Context)
