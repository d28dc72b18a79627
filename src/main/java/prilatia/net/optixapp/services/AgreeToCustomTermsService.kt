/*
 * Accepts a venue's custom terms on the signed-in user's behalf as background work. sync enqueues
 * a job under a fixed id. onHandleWork injects the repositories, blocks until the current user is
 * read, and fetches that user's venue list. It calls agreeToCustomTerms only when the membership
 * at the current venue marks custom terms as required.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.venue.VenueRepository

class AgreeToCustomTermsService : JobIntentService() {

    companion object {
        internal var JOB_ID = 1112
        @JvmStatic fun sync(context: Context) {
            enqueueWork(context, AgreeToCustomTermsService::class.java, JOB_ID, Intent(context, AgreeToCustomTermsService::class.java))
        }
    }

    @Inject internal lateinit var userRepository: UserRepository
    @Inject internal lateinit var venueRepository: VenueRepository
    internal var disposable: CompositeDisposable = CompositeDisposable()

    override fun onHandleWork(intent: Intent) {
        // Injection must run before either repository field is read, or the lateinit fields throw.
        PrilatiaApplication.appComponent(this).inject(this)

        val user = userRepository.user.blockingFirst().get()

        // With no user, nothing is requested and the job just returns.
        user?.let {
            disposable.addAll(
                venueRepository.getUserVenueList(user.email)
                    .flatMap { venues ->
                        // Agree only when the membership at the current venue requires custom terms
                        for (locations in venues) {
                            // The first entry matching both the current venue id and a
                            // requireCustomTerms value of 1 ends the loop with the agree request;
                            // any later duplicates are not visited.
                            if (locations.venueId == venueRepository.venueId && locations.membership.requireCustomTerms == 1) {
                                return@flatMap userRepository.agreeToCustomTerms(venueRepository.venueId, user.memberId)
                            }
                        }
                        // With no match, false is emitted so the chain still completes without a
                        // request.
                        Flowable.just<Boolean>(false)
                    }
                    .subscribe({ }, { error -> Log.e("AgreeToCustomTerms", "Agree to custom terms request failed", error) })
            )
        }
    }

}
