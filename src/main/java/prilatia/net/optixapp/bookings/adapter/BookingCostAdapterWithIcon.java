/*
 * Builds the same booking cost rows as the plain adapter and in the same order, but shows them
 * with layouts that include an icon. The constructor asks BookingCostCell which rows apply and
 * builds them once, so positions stay fixed. getView picks one of three icon layouts by cell type
 * and reuses a recycled view only when its holder's stored type matches. The row at position 0,
 * which is always the plan row, gets the plan drawable. Every other row has its icon background
 * cleared, so a recycled view cannot carry the plan icon onto another row.
 */
package prilatia.net.optixapp.bookings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.dataModels.Allowance;
import prilatia.net.optixapp.dataModels.BookingCost;
import prilatia.net.optixapp.dataModels.Invoice;

@Deprecated
public class BookingCostAdapterWithIcon extends BaseAdapter {

    /**
     * Used both to build the row texts in the constructor and to inflate layouts and resolve
     * colours in getView.
     */
    private Context context;
    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private ArrayList<BookingCostCell> cellInfoArrayList;
    private boolean morePadding = false;

    /**
     * Same as the full constructor with the total row left out.
     */
    public BookingCostAdapterWithIcon(Context context, BookingCost cost, Allowance allowance, Invoice.Type bookingChargeInvoiceType) {
        this(context, cost, allowance, bookingChargeInvoiceType, false);
    }

    public BookingCostAdapterWithIcon(Context context, BookingCost cost, Allowance allowance, Invoice.Type bookingChargeInvoiceType, boolean showTotalRow) {

        this.context = context;
        cellInfoArrayList = new ArrayList<>();
        // showPlanRow returns true, so position 0 is always the plan row; both isEnabled and the
        // icon logic in getView rely on that.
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

        // A recycled view of another cell type may lack a subtitle view, so it is discarded and a
        // fresh row inflated.
        if(convertView != null) {

            viewHolder = (BookingCostCellViewHolder) convertView.getTag();
            if(viewHolder.type != cell.type) {

                convertView = null;
            }
        }

        if(convertView == null) {
            viewHolder = new BookingCostCellViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Single-line cells use a title-only icon layout, leaving subtitleTextView null; the
            // subtitle write below is guarded by type for that reason.
            if(cell.type == BookingCostCell.SINGLE_LINE_CELL) {

                if(morePadding) {

                    convertView = inflater.inflate(R.layout.list_item_w_icon_title_padding, parent, false);
                }
                else {

                    convertView = inflater.inflate(R.layout.list_item_w_icon_title, parent, false);
                }
            }
            else {

                // NORMAL_CELL and RED_CELL both use the two-line icon layout.
                convertView = inflater.inflate(R.layout.list_item_w_icon_title_subtitle, parent, false);
                viewHolder.subtitleTextView = convertView.findViewById(R.id.subtitleTextView);
            }
            viewHolder.titleTextView = convertView.findViewById(R.id.titleTextView);
            // Every layout variant is looked up for iconImageView, so the icon branch below can
            // set or clear it without null checks.
            viewHolder.iconImageView = convertView.findViewById(R.id.iconImageView);
            // Saved so the recycle check can compare it with the type of the next cell bound to
            // this view.
            viewHolder.type = cell.type;
            convertView.setTag(viewHolder);
        }

        viewHolder.titleTextView.setText(cell.title);

        if(cell.type != BookingCostCell.SINGLE_LINE_CELL) {

            viewHolder.subtitleTextView.setText(cell.subtitle);
        }

        // The icon is chosen by position rather than by cell; clearing it on other rows matters
        // because a recycled view may have been row 0 before.
        if (position == 0) {

            viewHolder.iconImageView.setBackgroundResource(R.drawable.ic_plan);
        } else {

            viewHolder.iconImageView.setBackground(null);
        }

        // Red cells use the two-line layout, so subtitleTextView exists and both texts can take
        // the alert colour.
        if(cell.type == BookingCostCell.RED_CELL) {

            viewHolder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.alert_red));
            viewHolder.subtitleTextView.setTextColor(ContextCompat.getColor(context, R.color.alert_red));
        }

        return convertView;
    }

    /**
     * Holds the child views found in one inflated row, including the icon, together with the cell
     * type that row was inflated for.
     */
    private class BookingCostCellViewHolder {

        TextView titleTextView;
        TextView subtitleTextView;
        ImageView iconImageView;
        int type;
    }

    /**
     * morePadding is read only when a single-line row is inflated, so existing rows keep their
     * layout.
     */
    public void setMorePadding() {

        morePadding = true;
    }
}
