/*
 * Turns a booking's cost into a short list of title and subtitle rows for a list view. The
 * constructor asks BookingCostCell which rows apply and builds them once, in a fixed order: plan,
 * rate, plan usage, plan balance, overage, discount, tax and an optional total. getView inflates
 * one of three row layouts according to each cell's type. It reuses a recycled view only when the
 * type stored in its holder matches the cell being shown. setMorePadding only changes the layout
 * picked for single-line rows.
 */
package prilatia.net.optixapp.bookings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.dataModels.Allowance;
import prilatia.net.optixapp.dataModels.BookingCost;
import prilatia.net.optixapp.dataModels.Invoice;

public class BookingCostAdapter extends BaseAdapter {

    /**
     * Used both to build the row texts in the constructor and to inflate layouts and resolve
     * colours in getView.
     */
    private Context context;
    /**
     * Filled once in the constructor; nothing adds or removes rows afterwards, so positions stay
     * stable.
     */
    private ArrayList<BookingCostCell> cellInfoArrayList;
    private boolean morePadding = false;

    /**
     * Same as the full constructor with the total row left out.
     */
    public BookingCostAdapter(Context context, BookingCost cost, Allowance allowance, Invoice.Type bookingChargeInvoiceType) {
        this(context, cost, allowance, bookingChargeInvoiceType, false);
    }

    public BookingCostAdapter(Context context, BookingCost cost, Allowance allowance, Invoice.Type bookingChargeInvoiceType, boolean showTotalRow) {

        this.context = context;
        cellInfoArrayList = new ArrayList<>();
        // showPlanRow returns true, so the plan row always sits at position 0, which isEnabled
        // depends on.
        if(BookingCostCell.showPlanRow(cost)) cellInfoArrayList.add(BookingCostCell.buildPlanRow(context, cost, allowance, bookingChargeInvoiceType));
        if(BookingCostCell.showRateRow(cost, allowance, bookingChargeInvoiceType)) cellInfoArrayList.add(BookingCostCell.buildRateRow(context, cost, allowance, bookingChargeInvoiceType));
        if(BookingCostCell.showPlanUsageRow(allowance)) cellInfoArrayList.add(BookingCostCell.buildPlanUsageRow(context, cost));
        if(BookingCostCell.showPlanBalanceRow(cost, allowance)) cellInfoArrayList.add(BookingCostCell.buildPlanBalanceRow(context, cost));
        if(BookingCostCell.showOverageRow(cost, allowance)) cellInfoArrayList.add(BookingCostCell.buildOverageRow(context, cost, allowance));
        if(BookingCostCell.showDiscountRow(cost, allowance)) cellInfoArrayList.add(BookingCostCell.buildDiscountRow(context, cost, allowance));
        if(BookingCostCell.showTaxRow(cost)) cellInfoArrayList.add(BookingCostCell.buildTaxRow(context, cost));
        // The total row needs both the caller's flag and BookingCostCell.showTotalRow, which
        // checks the venue's payment setup and a non-zero total.
        if(showTotalRow && BookingCostCell.showTotalRow(context, cost)) cellInfoArrayList.add(BookingCostCell.buildTotalRow(context, cost));
    }

    @Override
    public int getCount() {

        return cellInfoArrayList.size();
    }

    @Override
    public BookingCostCell getItem(int position) {

        return cellInfoArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports the same id, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {

        // only the first (plan) row is selectable
        switch(position) {

            case 0:
                return true;
            default:
                return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BookingCostCellViewHolder viewHolder = null;
        BookingCostCell cell = getItem(position);

        // A recycled view carries its holder in its tag; if it was inflated for another cell type
        // its layout may lack a subtitle view, so it is discarded and a fresh one inflated.
        if(convertView != null) {

            viewHolder = (BookingCostCellViewHolder) convertView.getTag();
            if(viewHolder.type != cell.type) {

                convertView = null;
            }
        }

        if(convertView == null) {
            viewHolder = new BookingCostCellViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Single-line cells use a title-only layout, leaving subtitleTextView null in their
            // holder; the subtitle write below is guarded by type for that reason.
            if(cell.type == BookingCostCell.SINGLE_LINE_CELL) {

                if(morePadding) {

                    convertView = inflater.inflate(R.layout.list_item_w_title_padding, parent, false);
                }
                else {

                    convertView = inflater.inflate(R.layout.list_item_w_title, parent, false);
                }
            }
            else {

                // NORMAL_CELL and RED_CELL both use the two-line layout.
                convertView = inflater.inflate(R.layout.list_item_w_title_subtitle, parent, false);
                viewHolder.subtitleTextView = convertView.findViewById(R.id.subtitleTextView);
            }
            viewHolder.titleTextView = convertView.findViewById(R.id.titleTextView);
            // Saved so the recycle check can compare it with the type of the next cell bound to
            // this view.
            viewHolder.type = cell.type;
            convertView.setTag(viewHolder);
        }

        viewHolder.titleTextView.setText(cell.title);

        if(cell.type != BookingCostCell.SINGLE_LINE_CELL) {

            viewHolder.subtitleTextView.setText(cell.subtitle);
        }

        // Red cells use the two-line layout, so subtitleTextView is set here and both texts can
        // take the alert colour.
        if(cell.type == BookingCostCell.RED_CELL) {

            viewHolder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.alert_red));
            viewHolder.subtitleTextView.setTextColor(ContextCompat.getColor(context, R.color.alert_red));
        }

        return convertView;
    }

    /**
     * Holds the child views found in one inflated row together with the cell type that row was
     * inflated for.
     */
    private class BookingCostCellViewHolder {

        TextView titleTextView;
        TextView subtitleTextView;
        int type;
    }

    /**
     * morePadding is read only when a single-line row is inflated, so rows already created keep
     * the layout they were built with.
     */
    public void setMorePadding() {

        morePadding = true;
    }
}
