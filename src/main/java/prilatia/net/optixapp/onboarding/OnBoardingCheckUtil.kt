/*
 * Decides from the currently loaded venue whether onboarding must collect a payment method or a
 * member plan, and logs a one-line summary of the onboarding assets. A requirement holds only when
 * the venue's membership flag equals 1 and the app's speciality or feature state allows it. With
 * no venue or membership loaded, both checks return false.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import timber.log.Timber

/**
 * The venue's onboarding requirements, read from the membership settings of the loaded venue.
 */
object OnBoardingCheckUtil {

    /**
     * A venue with the payment-methods-disabled speciality never requires payment, even with its
     * flag at 1.
     */
    @JvmStatic
    fun isPaymentRequired(context: Context): Boolean =
        APIVenueService.venue?.membership?.requirePaymentMethod == 1 &&
                !Specialities.with(context).hasSpeciality("speciality.payment_methods_disabled")

    @JvmStatic
    fun isPlanRequired(context: Context): Boolean =
        APIVenueService.venue?.membership?.requireMemberPlan == 1 && Features.with(context).hasFeature("feature.plans")

    @JvmStatic
    fun logOnBoardingDetails(assets: OnBoardingAssets) {
        Timber.d("Onboarding member %d type %d status %d: plan required %b (%d plans), payment required %b (method %b)",
            assets.memberId, assets.type, assets.memberStatus, assets.planRequired, assets.publicPlans.size,
            assets.paymentRequired, assets.paymentMethod != null)
    }
}
