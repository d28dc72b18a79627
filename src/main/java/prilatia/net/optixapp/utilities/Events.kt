/*
 * Empty marker classes; since none carries data, an observer tells these events apart only by
 * their class.
 */
package prilatia.net.optixapp.utilities

/**
 * Events sent over RxBus.
 */
object Events {
    class ChatMessage
    class PlanNotification
    class InvoiceNotification
    class UnverifiedPaymentNotification
    class ImageUploadedEvent
}
