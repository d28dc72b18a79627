package prilatia.net.optixapp.payments.model

import prilatia.net.optixapp.dataModels.PaymentMethod

/**
 * The payment methods of a member or team and whether it pays invoices automatically.
 */
data class PaymentMethodInfo(val cards: List<PaymentMethod>, val autoPayEnabled: Boolean)
