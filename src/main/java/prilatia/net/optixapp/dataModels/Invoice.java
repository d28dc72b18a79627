package prilatia.net.optixapp.dataModels;

import org.json.JSONObject;

/**
 * The amounts of an invoice, as quoted before subscribing to a plan. Amounts are in the venue's
 * currency, taxRate in percent.
 */
public class Invoice {

    /** Who an invoice is charged to. */
    public enum Type {
        INVOICE_TYPE_MEMBER("member"), INVOICE_TYPE_ORGANIZATION("organization");

        public final String stringValue;

        Type(String stringValue) {
            this.stringValue = stringValue;
        }

        /** The type with the given value, or null for any other text. */
        public static Type ofStringValue(String value) {
            for (Type type : values()) {
                if (type.stringValue.equals(value)) return type;
            }
            return null;
        }
    }

    public final int invoiceId;
    public final String number;
    public final String description;
    public final String currencySymbol;
    public final float subtotal;
    public final float tax;
    public final float taxRate;
    public final float total;
    public final float setupFee;
    public final float deposit;

    public Invoice(JSONObject json) {
        invoiceId = json.optInt("invoice_id", -1);
        number = JsonFields.optText(json, "number", "");
        description = JsonFields.optText(json, "description", "");
        currencySymbol = JsonFields.optText(json, "currency_symbol", "$");
        subtotal = (float) json.optDouble("subtotal", 0);
        tax = (float) json.optDouble("tax", 0);
        taxRate = (float) json.optDouble("tax_rate", 0);
        total = (float) json.optDouble("total", subtotal + tax);
        setupFee = (float) json.optDouble("setup_fee", 0);
        deposit = (float) json.optDouble("deposit", 0);
    }
}
