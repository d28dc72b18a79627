/*
 * Shows the details of one product sale, passed in the starting intent, as a vertical list under a
 * toolbar that starts transparent and turns solid once the title row scrolls under it. onCreate
 * reads the sale, sets up the clear toolbar and the list, builds the view model and attaches this
 * activity to it as its view. The list only gets an adapter when the dataLoaded view callback
 * arrives with rows. Every scroll event runs adjustLayout, which restarts the toolbar, title,
 * title-row, back-arrow and elevation animators only when the target look changes.
 */
package prilatia.net.optixapp.products.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.products.adapter.ProductsPurchaseDetailAdapter
import prilatia.net.optixapp.products.model.ProductSale
import prilatia.net.optixapp.utilities.AppUtil

class ProductsPurchaseDetailActivity : GenericActivity(), ProductsPurchaseDetailActivityLifecycle.View {

    private lateinit var viewModel: ProductsPurchaseDetailActivityViewModel
    private lateinit var recyclerViewAdapter: ProductsPurchaseDetailAdapter
    private lateinit var recyclerView: RecyclerView

    @Inject
    lateinit var app: PrilatiaApplication

    private lateinit var appBar: AppBarLayout

    private lateinit var appToolbar: Toolbar
    private var appTitleColor: Int = 0
    private var backArrowColor: Int = 0
    /**
     * Each running animator is kept so that the next transition can pause it before starting a new
     * one, so two animators never write the same property.
     */
    private var colorAnimation: ValueAnimator? = null
    private var titleColorAnimation: ValueAnimator? = null
    private var titleCellAlphaAnimation: ValueAnimator? = null
    private var backArrowColorAnimation: ValueAnimator? = null
    /**
     * Target background colour of the latest transition; adjustLayout compares its new target
     * against this so scrolling within one state starts nothing. It starts at -1 so the first
     * scroll normally starts a transition.
     */
    private var toolBarAnimatingToColor: Int = -1

    /**
     * Elevation in pixels the app bar is heading to, read by the title-row alpha listener to skip
     * restarting when already there.
     */
    internal var appBarElevationAnimation: ValueAnimator? = null
    internal var targetAppBarElevation: Int = 0

    private lateinit var productSale : ProductSale

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_purchase_detail)
        getAppComponent().inject(this)
        val context: Context = this

        // The non-null cast throws if the extra is missing or not a ProductSale, so callers must
        // build the intent with getStartingIntent.
        productSale = intent.getSerializableExtra(EXTRA_PRODUCT_SALE_ITEM) as ProductSale

        appBar = findViewById(R.id.appBar)
        appBar.setBackgroundColor(ContextCompat.getColor(context, R.color.clear))

        appToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(appToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false);

        appToolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
        // The title colour lives in a field because the title animator starts from it and its
        // updates write it back.
        appTitleColor = ContextCompat.getColor(context, R.color.clear)
        appToolbar.setTitleTextColor(appTitleColor)
        appToolbar.title = productSale.name

        // Solid grey is the expanded-state arrow tint, the same one adjustLayout animates back to.
        backArrowColor = ContextCompat.getColor(context, R.color.solid_grey)
        val upArrow = resources.getDrawable(R.drawable.quantum_ic_arrow_back_grey600_24)
        upArrow.setColorFilter(backArrowColor, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        viewModel = ProductsPurchaseDetailActivityViewModel(context, productSale)
        // The recycler view is not given this adapter; it gets one only in dataLoaded.
        recyclerViewAdapter = ProductsPurchaseDetailAdapter(context, viewModel.displayList)

        // Must follow the view model's creation, since the view model may call back into
        // dataLoaded.
        viewModel.onViewAttached(this)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                adjustLayout()
            }
        })

        // Without a product image the list starts below the toolbar
        val params = recyclerView.layoutParams as RelativeLayout.LayoutParams
        // If actionBarSize does not resolve in the theme, the margin stays 0.
        if(productSale.product.imageUrl == null && params != null)  {
            val tv = TypedValue()
            var actionBarHeight = 0.toFloat()
            if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimension(tv.data, resources.displayMetrics)
            }
            params.topMargin = actionBarHeight.toInt()
            recyclerView.layoutParams = params
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here lets the view model stop calling back into a destroyed activity.
        viewModel.onViewDetached()
    }

    /**
     * Each call builds and installs a fresh adapter, replacing any earlier one.
     */
    override fun dataLoaded(items: java.util.ArrayList<ProductsPurchaseDetailAdapter.CellItem>) {
        recyclerViewAdapter = ProductsPurchaseDetailAdapter(this, items)
        recyclerView.adapter = recyclerViewAdapter
    }

    // Fades the toolbar in once the title cell scrolls under it, and back out when it reappears
    private fun adjustLayout() {
        val topItemPosition = ((recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0)
        val tv: TypedValue = TypedValue()
        var actionBarHeight = 0.toFloat()
        if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimension(tv.data, resources.displayMetrics)
        }

        // Null when the title row is not laid out, for example scrolled off, in which case
        // titleLocation stays at 0,0.
        val titleCell = recyclerView.findViewHolderForAdapterPosition(viewModel.titlePosition)
        val titleItem = titleCell?.itemView

        val titleLocation = IntArray(2)
        titleItem?.getLocationInWindow(titleLocation)

        val itemLocation = IntArray(2)
        recyclerView.getLocationInWindow(itemLocation)

        // Starting from the colours currently shown lets an interrupted fade reverse from where it
        // stopped instead of jumping.
        val backgroundColor = if (appToolbar.background is ColorDrawable) (appToolbar.background as ColorDrawable).color else 0
        val backgroundTitleColor = appTitleColor
        val backgroundBackArrowColor = backArrowColor
        // Alpha is handled as an integer percent, 1.0 giving 100; with no title row it is assumed
        // fully visible.
        val backgroundTitleCellAlpha = titleItem?.alpha?.times(100)?.toInt() ?: 100

        val targetBackgroundColor: Int
        val targetTitleColor: Int
        val targetBackArrowColor: Int
        val targetTitleCellAlpha: Int

        // Collapsed when the title row is past the first visible row or its top is within one
        // action bar height of the list's top. Example: with a 147 px action bar and the title 120
        // px below the list top, the toolbar goes solid. With no title row found, the left side is
        // 0 minus the list's window offset, so this usually also picks collapsed.
        if (topItemPosition > viewModel.titlePosition || titleLocation[1] - itemLocation[1] <= actionBarHeight) {
            targetBackgroundColor = ContextCompat.getColor(app, R.color.white_smoke)
            targetTitleColor = ContextCompat.getColor(app, R.color.black)
            targetBackArrowColor = ContextCompat.getColor(app, R.color.black_light_gray)
            targetTitleCellAlpha = 0
        } else {
            targetBackgroundColor = ContextCompat.getColor(app, R.color.clear)
            targetTitleColor = ContextCompat.getColor(app, R.color.clear)
            targetBackArrowColor = ContextCompat.getColor(app, R.color.solid_grey)
            targetTitleCellAlpha = 100
        }

        // Only the background target is compared; the other targets always change together with
        // it.
        if(targetBackgroundColor != toolBarAnimatingToColor) {
            toolBarAnimatingToColor = targetBackgroundColor
            colorAnimation?.pause()
            colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), backgroundColor, targetBackgroundColor)
            colorAnimation?.duration = 500
            colorAnimation?.addUpdateListener { animator -> appToolbar.setBackgroundColor(animator.animatedValue as Int) }
            colorAnimation?.start()

            titleColorAnimation?.pause()
            titleColorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), backgroundTitleColor, targetTitleColor)
            titleColorAnimation?.duration = 500
            titleColorAnimation?.addUpdateListener { animator ->
                appTitleColor = animator.animatedValue as Int
                appToolbar.setTitleTextColor(appTitleColor)
            }
            titleColorAnimation?.start()

            titleCellAlphaAnimation?.pause()
            // ArgbEvaluator treats these integers as packed colours; values under 256 sit in the
            // lowest byte, so 0 to 100 is interpolated linearly, 50 at the midpoint.
            titleCellAlphaAnimation = ValueAnimator.ofObject(ArgbEvaluator(), backgroundTitleCellAlpha, targetTitleCellAlpha)
            titleCellAlphaAnimation?.duration = 420
            // When the title row fades back in, the app bar's shadow is dropped at once instead of
            // animated.
            if(targetTitleCellAlpha != 0) {
                targetAppBarElevation = 0
                appBar.elevation = 0F
                appBar.translationZ = 0F
            }
            titleCellAlphaAnimation?.addUpdateListener {
                animator ->
                titleItem?.alpha = (animator.animatedValue as Int).toFloat() / 100

                // The bar's shadow is 4 dp converted to pixels unless the title row is fully
                // opaque, when it is 0.
                val appBarTargetElevation = AppUtil.dpToPixelFloat(4.toFloat()).toInt()
                val currentElevation = appBar.elevation.toInt()
                val finalElevation = if(titleItem != null && titleItem.alpha == 1.toFloat()) 0 else appBarTargetElevation

                // Already at the target with nothing new to do, so any running elevation animation
                // is paused.
                if(currentElevation == finalElevation && finalElevation == targetAppBarElevation) {
                    appBarElevationAnimation?.pause()
                } else {
                    appBarElevationAnimation?.pause()
                    targetAppBarElevation = finalElevation
                    if(finalElevation == 0) {
                        appBar.elevation = 0F
                        appBar.translationZ = 0F
                    } else {
                        // Elevation and translationZ animate together from the current value to
                        // the target.
                        appBarElevationAnimation = ValueAnimator.ofObject(ArgbEvaluator(), currentElevation, finalElevation)
                        appBarElevationAnimation?.duration = 240
                        appBarElevationAnimation?.addUpdateListener {
                            appBar.elevation = (it.animatedValue as Int).toFloat()
                            appBar.translationZ = (it.animatedValue as Int).toFloat()
                        }
                        appBarElevationAnimation?.start()
                    }
                }
            }
            titleCellAlphaAnimation?.start()

            backArrowColorAnimation?.pause()
            backArrowColorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), backgroundBackArrowColor, targetBackArrowColor)
            // The arrow fades more slowly than the background and title, which take 500 ms.
            backArrowColorAnimation?.duration = 640
            backArrowColorAnimation?.addUpdateListener { animator ->
                backArrowColor = animator.animatedValue as Int
                // A tinted copy of the arrow icon is set on every frame so the current colour
                // shows.
                val loadedUpArrow = resources.getDrawable(R.drawable.quantum_ic_arrow_back_grey600_24)
                loadedUpArrow.setColorFilter(backArrowColor, PorterDuff.Mode.SRC_ATOP)
                supportActionBar?.setHomeAsUpIndicator(loadedUpArrow)
            }
            backArrowColorAnimation?.start()

            // Applies the current tint at once, before the arrow animator's first frame.
            val upArrow = resources.getDrawable(R.drawable.quantum_ic_arrow_back_grey600_24)
            upArrow.setColorFilter(backArrowColor, PorterDuff.Mode.SRC_ATOP)
            supportActionBar?.setHomeAsUpIndicator(upArrow)
        }
    }

    companion object {
        val EXTRA_PRODUCT_SALE_ITEM : String = "product_sale_item"

        @JvmStatic
        fun getStartingIntent(context: Context, productSaleItem: ProductSale) : Intent {
            val intent = Intent(context, ProductsPurchaseDetailActivity::class.java)
            intent.putExtra(EXTRA_PRODUCT_SALE_ITEM, productSaleItem)
            return intent
        }
    }
}
