/*
 * Validates and normalizes values exchanged with the relay and server: credentials, session IDs,
 * tokens, event identifiers, dismiss actions and relay URLs. Predicates return false on null,
 * while the builders and normalizers throw IllegalArgumentException on rejected input.
 * resolveRegistrationUri accepts a relay URL only if it and the backend URL normalize, through
 * normalizeRelayUrl, to the same origin.
 */
package so.tla.talk;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

abstract class InputValidator {
  /**
   * Matches "tmn_" plus exactly 43 base64url characters, the length of 32 random bytes encoded
   * without padding, which is what PushCredentialStore.obtainCredential generates.
   */
  private static final Pattern credentialPattern = Pattern.compile("^tmn_[A-Za-z0-9_-]{43}$");
  private static final Pattern sessionIdPattern = Pattern.compile("^[A-Za-z0-9:_-]{8,4096}$");
  private static final Pattern jwtPattern =
      Pattern.compile("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$");
  private static final Pattern apiTokenPattern =
      Pattern.compile("^prh_[A-Za-z0-9_-]{43}$");
  private static final Pattern identifierPattern =
      Pattern.compile("^[A-Za-z0-9._:-]{8,160}$");
  private static final Set eventTypes =
      SetOf4.setOf("message", "mention", "call", "system");

  static String buildRegistrationBody(
      String installationId,
      String deviceSessionId,
      String environment,
      String providerToken) {
    // Each field is checked before being spliced into the JSON text unescaped; the providerToken
    // pattern admits only letters, digits, colon, underscore and hyphen, and environment must be
    // one of two literals.
    if (!OutboxHashes.isUuid(installationId)
        || !OutboxHashes.isUuid(deviceSessionId)
        || (!"development".equals(environment) && !"production".equals(environment))
        || !isSessionId(providerToken)) {
      throw new IllegalArgumentException("Invalid registration binding");
    }
    return "{"
        + "\"appInstallationId\":\""
        + installationId
        + "\","
        + "\"deviceSessionId\":\""
        + deviceSessionId
        + "\","
        + "\"environment\":\""
        + environment
        + "\","
        + "\"platform\":\"android\","
        + "\"providerToken\":\""
        + providerToken
        + "\"}";
  }

  static String parseDismissAction(String action, String kind) {
    if (!"system".equals(kind) || action == null) return null;
    // A limit of -1 keeps trailing empty fields, so "dismiss:push:A:B:" splits into five parts and
    // is rejected rather than treated as four.
    String[] parts = action.split(":", -1);
    if (parts.length != 4
        || !"dismiss".equals(parts[0])
        || (!"push".equals(parts[1]) && !"mail".equals(parts[1]))
        || !OutboxHashes.isUuid(parts[2])
        || !OutboxHashes.isUuid(parts[3])) {
      return null;
    }
    // Returns the channel and the first ID only, e.g. "dismiss:mail:A:B" gives "mail:A"; the
    // fourth part is checked but dropped.
    return parts[1] + ":" + parts[2];
  }

  static URI normalizeRelayUrl(String value) {
    URI url;
    try {
      // A null value becomes the empty URI, whose missing scheme then fails the HTTPS check below
      // instead of raising a NullPointerException.
      url = URI.create(value == null ? "" : value.trim());
    } catch (IllegalArgumentException error) {
      throw new IllegalArgumentException("Relay URL is invalid", error);
    }
    String path = url.getRawPath();
    // Only a bare origin passes: the path may be absent, empty or "/", and any user info, query or
    // fragment is refused.
    if (!"https".equalsIgnoreCase(url.getScheme())
        || url.getHost() == null
        || url.getRawUserInfo() != null
        || url.getRawQuery() != null
        || url.getRawFragment() != null
        || (path != null && !path.isEmpty() && !"/".equals(path))) {
      throw new IllegalArgumentException("Relay URL must be an HTTPS origin");
    }
    int port = url.getPort() == 443 ? -1 : url.getPort();
    try {
      return new URI(
          "https",
          null,
          url.getHost().toLowerCase(Locale.ROOT),
          port,
          null,
          null,
          null);
    } catch (URISyntaxException error) {
      throw new IllegalArgumentException("Relay URL is invalid", error);
    }
  }

  static URI resolveRegistrationUri(String value, String backendUrl) {
    URI relay = normalizeRelayUrl(value);
    if (!relay.equals(normalizeRelayUrl(backendUrl))) {
      throw new IllegalArgumentException("Relay identity changed");
    }
    return relay.resolve("/v1/registrations");
  }

  static String sha256Hex(String value) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256")
              .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder buffer = new StringBuilder(64);
      for (byte current : digest) {
        // Masking with 0xff keeps negative bytes from printing as eight hex digits, so each byte
        // yields exactly two and the 32-byte digest yields 64.
        buffer.append(String.format(Locale.ROOT, "%02x", current & 0xff));
      }
      return buffer.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 is unavailable", error);
    }
  }

  static boolean isJwt(String value) {
    // The 8192 length cap is checked before the regex, and the pattern needs three nonempty
    // base64url segments joined by dots.
    return value != null
        && value.length() <= 8192
        && jwtPattern.matcher(value).matches();
  }

  static boolean isEventType(String value) {
    return value != null && eventTypes.contains(value);
  }

  static boolean isIdentifier(String value) {
    return value != null && identifierPattern.matcher(value).matches();
  }

  static boolean isApiToken(String value) {
    return value != null && apiTokenPattern.matcher(value).matches();
  }

  static boolean isValidPushTarget(String serverId, String eventId, String eventType) {
    return OutboxHashes.isUuid(serverId)
        && isIdentifier(eventId)
        && isEventType(eventType);
  }

  static boolean isCredential(String value) {
    return value != null && credentialPattern.matcher(value).matches();
  }

  static boolean isSessionId(String value) {
    return value != null && sessionIdPattern.matcher(value).matches();
  }

  static boolean isWebToken(String value) {
    return value != null
        && value.length() <= 8192
        && jwtPattern.matcher(value).matches();
  }
}
