package so.tla.talk;

import java.util.regex.Pattern;

abstract class OutboxHashes {
  private static final Pattern uuidPattern =
      Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
  /**
   * One to four dotted groups of up to nine digits: "0.1.26" passes, "1.2.3.4.5" does not.
   */
  private static final Pattern versionPattern = Pattern.compile("^[0-9]{1,9}(\\.[0-9]{1,9}){0,3}$");

  /** Canonical lowercase UUID text only. */
  static boolean isUuid(String value) {
    return value != null && uuidPattern.matcher(value).matches();
  }

  /**
   * The https origin of the value: lowercase host, default port dropped, nothing else allowed;
   * otherwise IllegalArgumentException.
   */
  static String normalizeOrigin(String value) {
    // IllegalArgumentException from normalizeRelayUrl passes through to the caller.
    return InputValidator.normalizeRelayUrl(value).toString();
  }

  /** Dotted numbers, such as 0.1.26. */
  static boolean isValidVersion(String value) {
    return value != null && versionPattern.matcher(value).matches();
  }
}
