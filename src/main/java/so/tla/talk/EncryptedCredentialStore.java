/*
 * Keeps one refresh credential per server ID in private SharedPreferences, encrypted with an
 * AES-GCM key held in the Android keystore. saveCredential serialises the token, expiry and
 * optional scope IDs to JSON and encrypts it with the server ID as associated data. It then stores
 * the IV and ciphertext as base64 under "server.<id>". loadCredential reverses this and validates
 * every field. Both rely on loadOrCreateKey, which creates the key on first use. Methods taking a
 * server ID throw IllegalArgumentException for a non-UUID ID, except hasCredential, which returns
 * false.
 */
package so.tla.talk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class EncryptedCredentialStore {
	private static final String PREFS = "ttalk.mobile.auth.v1";
	private static final String KEY_ALIAS = "ttalk.mobile.refresh.aes.v1";
	private final SharedPreferences prefs;

	EncryptedCredentialStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Only checks that a value exists under the key, without decrypting it, so a corrupt entry
	 * still counts here until loadCredential removes it.
	 */
	static boolean hasCredential(Context context, String serverId) {
		if (!OutboxHashes.isUuid(serverId))
			return false;
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(serverKey(serverId));
	}

	static void forget(Context context, String serverId) {
		new EncryptedCredentialStore(context).removeCredential(serverId);
	}

	private static String serverKey(String serverId) {
		if (!OutboxHashes.isUuid(serverId))
			throw new IllegalArgumentException("Invalid server ID");
		return "server." + serverId;
	}

	/**
	 * Returns null when nothing is stored or the stored value is malformed. Any decode, decrypt or
	 * validation failure deletes the entry and rethrows, so a corrupt or foreign value is reported
	 * once and then reads as absent; a keystore failure rethrows and keeps the entry.
	 */
	synchronized Credential loadCredential(String serverId)
			throws KeyStoreException, JSONException, IOException, NoSuchAlgorithmException, CertificateException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
			NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException {
		String encoded = prefs.getString(serverKey(serverId), null);
		if (encoded == null)
			return null;
		// Stored as "<base64 iv>.<base64 ciphertext>"
		int separator = encoded.indexOf('.');
		// A separator at -1 (no dot) or 0 means there is no IV, and one in the last position means
		// there is no ciphertext. Either way the entry is dropped and null is returned rather than
		// an exception.
		if (separator < 1 || separator == encoded.length() - 1) {
			removeCredential(serverId);
			return null;
		}
		try {
			// Base64.decode signals bad input with IllegalArgumentException, which the catch below
			// turns into deletion of the entry.
			byte[] iv = Base64.decode(encoded.substring(0, separator), Base64.NO_WRAP);
			byte[] ciphertext = Base64.decode(encoded.substring(separator + 1), Base64.NO_WRAP);
			// The key uses a 12-byte IV and a 128-bit tag, so a genuine ciphertext holds at least
			// the 16 tag bytes; the 8192 cap bounds what is decrypted and parsed.
			if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 8192)
				throw new IllegalArgumentException("Invalid encrypted credential");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, loadOrCreateKey(), new GCMParameterSpec(128, iv));
			// The server ID is bound as associated data so a credential cannot be moved to another server.
			cipher.updateAAD(serverId.getBytes(StandardCharsets.UTF_8));
			// A different key or server ID fails the tag check in doFinal with a
			// BadPaddingException subtype, so the entry is deleted and the error rethrown.
			JSONObject payload = new JSONObject(new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
			String refresh = payload.getString("refreshToken");
			String expires = payload.getString("refreshExpiresAt");
			// Scope IDs are optional: saveCredential passes null ones to put, which on Android's
			// JSONObject leaves the key out, and optString then yields null here.
			String userId = payload.optString("userId", null);
			String accountId = payload.optString("accountId", null);
			String organizationId = payload.optString("organizationId", null);
			if (!MobileAuthPlugin.validRefreshToken(refresh) || !UpdateCrypto.isValidIsoTimestamp(expires))
				throw new IllegalArgumentException("Invalid decrypted credential");
			if ((userId != null && !MobileAuthPlugin.validScopeId(userId))
					|| (accountId != null && !MobileAuthPlugin.validScopeId(accountId))
					|| (organizationId != null && !MobileAuthPlugin.validScopeId(organizationId)))
				throw new IllegalArgumentException("Invalid decrypted session scope");
			return new Credential(refresh, expires, userId, accountId, organizationId);
		} catch (IllegalArgumentException | JSONException | BadPaddingException | IllegalBlockSizeException error) {
			removeCredential(serverId);
			throw error;
		}
	}

	synchronized void saveCredential(String serverId, String refresh, String expires, String userId, String accountId,
			String organizationId)
			throws KeyStoreException, JSONException, IOException, NoSuchAlgorithmException, CertificateException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
			NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException {
		JSONObject payload = new JSONObject();
		payload.put("refreshToken", refresh);
		payload.put("refreshExpiresAt", expires);
		payload.put("userId", userId);
		payload.put("accountId", accountId);
		payload.put("organizationId", organizationId);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is supplied, so the keystore key, which requires randomized encryption, generates
		// a fresh one that getIV reads back for storage.
		cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey());
		cipher.updateAAD(serverId.getBytes(StandardCharsets.UTF_8));
		byte[] ciphertext = cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
		String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
				+ Base64.encodeToString(ciphertext, Base64.NO_WRAP);
		// commit writes synchronously and reports failure, which is turned into an exception so a
		// caller is never told an unsaved credential was stored.
		if (!prefs.edit().putString(serverKey(serverId), value).commit())
			throw new IllegalStateException("Unable to persist mobile credential");
	}

	synchronized void removeCredential(String serverId) {
		prefs.edit().remove(serverKey(serverId)).commit();
	}

	private SecretKey loadOrCreateKey()
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
			NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		// If the alias is missing or holds something other than a secret key, a new key is
		// generated. Entries sealed under an earlier key then fail authentication in
		// loadCredential and are deleted.
		Key existing = keyStore.getKey(KEY_ALIAS, null);
		if (existing instanceof SecretKey)
			return (SecretKey) existing;
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		// The key is limited to GCM without padding and demands randomized encryption, so callers
		// cannot pass their own IV when encrypting.
		generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
						.setRandomizedEncryptionRequired(true).build());
		return generator.generateKey();
	}

	static final class Credential {
		final String refreshToken;
		final String refreshExpiresAt;
		final String userId;
		final String accountId;
		final String organizationId;

		Credential(String refreshToken, String refreshExpiresAt, String userId, String accountId,
				String organizationId) {
			this.refreshToken = refreshToken;
			this.refreshExpiresAt = refreshExpiresAt;
			this.userId = userId;
			this.accountId = accountId;
			this.organizationId = organizationId;
		}
	}
}
