/*
 * Builds the byte input and hex digests used to name and scope cached workspace data, and checks
 * whether a cache entry's scope, expiry and payload are acceptable. Each key joins its parts with
 * NUL characters after a fixed leading label, so adjacent fields cannot run into each other.
 * Because the entry, scope and server digests start with different labels, their hash inputs never
 * coincide.
 */
package so.tla.talk;

import java.nio.charset.StandardCharsets;

abstract class CacheKeys {
	static byte[] cacheKeyInput(String serverId, String organizationId, String userId, String accountId) {
		return ("t-talk/mobile-cache/v1"
				+ '\0' + serverId
				+ '\0' + organizationId
				+ '\0' + userId
				+ '\0' + accountId
				+ '\0' + "workspace").getBytes(StandardCharsets.UTF_8);
	}

	private static String sha256Hex(String value) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder encoded = new StringBuilder(digest.length * 2);
			for (byte byteValue : digest)
				encoded.append(String.format("%02x", byteValue & 0xff));
			return encoded.toString();
		} catch (java.security.NoSuchAlgorithmException error) {
			throw new IllegalStateException("SHA-256 is unavailable", error);
		}
	}

	static String entryKey(String originalCacheKey) {
		return sha256Hex("entry" + '\0' + originalCacheKey + '\0' + "workspace-v1");
	}

	static String scopeKey(String serverId, String organizationId, String userId, String accountId) {
		return sha256Hex("scope" + '\0' + serverId + '\0' + organizationId + '\0' + userId + '\0' + accountId);
	}

	static String serverCacheKey(String serverId) {
		return sha256Hex("server" + '\0' + serverId);
	}

	static boolean isValidEntry(String serverId, String organizationId, String userId, String accountId,
			long expiresAt, long nowMs) {
		// An entry is valid only strictly before expiresAt: an expiresAt equal to nowMs already
		// counts as expired.
		return expiresAt > nowMs && isValidScope(serverId, organizationId, userId, accountId);
	}

	static boolean isValidPayload(byte[] payload) {
		// Accepts 2 to 1048576 bytes; null, empty and single-byte payloads are rejected.
		return payload != null && payload.length > 1 && payload.length <= 1048576;
	}

	static boolean isValidScope(String serverId, String organizationId, String userId, String accountId) {
		return OutboxHashes.isUuid(serverId)
				&& MobileAuthPlugin.validScopeId(organizationId)
				&& MobileAuthPlugin.validScopeId(userId)
				&& MobileAuthPlugin.validScopeId(accountId);
	}
}
