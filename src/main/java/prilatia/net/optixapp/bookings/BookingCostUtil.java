/*
 * Static booking-cost checks based on context feature flags and a plan allowance.
 */
package prilatia.net.optixapp.bookings;

import android.content.Context;

import prilatia.net.optixapp.Features;
import prilatia.net.optixapp.Specialities;
import prilatia.net.optixapp.dataModels.Allowance;

public class BookingCostUtil {

    public static boolean hideBookingCostAdapter(Context context) {
        // The adapter is hidden only when plans are off and payment methods are disabled; either
        // condition alone keeps it shown.
        return !Features.with(context).hasFeature("feature.plans")
                && Specialities.with(context).hasSpeciality("speciality.payment_methods_disabled");
    }

    public static boolean isPlanUnlimited(Allowance planAllowance) {
        // A null allowance counts as not unlimited.
        return planAllowance != null && planAllowance.isUnlimited();
    }
}
