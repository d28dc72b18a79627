/*
 * Turns a flat list of invoices into RecyclerView rows in which title rows group invoices by due
 * month in the selected venue's time zone, with pending invoices under a single "PENDING" title.
 * convertInvoiceListToInvoiceItem builds invoiceItemList from invoicesList, and getItemCount,
 * getItemViewType, getItemAt and onBindViewHolder all index into invoiceItemList rather than
 * invoicesList. Each row's itemType decides which layout onCreateViewHolder inflates and which
 * holder onBindViewHolder fills. Clicks on invoice rows are passed to itemClickListener when one
 * is set.
 */
package prilatia.net.optixapp.activities.invoicing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.TimeZone
import prilatia.net.optixapp.InvoiceQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * invoicesList is read only inside convertInvoiceListToInvoiceItem, so later changes to it are not
 * shown until that method runs again.
 */
class InvoicesAdapter(val context:Context, val invoicesList:ArrayList<InvoiceQuery.Data1>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are both the RecyclerView view types and the itemType stored on each
     * InvoiceItem.
     */
    private val INVOICE_SECTION = 1
    private val TITLE_SECTION = 2

    /**
     * Adapter positions are positions in this list, which holds title rows as well as invoice
     * rows.
     */
    val invoiceItemList = ArrayList<InvoiceItem>()

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this conversion runs
     * before inflater is assigned in the later init block and must not use it.
     */
    init {
        convertInvoiceListToInvoiceItem()
    }
    private val inflater: LayoutInflater

    var itemClickListener:InvoiceItemClickListener? = null

    /**
     * headerTitle is shown only for title rows, and invoice stays null for them.
     */
    class InvoiceItem(
        val itemType:Int,
        val headerTitle:String,
        var invoice:InvoiceQuery.Data1? = null)

    class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById<TextView>(R.id.titleTextView)
        val sectionGridline: View = itemView.findViewById<View>(R.id.sectionTopBorder)
    }

    class InvoiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateMonthTextView = itemView.findViewById<View>(R.id.dateMonthTextView) as TextView
        val dateDayTextView = itemView.findViewById<View>(R.id.dateDayTextView) as TextView
        val invoiceNameTextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
        val subtitleNameTextView = itemView.findViewById<View>(R.id.subtitleTextView) as TextView
        val amountTextView = itemView.findViewById<View>(R.id.amountTextview) as TextView
        val statusTextView = itemView.findViewById<View>(R.id.statusTextView) as TextView
    }

    interface InvoiceActionListener {
    }

    /**
     * Callback interface for Activities which implement this adapter to receive events when
     * invoices are clicked
     */
    interface InvoiceItemClickListener : InvoiceActionListener {
        fun onInvoiceClicked(invoice: InvoiceQuery.Data1)

    }

    /**
     * Invoices are walked in the order given and are not sorted, so a month that comes back after
     * a different month gets a second title. Only dated titles update prevDate, and a pending
     * invoice does not. For example, with a numbered invoice due in Nov 2018, then a pending
     * invoice also due in Nov 2018, the keys match, the title branch is skipped, and the pending
     * invoice sits under the November title with no PENDING title.
     */
    fun convertInvoiceListToInvoiceItem() {

        val venueTimeZoneString = AppUtil.getVenueTimezone(context, VenueLocation.getSelectedVenueLocation(context))

        // Clearing first keeps repeated calls from adding every row a second time.
        invoiceItemList.clear()
        var prevDate = -1
        var pendingTitleShown = false

        for (invoice in invoicesList){

            val calendar = AppUtil.getCalendarInstance(venueTimeZoneString)
            // due_timestamp is treated as seconds; 1000L keeps the conversion to milliseconds in
            // Long arithmetic.
            calendar.timeInMillis = invoice.due_timestamp()*1000L

            // Create a single unique key for the year-month. For instance, 201810 will represent
            // November of 2018, since Calendar.MONTH is zero-based. prevDate starts at -1 to mean
            // that no month title has been added yet
            val currentDate = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH)


            if (prevDate < 0 || prevDate != currentDate){
                if (invoice.is_upcoming() && invoice.number() == null){
                    // pending invoices share a single title
                    if (!pendingTitleShown) {
                        pendingTitleShown = true
                        invoiceItemList.add(InvoiceItem(
                            itemType = TITLE_SECTION,
                            headerTitle = "PENDING")
                        )
                    }
                } else {
                    // Pending invoices are kept out of prevDate, so a numbered invoice after a
                    // pending one in the same month still gets its month title.
                    prevDate = currentDate

                    val invoiceItem = InvoiceItem(
                        itemType = TITLE_SECTION,
                        headerTitle = AppUtil.dateStringMMMMYYYY(context, invoice.due_timestamp(), venueTimeZoneString)
                    )
                    invoiceItemList.add(invoiceItem)
                }
            }

            val invoiceItem = InvoiceItem(
                itemType = INVOICE_SECTION,
                headerTitle = "",
                invoice = invoice
            )
            invoiceItemList.add(invoiceItem)
        }
    }

    /**
     * Binding without payloads goes through the payload overload with an empty list, and that
     * overload never reads the payloads.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }

    /**
     * invoiceItem is looked up by position in invoiceItemList, which has the same indexes as the
     * layout type chosen by getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val invoiceItem = invoiceItemList[position]

        if (holder is TitleHolder) {
            holder.titleTextView.text = invoiceItem.headerTitle
        }

        if (holder is InvoiceHolder) {

            val invoice = invoiceItem.invoice
            if (invoice != null) {

            // The day and month here use the venue time zone, matching the section titles.
            val calendarInstance = AppUtil.getCalendarInstance(AppUtil.getVenueTimezone(context, VenueLocation.getSelectedVenueLocation(context)))

            calendarInstance.timeInMillis = invoice.due_timestamp()*1000L
            // Calendar.MONTH is zero-based, so November is passed as 10.
            holder.dateMonthTextView.text = AppUtil.month3Letters(context, calendarInstance.get(Calendar.MONTH) )
            // The day is zero-padded to two digits, so 5 shows as "05".
            holder.dateDayTextView.text = String.format("%02d", calendarInstance.get(Calendar.DAY_OF_MONTH))

                if (invoice.number() != null) {
                    holder.invoiceNameTextView.text = "Invoice #${invoice.number()}"
                } else {
                    holder.invoiceNameTextView.text = "Invoice"
                }

                when{
                    // The first true branch wins, so an invoice that is both paid and overdue
                    // shows PAID. If no branch matches, the status text and color are left as they
                    // were on the recycled view.
                    invoice.is_paid() -> {
                        holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_paid))
                        holder.statusTextView.text = "PAID" }
                    // Processing invoices reuse the paid color.
                    invoice.is_processing() -> {
                        holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_paid))
                        holder.statusTextView.text = "PROCESSING" }
                    invoice.is_void() -> {
                        holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_void))
                        holder.statusTextView.text = "VOID" }
                    invoice.is_overdue() -> {
                        holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_overdue))
                        holder.statusTextView.text = "OVERDUE" }
                    invoice.is_due() -> {
                        holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.invoice_due))
                        holder.statusTextView.text = "DUE" }
                    (invoice.is_upcoming() && (invoice.number() == null)) -> {
                        holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
                        holder.statusTextView.text = "PENDING" }
                    (invoice.is_upcoming()  && (invoice.number() != null)) -> {
                        holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
                        holder.statusTextView.text = "UPCOMING" }
                }


                // teamId holds the length of the team's id string, which is 0 when the team or its
                // id is null. A non-empty id selects the team name, otherwise a positive member_id
                // selects the member's name, and otherwise the subtitle is left unchanged.
                val teamId = invoice.team()?.team_id()?.length ?: 0
                if (teamId > 0) {
                    // name of team
                    holder.subtitleNameTextView.text = invoice.team()?.name() ?: ""
                } else if ((invoice.member()?.fragments()?.memberFragment()?.member_id() ?: 0) > 0) {
                    // default to the authenticated user's name
                    val authUser = APIAuthService.getAuthenticatedUser(context)
                    // The authenticated user's full name is used only when the member's user name
                    // is null.
                    val title = invoice.member()?.user()?.fragments()?.userFragment()?.fullname() ?: authUser.fullName
                    holder.subtitleNameTextView.text = title
                }


                // A null total is shown as 0, and the value is converted to Float before
                // formatting with the venue's currency symbol.
                holder.amountTextView.text =
                    AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol,
                    invoice.total()?.toFloat() ?: 0.toFloat())
                // itemClickListener is read when the click happens, so a listener set after
                // binding still receives it, and a null listener ignores the click.
                holder.itemView.setOnClickListener {
                    itemClickListener?.onInvoiceClicked(invoice)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return invoiceItemList.size
    }

    /**
     * The result is INVOICE_SECTION or TITLE_SECTION, as set during conversion.
     */
    override fun getItemViewType(position: Int): Int {
        return invoiceItemList[position].itemType
    }

    /**
     * Positions outside 0 until size return null instead of throwing.
     */
    fun getItemAt(position: Int): InvoiceItem? {
        if (position < 0 || position >= invoiceItemList.size) {
            return null
        }

        return invoiceItemList[position]
    }


    /**
     * Any view type other than INVOICE_SECTION gets the title layout and a TitleHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == INVOICE_SECTION) {
            val view = inflater.inflate(R.layout.list_item_dense_w_date_title_subtitle_amount, parent, false)
            return InvoiceHolder(view)
        } else {
            val view = inflater.inflate(R.layout.list_section_dense_w_title, parent, false)
            return TitleHolder(view)
        }
    }

    /**
     * Runs after the first init block, so inflater is set before RecyclerView can call
     * onCreateViewHolder.
     */
    init {
        inflater = LayoutInflater.from(context)
    }
}
