/*
 * Enum of invoice item origins, pairing each constant with its raw string; rawValue() gives the
 * string out and safeValueOf maps one back in.
 */
package prilatia.net.optixapp.type;

/**
 * Enumeration of origin types for invoice items
 */
public enum InvoiceItemOriginType {
  CUSTOM("CUSTOM"),
  BOOKING("BOOKING"),
  CHECKIN("CHECKIN"),
  PRODUCT_SALE("PRODUCT_SALE"),
  SUBSCRIPTION("SUBSCRIPTION"),
  SUBSCRIPTION_DEPOSIT("SUBSCRIPTION_DEPOSIT"),
  SUBSCRIPTION_SETUP("SUBSCRIPTION_SETUP"),
  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  InvoiceItemOriginType(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  public static InvoiceItemOriginType safeValueOf(String rawValue) {
    for (InvoiceItemOriginType enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    // Reached for null, differently cased or unlisted values, so callers get a constant instead of
    // the exception valueOf would throw.
    return $UNKNOWN;
  }
}
