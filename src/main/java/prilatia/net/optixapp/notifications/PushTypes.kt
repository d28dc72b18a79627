/*
 * Names the msg_type values that PushMessage.fromFCMDataPayload turns into plain pushes; both
 * checks are exact, case-sensitive matches and give false for null.
 */
package prilatia.net.optixapp.notifications

/**
 * The push types that carry actions.
 */
object PushTypes {
    const val CHECK_IN = "check_in"
    const val BOOKING_ENDING = "booking_ending"

    @JvmStatic
    fun hasCheckInAction(type: String?): Boolean = type == CHECK_IN

    @JvmStatic
    fun hasBookingEndingAction(type: String?): Boolean = type == BOOKING_ENDING
}
