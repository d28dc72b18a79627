/*
 * Enum of payment calculation modes keyed by raw string, with a lookup that tolerates values it
 * does not know.
 */
package prilatia.net.optixapp.type;

/**
 * Enumeration of payment calculation modes
 */
public enum PaymentCalculateMode {
  FIXED_ALLOWANCE("FIXED_ALLOWANCE"),
  BEST_ALLOWANCE_NOW("BEST_ALLOWANCE_NOW"),
  BEST_ALLOWANCE_AT_END("BEST_ALLOWANCE_AT_END"),
  NO_ALLOWANCE("NO_ALLOWANCE"),
  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  PaymentCalculateMode(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  public static PaymentCalculateMode safeValueOf(String rawValue) {
    // Linear scan over all five constants, $UNKNOWN included, so the string "$UNKNOWN" maps to
    // $UNKNOWN through a normal match.
    for (PaymentCalculateMode enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
