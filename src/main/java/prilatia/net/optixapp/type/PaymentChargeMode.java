/*
 * Enum of payment charge modes; each constant stores its raw string, and safeValueOf returns the
 * matching constant or $UNKNOWN when none match, including for null.
 */
package prilatia.net.optixapp.type;

/**
 * Enumeration of payment charge modes
 */
public enum PaymentChargeMode {
  NOW("NOW"),
  TODAY("TODAY"),
  AT_END("AT_END"),
  FOLLOWING_BILLING_DATE("FOLLOWING_BILLING_DATE"),
  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  PaymentChargeMode(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  public static PaymentChargeMode safeValueOf(String rawValue) {
    for (PaymentChargeMode enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
