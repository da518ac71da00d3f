/*
 * Validates Android update metadata and its Ed25519 signature using strict formats throughout.
 * validateUpdatePayload checks the version, the build range, the exact expected APK name, size
 * bounds, two lowercase SHA-256 hex digests and a UTC millisecond timestamp. verifySignature
 * decodes the base64url key, message and signature, pins the key by its SHA-256 and verifies with
 * Bouncy Castle. The base64url codec accepts only unpadded canonical input, so each byte string
 * has exactly one accepted encoding.
 */
package so.tla.talk;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Helpers for validating signed Android update payloads. */
abstract class UpdateCrypto {
	/**
	 * Lowercase only, so digests from sha256Hex match but uppercase hex does not.
	 */
	private static final Pattern sha256Pattern=Pattern.compile("^[a-f0-9]{64}$");
	private static final Pattern apkNamePattern=Pattern.compile("^[A-Za-z0-9._-]+\\.apk$");
	/**
	 * Checks shape only; isValidIsoTimestamp also parses the value to reject impossible field
	 * values.
	 */
	private static final Pattern timestampPattern=Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z$");
	private static final char[] base64UrlAlphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	/** Builds the expected APK file name from version and build code. */
	static String buildApkFileName(String version, long buildCode) {
		// Build codes must lie in 1..2,100,000,000; the version format is left to OutboxHashes.
		if(!OutboxHashes.isValidVersion(version)||buildCode<1||buildCode>2_100_000_000L) throw new IllegalArgumentException("Android update version is invalid");
		return "T-talk-"+version+"-"+buildCode+"-android.apk";
	}

	static String buildUpdateUrlPath(String artifactName) {
		if(!isValidArtifactName(artifactName)) throw new IllegalArgumentException("Android update artifact is invalid");
		return "/api/v1/mobile/android/updates/"+artifactName;
	}

	static byte[] decodeBase64Url(String value) {
		// A length of 4n+1 leaves a final six bits, too few for a byte, so it cannot be valid;
		// padding '=' fails later as an unknown character.
		if(value==null||value.isEmpty()||value.length()%4==1) throw new IllegalArgumentException("Invalid base64url");
		java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream(value.length()*3/4);
		int buffer=0, bits=0;
		for(int index=0;index<value.length();index++) {
			int next=base64UrlValue(value.charAt(index));
			if(next<0) throw new IllegalArgumentException("Invalid base64url");
			buffer=(buffer<<6)|next; bits+=6;
			// Each full byte is written as soon as eight bits are buffered, and the leftover low
			// bits are kept. For "QQ": 16, then 1040 with twelve bits; it writes 1040>>4 = 65 and
			// keeps 1040&15 = 0.
			if(bits>=8) { bits-=8; out.write((buffer>>bits)&0xff); buffer&=bits==0?0:(1<<bits)-1; }
		}
		// With "QR" the four unused bits hold 1, so it fails, while "QQ" passes.
		if(bits>0&&(buffer&((1<<bits)-1))!=0) throw new IllegalArgumentException("Non-canonical base64url"); // Canonical zero padding only.
		byte[] decoded=out.toByteArray();
		// Re-encoding and comparing ensures the input is exactly what encodeBase64Url would
		// produce.
		if(!encodeBase64Url(decoded).equals(value)) throw new IllegalArgumentException("Non-canonical base64url");
		return decoded;
	}

	private static int base64UrlValue(char ch) {
		if(ch>='A'&&ch<='Z') return ch-'A'; if(ch>='a'&&ch<='z') return ch-'a'+26; if(ch>='0'&&ch<='9') return ch-'0'+52;
		if(ch=='-') return 62; if(ch=='_') return 63; return -1;
	}

	static String encodeBase64Url(byte[] bytes) {
		StringBuilder out=new StringBuilder((bytes.length*4+2)/3); int buffer=0, bits=0;
		// Only the pending low bits are ever read, so higher bits shifted out of the int do no
		// harm.
		for(byte raw:bytes) { buffer=(buffer<<8)|(raw&0xff); bits+=8; while(bits>=6) { bits-=6; out.append(base64UrlAlphabet[(buffer>>bits)&63]); } }
		// A trailing partial group is filled with zero bits and no '=' is written; the single byte
		// 65 yields Q, then (65<<4)&63 = 16, giving "QQ".
		if(bits>0) out.append(base64UrlAlphabet[(buffer<<(6-bits))&63]);
		return out.toString();
	}

	static String sha256Hex(byte[] bytes) {
		try {
			byte[] digest=MessageDigest.getInstance("SHA-256").digest(bytes);
			StringBuilder out=new StringBuilder(64);
			// Two lowercase hex digits per byte give the 64-character form that sha256Pattern
			// accepts.
			for(byte value:digest) out.append(String.format(Locale.ROOT,"%02x",value & 0xff));
			return out.toString();
		} catch(NoSuchAlgorithmException error) { throw new IllegalStateException("SHA-256 is unavailable",error); }
	}

	static boolean isValidArtifactName(String value) {
		// Limits names to 128 characters of letters, digits, dot, underscore or hyphen ending in
		// .apk, which also keeps slashes out of the path built by buildUpdateUrlPath.
		return value!=null&&value.length()<=128&&apkNamePattern.matcher(value).matches();
	}

	static boolean isValidSha256Hex(String value) { return value!=null&&sha256Pattern.matcher(value).matches(); }
	static boolean isValidIsoTimestamp(String value){
		if(value==null||!timestampPattern.matcher(value).matches()) return false;
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT);
		format.setLenient(false); format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Non-lenient parsing rejects values such as month 13 that the pattern lets through, and
		// the position check requires the whole string to be consumed.
		ParsePosition position=new ParsePosition(0); return format.parse(value,position)!=null&&position.getIndex()==value.length();
	}

	static void validateUpdatePayload(String version,long buildCode,long minBuild,String artifactName,long size,
			String publicKeySha256,String signedMessageSha256,String expiresAtUtc) {
		// Short-circuiting checks version and build code before buildApkFileName runs, so that
		// call does not throw here; size must be from 102,400 to 104,857,600 bytes.
		if(!OutboxHashes.isValidVersion(version)||buildCode<1||buildCode>2_100_000_000L||minBuild<1||
				minBuild>buildCode||!buildApkFileName(version,buildCode).equals(artifactName)||
				size<100*1024L||size>100*1024*1024L||!isValidSha256Hex(publicKeySha256)||
				!isValidSha256Hex(signedMessageSha256)||!isValidIsoTimestamp(expiresAtUtc)) {
			throw new IllegalArgumentException("Android update payload is invalid");
		}
	}

	/** Verifies the signature over the signed message with the given public key; expiry is not checked here. */
	static boolean verifySignature(String encodedPublicKey,String expectedPublicKeySha256,
			String encodedSignedMessage,String encodedSignature) throws IOException {
		// Malformed base64url in any argument surfaces as IllegalArgumentException and is reported
		// as false.
		try {
			byte[] publicKey=decodeBase64Url(encodedPublicKey), signedMessage=decodeBase64Url(encodedSignedMessage);
			byte[] signature=decodeBase64Url(encodedSignature);
			// Ed25519 keys are 32 bytes and signatures 64 bytes; the message must be 1 to 16,384
			// bytes, and the key's SHA-256 must equal the expected lowercase hex.
			if(publicKey.length!=32||signature.length!=64||signedMessage.length==0||signedMessage.length>16*1024||
					!sha256Hex(publicKey).equals(expectedPublicKeySha256)) return false;
			// init(false, ...) puts the signer in verification mode, reading the raw key from
			// offset 0.
			org.bouncycastle.crypto.signers.Ed25519Signer verifier=new org.bouncycastle.crypto.signers.Ed25519Signer(); verifier.init(false,new org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(publicKey,0));
			verifier.update(signedMessage,0,signedMessage.length); return verifier.verifySignature(signature);
		} catch(IllegalArgumentException error) { return false; }
	}
}
