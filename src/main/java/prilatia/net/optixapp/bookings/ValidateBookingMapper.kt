package prilatia.net.optixapp.bookings

import com.apollographql.apollo.api.Response

import java.math.BigDecimal

import prilatia.net.optixapp.BookingsDraftQuery
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceFrequency
import prilatia.net.optixapp.bookings.model.parseRecurrence
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.convertToBookingCost
import prilatia.net.optixapp.dataModels.switchPaymentInfo
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException

/**
 * Turns a draft-booking response into BookingCosts. Booking errors on recurring occurrences become
 * skipped start timestamps instead of failing the whole request.
 */
internal class ValidateBookingMapper(
    private val bookingRecurrence: BookingRecurrence?,
    private val startInSeconds: Int?,
    private val validateRecurrence: Boolean,
    private val useBestPlan: Boolean
) : io.reactivex.functions.Function<Response<BookingsDraftQuery.Data>, BookingCosts> {

    override fun apply(response: Response<BookingsDraftQuery.Data>): BookingCosts {
        val passOverFlags = ArrayList<Int>()

        // Booking errors on new recurring bookings are collected as skipped start timestamps,
        // every other error is rethrown.
        response.errors?.let { errors ->
            if (errors.isNotEmpty()) {
                for (error in errors) {
                    @Suppress("UNCHECKED_CAST") val extensions = error.customAttributes["extensions"] as Map<String, Any?>
                    val category = extensions?.get("category")
                    if (category != "booking" || !extensions.containsKey("start_timestamp")) {
                        throw GraphqlException.parseError(error)
                    }

                    val bookingId = extensions["booking_id"]
                    // Errors tied to an existing booking, errors on a non-recurring request, and
                    // "Start time must be in the future" are always fatal.
                    if (bookingId != null || bookingRecurrence == null ||
                            bookingRecurrence.freq == RecurrenceFrequency.NEVER
                            || error.message == "Start time must be in the future") {
                        throw GraphqlException.parseError(error)
                    }

                    // start_timestamp arrives as a BigDecimal of seconds and is truncated to Int.
                    val timeStamp = (extensions["start_timestamp"] as BigDecimal).toInt()
                    //1. check to see if the current start timestamp is the same as the previously provided one.
                    if (startInSeconds != null && timeStamp == startInSeconds) throw GraphqlException.parseError(error)
                    else passOverFlags.add(timeStamp)
                }
            }
        }

        // When recurrence validation was asked for and any occurrence failed, the response data is
        // not read. The result carries empty lists, the request's recurrence and the skipped
        // timestamps.
        val isRecurringInstantBooking = passOverFlags.size > 0 && validateRecurrence
        var bookingCosts = if (isRecurringInstantBooking) {
            BookingCosts(ArrayList(),null, ArrayList(), bookingRecurrence, passOverFlags)
        } else {
            val booking = response.data?.bookingsDraft()
            // A missing draft or one with no bookings is treated as a generic failure.
            if (booking == null || booking.bookings().isEmpty()) {
                throw GraphqlException.genericErrorMessage()
            }

            var defaultPaymentAllowance: Allowance? = null
            val bookingCostList = ArrayList<BookingCost>()
            val defaultAllowanceList = ArrayList<Allowance>()
            // The allowance list is cleared for each booking, so only the last booking's payments
            // remain. The default allowance keeps the last match across all bookings.
            booking.bookings().forEach { availableBookings ->
                defaultAllowanceList.clear()
                // Null booking entries are skipped here.
                availableBookings?.let {
                    val bookingCost = convertToBookingCost(it)
                    bookingCostList.add(bookingCost)
                    val defaultTargetAllowance: String? = bookingCost.allowanceId

                    //map available payments to Allowance list
                    availableBookings.available_payments()?.forEach { availablePayment ->
                        val allowanceUsage = availablePayment.allowance_usage()?.firstOrNull()
                        if (allowanceUsage != null) {
                            val allowance = Allowance(allowanceUsage.allowance(), availablePayment.account())
                            defaultAllowanceList.add(allowance)
                            //determine whether this is the original default payment allowance or other.
                            if (allowance.allowanceId == defaultTargetAllowance) {
                                defaultPaymentAllowance = allowance
                            }
                        } else {
                            val allowance = Allowance(
                                    AppUtil.parseStringToInt(availablePayment.account().account_id()),
                                    availablePayment.account().type(),
                                    availablePayment.account().name())
                            defaultAllowanceList.add(allowance)
                        }
                    }
                }
            }

            // Best plan rebuilds the cost list. The first payment with an allowance becomes the
            // booking's payment. An account payment is used only if no default was set yet,
            // including one set by the pass above.
            if (useBestPlan) {
                bookingCostList.clear()
                booking.bookings().forEach { availableBookings ->
                    defaultAllowanceList.clear()
                    val bookingCost = convertToBookingCost(availableBookings)
                    availableBookings.available_payments()?.forEachIndexed { paymentIndex, availablePayment ->
                        val allowanceUsage = availablePayment.allowance_usage()?.firstOrNull()
                        if (allowanceUsage != null) {
                            val allowance: Allowance = Allowance(allowanceUsage.allowance(), availablePayment.account())
                            defaultAllowanceList.add(allowance)
                            if (paymentIndex == 0) {
                                switchPaymentInfo(bookingCost, availablePayment)
                                defaultPaymentAllowance = allowance
                            }
                        } else {
                            val allowance = Allowance(
                                    AppUtil.parseStringToInt(availablePayment.account().account_id()),
                                    availablePayment.account().type(),
                                    availablePayment.account().name())
                            defaultAllowanceList.add(allowance)
                            if (defaultPaymentAllowance == null) {
                                switchPaymentInfo(bookingCost, availablePayment)
                                defaultPaymentAllowance = allowance
                            }
                        }
                    }
                    bookingCostList.add(bookingCost)
                }
            }
            // The recurrence comes from the response, not from the constructor argument.
            val bookingRecurrence = booking.recurrence()
            val recurrenceObj = bookingRecurrence?.parseRecurrence()

            // passOverFlags can be non-empty here when validateRecurrence is false.
            BookingCosts(bookingCostList, defaultPaymentAllowance, defaultAllowanceList, recurrenceObj, passOverFlags)
        }
        return bookingCosts
    }
}
