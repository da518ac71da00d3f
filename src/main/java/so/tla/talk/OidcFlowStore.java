package so.tla.talk;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Keeps the one pending OIDC login flow (server, state and PKCE verifier) in private preferences,
 * and the transaction and code its redirect completed it with.
 */
final class OidcFlowStore {
	private static final String PREFS = "ttalk.mobile.oidc.v1";
	private static final SecureRandom random = new SecureRandom();
	private final SharedPreferences prefs;

	OidcFlowStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static final class PendingFlow {
		final String serverId;
		final String state;
		final String codeVerifier;

		PendingFlow(String serverId, String state, String codeVerifier) {
			this.serverId = serverId;
			this.state = state;
			this.codeVerifier = codeVerifier;
		}
	}

	private static String randomValue() {
		// 32 bytes, 256 random bits, for both state and verifier.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return UpdateCrypto.encodeBase64Url(bytes);
	}

	/** base64url(SHA-256(verifier)), the S256 code challenge. */
	static String codeChallenge(String codeVerifier) {
		try {
			return UpdateCrypto.encodeBase64Url(
					MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));
		} catch (NoSuchAlgorithmException error) {
			throw new IllegalStateException("SHA-256 is unavailable", error);
		}
	}

	/** Starts a new flow for the server, replacing any earlier one. */
	PendingFlow start(String serverId) {
		PendingFlow flow = new PendingFlow(serverId, randomValue(), randomValue());
		// clear() also drops an earlier transaction and code, so load sees the new flow as
		// pending; a failed commit throws instead of leaving the flow unsaved.
		if (!prefs.edit().clear().putString("serverId", serverId).putString("state", flow.state)
				.putString("codeVerifier", flow.codeVerifier).commit())
			throw new IllegalStateException("Unable to persist OIDC flow");
		return flow;
	}

	/** The flow waiting for its redirect, or null when there is none or it already completed. */
	PendingFlow load() {
		String serverId = prefs.getString("serverId", null);
		String state = prefs.getString("state", null);
		String codeVerifier = prefs.getString("codeVerifier", null);
		// A stored transaction means the flow already completed; invalid or partial stored values
		// also give null.
		if (prefs.contains("transaction") || !OutboxHashes.isUuid(serverId) || !OidcCallbacks.isValidPkceValue(state)
				|| !OidcCallbacks.isValidPkceValue(codeVerifier))
			return null;
		return new PendingFlow(serverId, state, codeVerifier);
	}

	/** Stores the redirect's transaction and code with the flow. */
	boolean complete(PendingFlow flow, String transaction, String code) {
		// Rewrites the flow fields alongside the transaction, so they stay together; a failed
		// commit returns false instead of throwing.
		return prefs.edit().putString("serverId", flow.serverId).putString("state", flow.state)
				.putString("codeVerifier", flow.codeVerifier).putString("transaction", transaction)
				.putString("code", code).commit();
	}
}
