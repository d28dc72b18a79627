/*
 * Decides which rows of a booking cost breakdown to show and builds their title and subtitle text.
 * It works from a BookingCost, an Allowance describing the plan applied, and the invoice type the
 * booking charge goes to. Each row has a show check and a build factory, and the adapters call
 * each build only after its check passes, in a fixed order. Money amounts are formatted with the
 * currency symbol of the static APIVenueService.venue, which must be set before any row that
 * formats money is built. The plan's time unit (HOUR, DAY or MONEY) decides whether usage reads as
 * time, days or currency.
 */
package prilatia.net.optixapp.bookings.adapter;

import android.content.Context;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.Specialities;
import prilatia.net.optixapp.VenueSettings;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.bookings.BookingCostUtil;
import prilatia.net.optixapp.dataModels.Allowance;
import prilatia.net.optixapp.dataModels.BookingCost;
import prilatia.net.optixapp.dataModels.BookingCost.BookingCostTimeUnit;
import prilatia.net.optixapp.dataModels.Invoice;
import prilatia.net.optixapp.utilities.AppUtil;

public class BookingCostCell {

    /**
     * Row type codes the adapters use to pick a layout: NORMAL_CELL and RED_CELL get two lines,
     * SINGLE_LINE_CELL gets a title only.
     */
    final static int NORMAL_CELL = 0;
    final static int RED_CELL = 1;
    final static int SINGLE_LINE_CELL = 2;

    final String title;
    final String subtitle;
    final int type;
    /**
     * Set true only by buildPlanRow; every other factory passes false.
     */
    final boolean selectable;

    private BookingCostCell(String title, String subtitle, int type, boolean selectable) {

        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.selectable = selectable;
    }


    static boolean showPlanRow(BookingCost cost) {

        return true;
    }

    /**
     * The rate row is always shown when the charge goes to an invoice and hidden for unlimited
     * plans. Otherwise it is hidden only when an hourly plan covers the booking: an HOUR plan with
     * overusage 0 hides the row, while one with overusage 2.5 shows it.
     */
    static boolean showRateRow(BookingCost cost, Allowance allowance, Invoice.Type bookingChargeInvoiceType) {

        if(bookingChargeInvoiceType != null) return true;
        if(BookingCostUtil.isPlanUnlimited(allowance)) return false;
        return !(allowance != null && cost.getPlanTimeUnit() == BookingCostTimeUnit.HOUR && cost.getPlanOverusage() <= 0);
    }

    static boolean showPlanUsageRow(Allowance allowance) {

        // The usage, balance and overage rows all need a non-null allowance with an id whose plan
        // is not unlimited.
        return allowance != null && !BookingCostUtil.isPlanUnlimited(allowance) && !AppUtil.isNull(allowance.getAllowanceId());
    }

    static boolean showPlanBalanceRow(BookingCost cost, Allowance allowance) {

        // Balance and overage rows exclude each other: balance when overusage is zero or less,
        // overage when it is positive.
        return allowance != null && !BookingCostUtil.isPlanUnlimited(allowance) && !AppUtil.isNull(allowance.getAllowanceId()) && !(cost.getPlanOverusage() > 0);
    }

    static boolean showOverageRow(BookingCost cost, Allowance allowance) {

        return allowance != null && !BookingCostUtil.isPlanUnlimited(allowance) && !AppUtil.isNull(allowance.getAllowanceId()) && !(cost.getPlanOverusage() <= 0);
    }

    static boolean showTaxRow(BookingCost cost) {

        // A tax total of zero or less hides the row.
        return !(cost.getTaxTotal() <= 0);
    }

    static boolean showDiscountRow(BookingCost cost, Allowance allowance) {

        // The discount row needs a positive plan discount and an allowance with an id, since
        // buildDiscountRow reads allowance.getDiscount.
        if(cost.getPlanDiscount() <= 0) return false;
        return allowance != null && !AppUtil.isNull(allowance.getAllowanceId());
    }

    /**
     * The checks run in order: a speciality that turns off payment methods, then a venue with no
     * payment methods, then a null cost. Only then is the total compared exactly with zero, so a
     * negative total still shows the row.
     */
    public static boolean showTotalRow(Context context, BookingCost cost){

        if(Specialities.with(context).hasSpeciality("speciality.payment_methods_disabled")) return false;
        if(!VenueSettings.with(context).hasAnyPaymentMethods()) return false;
        if(cost == null) return false;
        return !(cost.getTotal() == 0);
    }

    private static String buildRateString(String subTotal, String usage) {

        // For example, subTotal "$20" and usage "hr" give "($20/hr)".
        return "(" + subTotal + "/" + usage + ")";
    }

    static BookingCostCell buildPlanRow(Context context, BookingCost cost, Allowance allowance, Invoice.Type bookingChargeInvoiceType) {

        String title;
        String subtitle;

        // An allowance without an id means no plan, giving a single-line row; charging an
        // organization invoice turns it into a two-line row naming the allowance's user.
        if(AppUtil.isNull(allowance.getAllowanceId())) {

            int type = SINGLE_LINE_CELL;
            title = context.getString(R.string.activityBookingDetailActivity_no_plan);
            subtitle = "";

            if(bookingChargeInvoiceType == Invoice.Type.INVOICE_TYPE_ORGANIZATION) {

                subtitle = context.getString(R.string.planSelection_add_to_teams_invoice, allowance.getUserName());
                type = NORMAL_CELL;
            }

            return new BookingCostCell(title, subtitle, type, true);
        }

        title = allowance.getName();
        String origin = allowance.getOrigin();

        if(allowance.isUnlimited()) {

            subtitle = String.format(context.getString(R.string.planSelection_plan_unlimited), origin);
        }
        else {

            // Hours remaining before the booking are converted to whole minutes, truncating: 1.5
            // hours passes 90, and 0.01 hours passes 0.
            if(cost.getPlanTimeUnit() == BookingCostTimeUnit.HOUR) {

                String available = AppUtil.durationLongString(context, (int) (cost.getPlanRemainingBefore() * 60));
                subtitle = String.format(context.getString(R.string.planSelection_plan_hours_available), origin, available);
            }
            else {

                String available = AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getPlanRemainingBefore());
                subtitle = String.format(context.getString(R.string.planSelection_plan_dollar_available), origin, available);
            }
        }

        return new BookingCostCell(title, subtitle, NORMAL_CELL, true);
    }

    static BookingCostCell buildRateRow(Context context, BookingCost cost, Allowance allowance, Invoice.Type bookingChargeInvoiceType) {

        String title = context.getString(R.string.planSelection_rate);
        String subtitle = "";

        // When the charge goes to an invoice, the subtotal is shown as currency whatever the plan
        // unit.
        if(bookingChargeInvoiceType != null) {

            subtitle += AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getSubTotal());
        }
        else if(cost.getPlanTimeUnit() == BookingCostTimeUnit.HOUR) {

            // An hourly plan with overage shows usage as currency; otherwise it shows usage in
            // hours, singular unless usage is above 1, so 0.5 and 1 both use the singular label.
            if(cost.getPlanOverusage() > 0) {

                subtitle += AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getUsage());
            }
            else{

                subtitle += cost.getUsage() + context.getString(cost.getUsage() > 1 ? R.string.planSelection_hrs : R.string.planSelection_hr);
            }
        }
        else if(cost.getPlanTimeUnit() == BookingCostTimeUnit.DAY) {

            // DAY plans always read one day, whatever the usage value is.
            subtitle += "1" + " " + context.getString(R.string.planSelection_day);
        }
        else if(cost.getPlanTimeUnit() == BookingCostTimeUnit.MONEY) {

            subtitle += AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getUsage());
        }

        return new BookingCostCell(title, subtitle, NORMAL_CELL, false);
    }

    static BookingCostCell buildPlanUsageRow(Context context, BookingCost cost) {

        float planUsed = cost.getPlanUsed();
        // The leading "-" shows usage as a deduction; if no unit matches, the subtitle is just
        // "-".
        String usedTime = "-";

        if(cost.getPlanTimeUnit() == BookingCostTimeUnit.MONEY) {

            usedTime += AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, planUsed);
        }
        else if(cost.getPlanTimeUnit() == BookingCostTimeUnit.HOUR) {

            usedTime += planUsed + context.getString(planUsed > 1 ? R.string.planSelection_hrs : R.string.planSelection_hr);
        }
        else if(cost.getPlanTimeUnit() == BookingCostTimeUnit.DAY) {

            // A DAY plan always records one day used.
            usedTime += "1 " + context.getString(R.string.planSelection_day);
        }

        return new BookingCostCell(context.getString(R.string.planSelection_plan_usage), usedTime, NORMAL_CELL, false);
    }

    static BookingCostCell buildPlanBalanceRow(Context context, BookingCost cost) {

        // Stays empty if no unit matches, leaving nothing to insert into the remaining format.
        String remaining = "";
        if(cost.getPlanTimeUnit() == BookingCostTimeUnit.MONEY) {

            remaining = AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getPlanRemaining());
        }
        else if(cost.getPlanTimeUnit() == BookingCostTimeUnit.HOUR) {

            // Remaining hours are converted to whole minutes, truncating, as in the plan row.
            remaining = AppUtil.durationLongString(context, (int) (cost.getPlanRemaining() * 60));
        }
        else if(cost.getPlanTimeUnit() == BookingCostTimeUnit.DAY) {

            // Days are truncated and given a literal English suffix: 3.7 becomes "3 days".
            remaining = ((int) cost.getPlanRemaining()) + " days";
        }

        return new BookingCostCell(context.getString(R.string.planSelection_after_booking), String.format(context.getString(R.string.planSelection_after_booking_remaining), remaining), NORMAL_CELL, false);
    }

    static BookingCostCell buildOverageRow(Context context, BookingCost cost, Allowance allowance) {

        String title = context.getString(R.string.planSelection_plan_over_usage);
        // Overusage is formatted as currency even when the plan counts hours or days.
        String subtitle = AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getPlanOverusage());

        return new BookingCostCell(title, subtitle, RED_CELL, false);
    }

    static BookingCostCell buildDiscountRow(Context context, BookingCost cost, Allowance allowance) {

        String subtitle = "";
        subtitle += "-";
        subtitle += AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getPlanDiscount());

        // The allowance's discount percentage goes through AppUtil.removeAllTrailingZeros before
        // being put into the title format, and the amount is shown negated with a "-" prefix.
        return new BookingCostCell(String.format(context.getString(R.string.planSelection_discount), AppUtil.removeAllTrailingZeros("" + allowance.getDiscount())), subtitle, NORMAL_CELL, false);
    }

    static BookingCostCell buildTaxRow(Context context, BookingCost cost) {

        // The tax percentage goes through AppUtil.removeAllTrailingZeros for the title, and the
        // subtitle shows the tax total as currency.
        return new BookingCostCell(String.format(context.getString(R.string.planSelection_tax), AppUtil.removeAllTrailingZeros("" + cost.getTaxPercent())), AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getTaxTotal()), NORMAL_CELL, false);
    }

    static BookingCostCell buildTotalRow(Context context, BookingCost cost) {

        // Only built after showTotalRow has ruled out a null cost and a zero total.
        return new BookingCostCell(context.getString(R.string.planSelection_total), AppUtil.formatCurrency(APIVenueService.venue.currencySymbol, cost.getTotal()), NORMAL_CELL, false);
    }
}
