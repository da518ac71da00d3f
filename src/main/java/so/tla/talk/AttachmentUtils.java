/*
 * Checks attachment upload inputs and builds attachment API URIs. Size, size policy and file name
 * checks throw IllegalArgumentException on bad input, the extension check returns false, and the
 * MIME check falls back to application/octet-stream. The URI builders validate the ID first and
 * then hand a path to ApiPaths.toApiUri; conversation IDs are percent-encoded as one path segment
 * by percentEncode. No state is shared between calls.
 */
package so.tla.talk;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Package-private helpers for attachment input validation, attachment API
 * URIs and header sanitization.  The methods keep no state.
 */
abstract class AttachmentUtils {

    /**
     * Anchored type/subtype pair of token characters with exactly one slash; normalizeMimeType
     * strips parameters before matching.
     */
    private static final Pattern MIME_TYPE_PATTERN =
            Pattern.compile("^[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+$", Pattern.CASE_INSENSITIVE);

    /**
     * Validates a canonical attachment ID and returns its API URI.
     */
    static URI attachmentUri(String baseUrl, String attachmentId) {
        final UUID id;
        try {
            // fromString also accepts non-canonical spellings such as uppercase hex, which
            // toString prints in lowercase, so the round-trip comparison below rejects them.
            id = UUID.fromString(attachmentId);
        } catch (IllegalArgumentException | NullPointerException error) {
            throw new IllegalArgumentException("Invalid attachment ID", error);
        }
        if (!id.toString().equals(attachmentId)) {
            throw new IllegalArgumentException("Attachment ID must be canonical");
        }
        // The ID is appended unencoded because a canonical UUID holds only lowercase hex digits
        // and hyphens.
        return ApiPaths.toApiUri(baseUrl, "/api/v1/attachments/" + attachmentId);
    }

    static String encodePathSegment(String segment) {
        return encodeIdSegment(segment);
    }

    private static String encodeIdSegment(String segment) {
        return percentEncode(segment);
    }

    /**
     * Rejects non-numbers, fractions, NaN, infinities, zero, negatives and anything above
     * 104857600 bytes. Example: 1.5 gives real 1.5 but size 1, so the inequality throws; 1e20
     * clamps to Long.MAX_VALUE in longValue and also mismatches.
     */
    static long attachmentSize(Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("Missing attachment size");
        final Number number = (Number) value;
        final double real = number.doubleValue();
        final long size = number.longValue();
        if (!Double.isFinite(real) || real != size || size <= 0 || size > 100L * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid attachment size");
        }
        return size;
    }

    /**
     * A null, empty or over-100-entry list gives false, and an entry "*" gives true. Other entries
     * must be lowercase and start with a letter or digit. The name is lowercased with Locale.US,
     * so "Photo.JPG" with ["jpg"] matches ".jpg", while ["JPG"] fails the pattern.
     */
    static boolean isExtensionAllowed(String fileName, List allowedExtensions) {
        if (allowedExtensions == null || allowedExtensions.isEmpty() || allowedExtensions.size() > 100) {
            return false;
        }
        if (allowedExtensions.contains("*")) return true;
        final String lowerName = fileName.toLowerCase(Locale.US);
        for (Object value : allowedExtensions) {
            final String extension = (String) value;
            if (extension != null && extension.matches("[a-z0-9][a-z0-9+._-]{0,31}")
                    && lowerName.endsWith("." + extension)) return true;
        }
        return false;
    }

    static int maxFileSizeBytes(Integer megabytes) {
        if (megabytes == null || megabytes < 1 || megabytes > 100) {
            throw new IllegalArgumentException("Invalid file size policy");
        }
        // The 1 to 100 range keeps the product within int: 100 gives 104857600, and 5 gives
        // 5242880.
        return megabytes * 1024 * 1024;
    }

    /**
     * Keeps the part before the first semicolon, trimmed and lowercased: "Text/Plain;
     * charset=UTF-8" becomes "text/plain". A null value, a value over 255 characters or a value
     * without a subtype such as "text" yields the fallback.
     */
    static String normalizeMimeType(String value) {
        if (value == null) return "application/octet-stream";
        final String normalized = value
                .split(";", 2)[0]
                .trim()
                .toLowerCase(Locale.ROOT);
        return normalized.length() <= 255 && MIME_TYPE_PATTERN.matcher(normalized).matches()
                ? normalized
                : "application/octet-stream";
    }

    static String sanitizeFileName(String value) {
        if (value == null) throw new IllegalArgumentException("Missing file name");
        final String normalized = Normalizer.normalize(value, Normalizer.Form.NFC);
        // Only the text after the last slash or backslash survives. The -1 limit keeps a trailing
        // empty piece, so "dir/" yields an empty name and is rejected. Example: "a\\b/c.txt" gives
        // "c.txt".
        final String[] components = normalized.split("[\\\\/]", -1);
        final String component = components.length == 0 ? "" : components[components.length - 1];
        final StringBuilder builder = new StringBuilder(component.length());
        component.codePoints().forEach((codePoint) -> {
            if (codePoint < 0x20 || codePoint == 0x7f) return;
            builder.appendCodePoint(codePoint);
        });
        final String sanitized = builder.toString().trim();
        // The 255 limit counts code points after NFC, so a composed accented letter counts once.
        if (sanitized.isEmpty() || ".".equals(sanitized) || "..".equals(sanitized)
                || sanitized.codePointCount(0, sanitized.length()) > 255) {
            throw new IllegalArgumentException("Invalid file name");
        }
        return sanitized;
    }

    /**
     * Encodes the UTF-8 bytes, keeping RFC 3986 unreserved characters and writing every other byte
     * as uppercase %XX. Example: "é" is bytes C3 A9 and becomes "%C3%A9", and a space becomes
     * "%20".
     */
    private static String percentEncode(String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder(bytes.length);
        for (byte current : bytes) {
            // Masking maps the signed byte to 0 to 255, so 0xC3 is not compared as a negative
            // number.
            final int item = current & 0xff;
            if ((item >= 'a' && item <= 'z') || (item >= 'A' && item <= 'Z')
                    || (item >= '0' && item <= '9') || item == '-' || item == '.'
                    || item == '_' || item == '~') {
                builder.append((char) item);
            } else {
                builder.append('%');
                builder.append(Character.toUpperCase(Character.forDigit((item >>> 4) & 0x0f, 16)));
                builder.append(Character.toUpperCase(Character.forDigit(current & 0x0f, 16)));
            }
        }
        return builder.toString();
    }

    /**
     * Returns {@code true} when the limit is negative (unlimited) or exactly
     * equals the size.
     */
    static boolean matchesOrUnlimited(long limit, long size) {
        return limit < 0L || limit == size;
    }

    /**
     * Returns the attachment-list endpoint for a channel or direct
     * conversation.  IDs containing slash, backslash or percent are rejected
     * before URL encoding.
     */
    static URI conversationAttachmentUri(
            String baseUrl, String conversationKind, String conversationId) {
        if (!isValidConversationId(conversationId)) {
            throw new IllegalArgumentException("Invalid conversation ID");
        }
        final String basePath;
        if ("channel".equals(conversationKind)) {
            basePath = "/api/v1/channels/";
        } else if ("direct".equals(conversationKind)) {
            basePath = "/api/v1/direct-messages/";
        } else {
            throw new IllegalArgumentException("Invalid conversation kind");
        }
        return ApiPaths.toApiUri(baseUrl, basePath + encodeIdSegment(conversationId) + "/attachments");
    }

    private static boolean isValidConversationId(String value) {
        if (!MobileAuthPlugin.validScopeId(value)) return false;
        // A percent sign is refused so an ID such as "a%2Fb" is rejected rather than encoded to
        // "a%252Fb".
        return value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('%') < 0;
    }
}
