/*
 * Builds the HTTPS authorization URI for a mobile OIDC sign-in and parses the custom-scheme
 * redirect that ends it. buildAuthorizeUri embeds the code challenge and state only after both
 * match the 43-character base64url pattern. parseCallback requires the redirect to pass
 * isAppRedirect with no path, port, user info or fragment. Its decoded query must hold exactly
 * transaction, code and state, or exactly error and state with an allowed error. Any other input
 * throws IllegalArgumentException.
 */
package so.tla.talk;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Helpers for building the OIDC authorization URI and parsing its callback. */
abstract class OidcCallbacks {
    /** Exactly 43 base64url characters without padding. */
    private static final Pattern PKCE_VALUE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    /**
     * "tmo_", one or more base64url characters, a dot and a 43-character base64url part; the 128
     * to 512 length bound is enforced in isValidTransactionId.
     */
    private static final Pattern TRANSACTION_TOKEN_PATTERN =
            Pattern.compile("^tmo_[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]{43}$");
    /**
     * These sets are compared to the parsed key set with equals, so an extra key and a missing key
     * both fail.
     */
    private static final Set<String> CALLBACK_SUCCESS_KEYS =
            SetOf3.of("transaction", "code", "state");
    private static final Set<String> CALLBACK_ERROR_KEYS = PairSets.of("error", "state");
    private static final Set<String> ALLOWED_OIDC_ERRORS =
            PairSets.of("access_denied", "sso_failed");

    /**
     * Builds the server authorization URI from a validated code challenge and
     * state, in a fixed parameter order.
     */
    static URI buildAuthorizeUri(String serverOrigin, String codeChallenge, String state) {
        final String normalizedOrigin = OutboxHashes.normalizeOrigin(serverOrigin);
        if (!isValidPkceValue(codeChallenge) || !isValidPkceValue(state)) {
            throw new IllegalArgumentException("OIDC PKCE input is invalid");
        }
        // Challenge and state are inserted raw because their pattern admits only characters that
        // need no escaping in a query.
        final URI authorizationUri = URI.create(normalizedOrigin
                + "/api/v1/mobile/oidc/authorize?codeChallenge="
                + codeChallenge
                + "&appState=" + state);
        // Checked on the built URI: a normalized origin that is not https, or one carrying user
        // info or a fragment, throws.
        if (!"https".equalsIgnoreCase(authorizationUri.getScheme())
                || authorizationUri.getRawUserInfo() != null
                || authorizationUri.getRawFragment() != null) {
            throw new IllegalArgumentException("OIDC authorization destination is invalid");
        }
        return authorizationUri;
    }

    /** Compares equal-length values without allowing timing to reveal where a match diverges. */
    static boolean constantTimeEquals(String left, String right) {
        // Null on either side gives false. Values of different lengths return false without
        // comparing content.
        if (left == null || right == null) return false;
        return MessageDigest.isEqual(
                left.getBytes(StandardCharsets.US_ASCII),
                right.getBytes(StandardCharsets.US_ASCII)
        );
    }

    private static String urlDecode(String value) {
        try {
            // Decoding turns '+' into a space, and a malformed escape such as "%G1" becomes the
            // IllegalArgumentException below.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (IllegalArgumentException | UnsupportedEncodingException error) {
            throw new IllegalArgumentException("OIDC callback encoding is invalid", error);
        }
    }

    /** Recognizes the exact custom redirect without logging or normalizing the raw URL. */
    static boolean isAppRedirect(String url) {
        if (url == null || url.length() > 5120) return false;
        try {
            final URI candidate = URI.create(url);
            return "so.tla.talk".equalsIgnoreCase(candidate.getScheme())
                    && "oauth2redirect".equalsIgnoreCase(candidate.getHost());
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /** Parses only the exact transaction/code/state or error/state callback fields. */
    static OidcCallbackResult parseCallback(String url) {
        if (!isAppRedirect(url)) {
            throw new IllegalArgumentException("OIDC callback origin is invalid");
        }
        final URI callback = URI.create(url);
        final String path = callback.getRawPath();
        if (callback.isOpaque()
                || callback.getRawUserInfo() != null
                || callback.getPort() != -1
                || callback.getRawFragment() != null
                || (path != null && !path.isEmpty())
                || callback.getRawQuery() == null) {
            throw new IllegalArgumentException("OIDC callback shape is invalid");
        }
        final Map<String, String> values = parseQuery(callback.getRawQuery());
        final String state = values.get("state");
        // The state is checked before the key set, so error callbacks also need a valid state.
        if (!isValidPkceValue(state)) {
            throw new IllegalArgumentException("OIDC callback state is invalid");
        }
        if (values.keySet().equals(CALLBACK_SUCCESS_KEYS)) {
            final String transaction = values.get("transaction");
            final String code = values.get("code");
            if (!isValidTransactionId(transaction) || !isPlainText(code, 4096)) {
                throw new IllegalArgumentException("OIDC callback success payload is invalid");
            }
            return new OidcCallbackResult(state, transaction, code, null);
        }
        // Only access_denied and sso_failed are returned as errors; other error values fall
        // through to the final throw.
        if (values.keySet().equals(CALLBACK_ERROR_KEYS)
                && ALLOWED_OIDC_ERRORS.contains(values.get("error"))) {
            return new OidcCallbackResult(state, null, null, values.get("error"));
        }
        throw new IllegalArgumentException("OIDC callback keys are invalid");
    }

    private static Map<String, String> parseQuery(String searchParams) {
        // The -1 split keeps empty pieces, so "a=1&" yields an empty field with no '=' and throws,
        // and so does "=x". Decoded duplicates such as "state" and "st%61te" trip putIfAbsent.
        if (searchParams.isEmpty() || searchParams.length() > 4800) {
            throw new IllegalArgumentException("OIDC callback query is invalid");
        }
        final Map<String, String> values = new HashMap<>();
        for (String param : searchParams.split("&", -1)) {
            final int separatorIndex = param.indexOf('=');
            if (separatorIndex <= 0) {
                throw new IllegalArgumentException("OIDC callback field is invalid");
            }
            final String key = urlDecode(param.substring(0, separatorIndex));
            final String value = urlDecode(param.substring(separatorIndex + 1));
            if (key.isEmpty() || values.putIfAbsent(key, value) != null) {
                throw new IllegalArgumentException("OIDC callback field is duplicated");
            }
        }
        return values;
    }

    /** Validates PKCE material before it is embedded in a server-authorization URI. */
    static boolean isValidPkceValue(String value) {
        return value != null && PKCE_VALUE_PATTERN.matcher(value).matches();
    }

    /** Validates trimmed text of at most 120 characters without control characters. */
    static boolean isValidShortText(String value) {
        return isPlainText(value, 120) && value.equals(value.trim());
    }

    static boolean isValidText(String value) {
        return isPlainText(value, 4096);
    }

    /**
     * Rejects null, empty, over-length text, text with leading or trailing characters at or below
     * space, and text with any C0 control or DEL. Example: " ab" fails the trim comparison.
     */
    private static boolean isPlainText(String value, int maxLength) {
        if (value == null || value.isEmpty() || value.length() > maxLength
                || !value.equals(value.trim())) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            if (character < 0x20 || character == 0x7f) return false;
        }
        return true;
    }

    /**
     * Accepts only a {@code tmo_}-prefixed base64url token of 128 to 512
     * characters.
     */
    static boolean isValidTransactionId(String value) {
        // The length bounds are checked before the regex runs.
        return value != null
                && value.length() >= 128
                && value.length() <= 512
                && TRANSACTION_TOKEN_PATTERN.matcher(value).matches();
    }

    /**
     * A success carries transaction and code with a null error; an error result carries only the
     * error. state is set in both cases.
     */
    static final class OidcCallbackResult {
        final String state;
        final String transaction;
        final String code;
        final String error;

        OidcCallbackResult(String state, String transaction, String code, String error) {
            this.state = state;
            this.transaction = transaction;
            this.code = code;
            this.error = error;
        }

        boolean isSuccess() {
            return error == null;
        }
    }
}
