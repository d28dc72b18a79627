/*
 * Pages two invoice lists in tabs, each an InvoiceListFragment that gets its filter mode through
 * its arguments. Fragments are recorded as they are instantiated and dropped as they are
 * destroyed, so the screen can reach a live tab's fragment by its position.
 */
package prilatia.net.optixapp.adapters

import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import prilatia.net.optixapp.activities.invoicing.InvoiceListActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceListFragment

/**
 * Two tabs of invoices: unpaid (drafts, due and upcoming) and paid.
 */
class InvoiceListingTabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val registeredFragments = SparseArray<Fragment>()

    override fun getItem(position: Int): Fragment {
        val mode = when (position) {
            // Positions come from the activity's tab constants; any other position throws.
            InvoiceListActivity.INVOiCE_TAB_DUE -> InvoiceListFragment.InvoiceFilterMode.Unpaid
            InvoiceListActivity.INVOiCE_TAB_PAID -> InvoiceListFragment.InvoiceFilterMode.Paid
            else -> throw IllegalArgumentException("Unsupported number of items in view pager")
        }
        return InvoiceListFragment.newInstance().apply {
            arguments = Bundle().apply { putSerializable(InvoiceListFragment.INVOICE_TYPE, mode) }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Recording here rather than in getItem also catches fragments the FragmentManager already
        // holds, for which getItem is not called.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * Null when the tab at this position is not currently instantiated.
     */
    fun getFragmentAtPosition(position: Int): InvoiceListFragment? = registeredFragments.get(position) as InvoiceListFragment?

    override fun getPageTitle(position: Int): CharSequence = if (position == InvoiceListActivity.INVOiCE_TAB_PAID) "PAID" else "UNPAID"

    /**
     * Must match the two positions that getItem accepts.
     */
    override fun getCount(): Int = 2
}
