/*
 * Keeps one random notification credential per server, encrypted with an AES-GCM key held in the
 * Android keystore and stored in private SharedPreferences under "server." plus the server ID.
 * obtainCredential returns the stored credential or generates, encrypts and saves a new one;
 * getCredential only reads; remove and forget delete. These public paths hold one static lock
 * shared by every instance, so a forget on a fresh instance still serializes with a concurrent
 * obtain. The private load and save helpers rely on their callers holding that lock.
 */
package so.tla.talk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PushCredentialStore {
  private static final String KEY_ALIAS = "ttalk.mobile.push_credentials.aes.v1";
  private static final String PREFS_NAME = "ttalk.mobile.push_credentials.v1";
  /**
   * Static rather than per instance because forget builds a new store on each call.
   */
  private static final Object lock = new Object();
  private final SharedPreferences prefs;
  private final SecureRandom random = new SecureRandom();

  PushCredentialStore(Context context) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  static void forget(Context context, String serverId) {
    new PushCredentialStore(context).remove(serverId);
  }

  private static String serverKey(String serverId) {
    // Unlike remove, an invalid ID here throws; in loadCredential it throws before the try block,
    // so no entry is discarded for it.
    if (!OutboxHashes.isUuid(serverId)) {
      throw new IllegalArgumentException("Invalid server ID");
    }
    return "server." + serverId;
  }

  private SecretKey loadSecretKey()
      throws IOException,
          java.security.InvalidAlgorithmParameterException,
          java.security.KeyStoreException,
          java.security.NoSuchAlgorithmException,
          java.security.NoSuchProviderException,
          java.security.UnrecoverableKeyException,
          java.security.cert.CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Android keystore must be loaded, with a null parameter, before keys can be read from it.
    keyStore.load(null);
    Key key = keyStore.getKey(KEY_ALIAS, null);
    // The key is created on first use and reused afterwards; the caller's lock keeps two threads
    // from generating it at once.
    if (key instanceof SecretKey) {
      return (SecretKey) key;
    }
    KeyGenerator generator =
        KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
    return generator.generateKey();
  }

  // Stored as "<base64 iv>.<base64 ciphertext>"; the server ID is bound as AAD.
  // Any entry that fails to decode or decrypt is discarded; a keystore failure leaves it in place.
  private String loadCredential(String serverId)
      throws IOException,
          java.security.InvalidAlgorithmParameterException,
          java.security.InvalidKeyException,
          java.security.KeyStoreException,
          java.security.NoSuchAlgorithmException,
          java.security.NoSuchProviderException,
          java.security.UnrecoverableKeyException,
          java.security.cert.CertificateException,
          javax.crypto.BadPaddingException,
          javax.crypto.IllegalBlockSizeException,
          javax.crypto.NoSuchPaddingException {
    String encoded = prefs.getString(serverKey(serverId), null);
    if (encoded == null) {
      return null;
    }
    try {
      int separator = encoded.indexOf('.');
      // A separator of -1 or 0 means no dot or an empty IV part, and one at the last index means
      // an empty ciphertext part.
      if (separator <= 0 || separator == encoded.length() - 1) {
        throw new IllegalArgumentException("Invalid encrypted notification credential");
      }
      byte[] iv = Base64.decode(encoded.substring(0, separator), Base64.NO_WRAP);
      byte[] ciphertext = Base64.decode(encoded.substring(separator + 1), Base64.NO_WRAP);
      // GCM uses a 12-byte IV, and the ciphertext includes the 16-byte tag from the 128-bit tag
      // length; a valid 47-byte ASCII credential encrypts to 63 bytes.
      if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 512) {
        throw new IllegalArgumentException("Invalid encrypted notification credential");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          loadSecretKey(),
          new GCMParameterSpec(128, iv));
      // The same server ID must be supplied as AAD as when saving, so an entry copied under
      // another server's key fails authentication with a BadPaddingException subclass and is
      // discarded.
      cipher.updateAAD(serverId.getBytes(StandardCharsets.UTF_8));
      String credential =
          new String(cipher.doFinal(ciphertext), StandardCharsets.US_ASCII);
      if (!InputValidator.isCredential(credential)) {
        throw new IllegalArgumentException("Invalid notification credential");
      }
      return credential;
    } catch (IllegalArgumentException
        | javax.crypto.BadPaddingException
        | javax.crypto.IllegalBlockSizeException error) {
      // The entry is removed before the error is rethrown, so this call fails but the next
      // obtainCredential finds nothing and issues a fresh credential.
      prefs.edit().remove(serverKey(serverId)).commit();
      throw error;
    }
  }

  private void saveCredential(String serverId, String credential)
      throws IOException,
          java.security.InvalidAlgorithmParameterException,
          java.security.InvalidKeyException,
          java.security.KeyStoreException,
          java.security.NoSuchAlgorithmException,
          java.security.NoSuchProviderException,
          java.security.UnrecoverableKeyException,
          java.security.cert.CertificateException,
          javax.crypto.BadPaddingException,
          javax.crypto.IllegalBlockSizeException,
          javax.crypto.NoSuchPaddingException {
    if (!InputValidator.isCredential(credential)) {
      throw new IllegalArgumentException("Invalid notification credential");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, loadSecretKey());
    cipher.updateAAD(serverId.getBytes(StandardCharsets.UTF_8));
    byte[] ciphertext =
        cipher.doFinal(credential.getBytes(StandardCharsets.US_ASCII));
    String encoded =
        Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + "."
            + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    // commit writes synchronously and reports failure, which becomes an exception instead of
    // losing the credential silently.
    if (!prefs.edit().putString(serverKey(serverId), encoded).commit()) {
      throw new IllegalStateException("Unable to persist notification credential");
    }
  }

  void remove(String serverId) {
    // An invalid server ID is ignored rather than raising, and the commit result is not checked.
    if (!OutboxHashes.isUuid(serverId)) {
      return;
    }
    synchronized (lock) {
      prefs.edit().remove(serverKey(serverId)).commit();
    }
  }

  String obtainCredential(String serverId)
      throws IOException,
          java.security.InvalidAlgorithmParameterException,
          java.security.InvalidKeyException,
          java.security.KeyStoreException,
          java.security.NoSuchAlgorithmException,
          java.security.NoSuchProviderException,
          java.security.UnrecoverableKeyException,
          java.security.cert.CertificateException,
          javax.crypto.BadPaddingException,
          javax.crypto.IllegalBlockSizeException,
          javax.crypto.NoSuchPaddingException {
    synchronized (lock) {
      String existing = loadCredential(serverId);
      if (existing != null) {
        return existing;
      }
      // 32 random bytes encode to 43 base64url characters without padding, giving the "tmn_" plus
      // 43 form that InputValidator.isCredential accepts.
      byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      String generated =
          "tmn_"
              + Base64.encodeToString(
                  bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      // Saving happens before returning and under the same lock, so concurrent callers for one
      // server get the same credential; if saving throws, nothing is returned.
      saveCredential(serverId, generated);
      return generated;
    }
  }

  String getCredential(String serverId)
      throws IOException,
          java.security.InvalidAlgorithmParameterException,
          java.security.InvalidKeyException,
          java.security.KeyStoreException,
          java.security.NoSuchAlgorithmException,
          java.security.NoSuchProviderException,
          java.security.UnrecoverableKeyException,
          java.security.cert.CertificateException,
          javax.crypto.BadPaddingException,
          javax.crypto.IllegalBlockSizeException,
          javax.crypto.NoSuchPaddingException {
    synchronized (lock) {
      return loadCredential(serverId);
    }
  }
}
