/*
 * Enum of content group item actions, each constant carrying the exact string it is exchanged as;
 * safeValueOf turns such a string back into a constant.
 */
package prilatia.net.optixapp.type;

/**
 * Enumeration of possible types of contentgroups
 */
public enum ContentGroupItemActionTypes {
  CHECK_IN("CHECK_IN"),
  BOOK_ROOM("BOOK_ROOM"),
  BOOK_DESK("BOOK_DESK"),
  BOOK_MEETING("BOOK_MEETING"),
  PRODUCTS("PRODUCTS"),
  CANVAS("CANVAS"),
  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  ContentGroupItemActionTypes(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  public static ContentGroupItemActionTypes safeValueOf(String rawValue) {
    for (ContentGroupItemActionTypes enumValue : values()) {
      // Exact, case-sensitive match: a null argument never matches and falls through, and
      // "check_in" in lower case also yields $UNKNOWN.
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
