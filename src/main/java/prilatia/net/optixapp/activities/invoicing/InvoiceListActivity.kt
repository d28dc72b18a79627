/*
 * Shows the invoice list as tabs over a ViewPager. The adapter, built on the support fragment
 * manager, supplies the pages, and the TabLayout is bound to the pager. The toolbar's up button
 * acts as back.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.InvoiceListingTabPagerAdapter

class InvoiceListActivity: GenericActivity() {

    companion object {
        /**
         * Puts no extras on the intent, so only a context is needed to open the list.
         */
        fun getStartingIntent(context: Context): Intent {
            return Intent(context, InvoiceListActivity::class.java)
        }

        const val INITIAL_INVOICE_NUMBER = 20
        /**
         * Page positions named for the due and paid tabs.
         */
        const val INVOiCE_TAB_DUE = 0
        const val INVOiCE_TAB_PAID = 1
    }

    /**
     * Set in onCreate before the page listener is added, and that listener reads it.
     */
    private lateinit var adapter : InvoiceListingTabPagerAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_list)

        setupDefaultToolbar(getString(R.string.drawer_item_invoices))

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = findViewById<ViewPager>(R.id.invoicePager)

        adapter = InvoiceListingTabPagerAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        // Binds tabs and pager both ways: tapping a tab changes the page, and swiping changes the
        // selected tab.
        tabLayout.setupWithViewPager(viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                adapter.getFragmentAtPosition(position)
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow takes the same path as the back button, and the item counts as handled.
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        // Reached only from the home branch; every other item returns the superclass result.
        return true
    }

    override fun onResume() {
        super.onResume()
    }

}
