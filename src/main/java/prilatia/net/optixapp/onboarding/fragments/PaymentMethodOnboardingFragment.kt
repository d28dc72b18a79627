/*
 * Shows the card on file for the member or the team, and blocks moving on without a card when the
 * venue requires payment. On each resume it fetches the cards, keeps the last one as the assets'
 * payment method and redraws. The view model reports the payout gateway, and only then is the
 * add-card button shown and wired to the card page for that gateway. Team mode applies to a team
 * admin whose assets hold a team; the card then belongs to the team.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.model.PayoutGateway

/**
 * The card that pays the member's (or, for a team admin, the team's) plan and invoices. A card is
 * added on the payment provider's page; when payment is required the page can't be passed without
 * one.
 */
class PaymentMethodOnboardingFragment : OnboardingNavigationFragment(), PaymentMethodOnboardingLifeCycle.View {

    private lateinit var viewModel: PaymentMethodOnboardingLifeCycle.ViewModel
    private lateinit var cardTextView: TextView
    private lateinit var addCardButton: Button
    private val disposable = CompositeDisposable()

    /**
     * -1 means no team; a team admin without a team also gets -1.
     */
    private val teamId get() = if (assets.type == OnBoardingAssets.ON_BOARDING_TEAM_ADMIN) assets.team?.organizationId ?: -1 else -1
    /**
     * When a team is set, memberId is -1, so cards are looked up for the team alone; team 7 gives
     * the pair (7, -1).
     */
    private val memberId get() = if (teamId > -1) -1 else assets.memberId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = PaymentMethodOnboardingViewModel(arguments, PrilatiaApplication.instance(requireContext()),
            this.container.userRepository, this.container.venueRepository)
        inflatePage(inflater, container, getString(if (teamId > -1) R.string.onboarding_team_payment_title else R.string.onboarding_payment_title),
            assets.team?.takeIf { teamId > -1 }?.let { getString(R.string.onboarding_team_payment_description, it.name) }
                ?: getString(R.string.onboarding_payment_description))
        cardTextView = addLabel("").apply { id = R.id.onboardingCard }
        // Hidden and given a no-op click until updatePaymentList supplies a gateway.
        addCardButton = addButton(R.id.onboardingAddCard, getString(R.string.onboarding_add_card)) {}
        addCardButton.visibility = View.GONE
        showCard(viewModel.getOnBoardingAssets().paymentMethod)
        return page
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // Fetched again on each resume, so a card added in the meantime shows when the page comes
        // back. An empty list keeps the earlier payment method, and an error only shows a toast.
        disposable.add(container.paymentRepository.getCard(teamId, memberId).subscribe({ info ->
            info.cards.lastOrNull()?.let { assets.paymentMethod = it }
            showCard(assets.paymentMethod)
        }, { error ->
            Toast.makeText(requireContext(), error.localizedMessage ?: error.toString(), Toast.LENGTH_LONG).show()
        }))
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
        // Clearing drops the pending fetch so its callback can't update the view after pause; the
        // same CompositeDisposable can be reused on the next resume.
        disposable.clear()
    }

    private fun showCard(card: PaymentMethod?) {
        cardTextView.text = card?.let { getString(R.string.onboarding_payment_card, it.typeName, it.last4) } ?: getString(R.string.onboarding_payment_none)
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) = loading(refreshing)

    override fun updatePaymentList(payoutGateway: PayoutGateway?) {
        addCardButton.visibility = if (payoutGateway == null) View.GONE else View.VISIBLE
        // The listener captures this gateway's type and the container's venue id at the time of
        // the call.
        payoutGateway?.let { gateway ->
            addCardButton.setOnClickListener { container.nextPaymentMethodFragment(memberId, teamId, container.venueRepository.venueId, gateway.type) }
        }
    }

    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        // Closing is always allowed; moving on is refused only while there is no card and the
        // assets' requirements call for one.
        if (!closeAfter && assets.paymentMethod == null && OnBoardingAssets.checkPaymentMethodRequirements(assets)) {
            return refuse(getString(R.string.onboarding_payment_required))
        }
        nextFragment()
    }

    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = PaymentMethodOnboardingFragment().withPage(assets, pageData)
    }
}
