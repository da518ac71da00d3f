package so.tla.talk;

import static org.junit.Assert.*;
import static so.tla.talk.ApiPaths.*;
import static so.tla.talk.AttachmentUtils.*;
import static so.tla.talk.MediaUrls.*;
import static so.tla.talk.CacheKeys.*;
import static so.tla.talk.InputValidator.*;
import static so.tla.talk.OidcCallbacks.*;
import static so.tla.talk.UpdateCrypto.*;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.Test;

public class HelpersTest {
    static final String B = "https://talk.test:8443", U = "0f8fad5b-d9cb-469f-a165-70867728950e", H = UpdateCrypto.sha256Hex(new byte[0]);

    static byte[] bytes(String text) { return text.getBytes(java.nio.charset.StandardCharsets.UTF_8); }

    static void refused(Runnable run) {
        try { run.run(); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void apiUris() {
        assertEquals(URI.create(B + "/api/v1/channels/c1?limit=5"), toApiUri("https://TALK.test:8443/", "/api/v1/channels/c1?limit=5"));
        assertEquals("POST", normalizeMethod(" post "));
        assertTrue(isWriteMethod("PATCH") && !isWriteMethod("DELETE"));
    }

    @Test public void apiPathRules() {
        for (String path : new String[] {"/api/v1/session", "/api/v1/session/", "/api/v1/SESSION", "/api/v1/%73ession", "/api/v2/x", "/api/v1/a/../session", "/api/v1/%2E%2e/x",
                "/api/v1/a%2Fb", "/api/v1/%255c", "/api/v1//x", "/api/v1/a\\b", "/api/v1/a\tb", "//evil.test/api/v1/x", "https://evil.test/api/v1/x", "/api/v1/x#f"})
            refused(() -> toApiUri(B, path));
        refused(() -> toApiUri("http://talk.test", "/api/v1/x"));
        refused(() -> normalizeMethod("HEAD"));
    }

    @Test public void attachments() {
        assertEquals(B + "/api/v1/attachments/" + U, attachmentUri(B, U).toString());
        assertEquals(B + "/api/v1/direct-messages/a%20b%3A%C3%A9~/attachments", conversationAttachmentUri(B, "direct", "a b:\u00e9~").toString());
        assertEquals("re port.pdf", sanitizeFileName("..\\dir/re\u0007 port.pdf "));
        assertEquals("text/html", normalizeMimeType("Text/HTML; charset=utf-8"));
        assertEquals(100L << 20, attachmentSize((double) (100L << 20)));
        assertTrue(isExtensionAllowed("A.PDF", Arrays.asList("png", "pdf")));
        assertEquals(100L << 20, maxFileSizeBytes(100));
    }

    @Test public void attachmentRules() {
        for (String id : new String[] {null, U.toUpperCase()}) refused(() -> attachmentUri(B, id));
        for (String id : new String[] {"a/b", "a\\b", "a%2e", " a"}) refused(() -> conversationAttachmentUri(B, "channel", id));
        refused(() -> conversationAttachmentUri(B, "group", "a"));
        for (Object size : new Object[] {12.5, Double.NaN, 0, (100L << 20) + 1, "5"}) refused(() -> attachmentSize(size));
        for (String name : new String[] {null, "dir/", "a/..", " \u0001 "}) refused(() -> sanitizeFileName(name));
        assertEquals("application/octet-stream", normalizeMimeType("text"));
        assertFalse(isExtensionAllowed("a.pdf", Arrays.asList("PDF")) || isExtensionAllowed("a.pdf", Arrays.asList()));
        assertTrue(isExtensionAllowed("a", Arrays.asList("*")));
        for (Integer size : new Integer[] {null, 0, 101}) refused(() -> maxFileSizeBytes(size));
    }

    @Test public void mediaUrls() {
        assertEquals(B + "/api/v1/users/u%3A1%20%C3%A9/avatar?size=small", avatarUrl(B, "u:1 \u00e9").toString());
        assertEquals(B + "/api/v1/teams/t%201/logo", teamLogoUrl(B, "t 1").toString());
        assertEquals(B + "/api/v1/custom-emojis/" + U + "/image", customEmojiUrl(B, U).toString());
        assertTrue(matchesImageSignature(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, "image/png"));
        assertTrue(matchesImageSignature(bytes("GIF89a"), "image/gif") && matchesImageSignature(bytes("RIFF0000WEBP"), "image/webp"));
        assertTrue(matchesImageSignature(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}, "image/jpeg"));
        assertEquals("image/png", normalizeImageMimeType("Image/PNG; q=1", false));
    }

    @Test public void mediaRules() {
        refused(() -> customEmojiUrl(B, U.toUpperCase()));
        refused(() -> teamLogoUrl(B, "t\n"));
        assertFalse(matchesImageSignature(bytes("GIF89a"), "image/png") || matchesImageSignature(bytes("RIFF0000WEB"), "image/webp"));
        assertNull(normalizeImageMimeType("image/gif", false));
        assertEquals("image/gif", normalizeImageMimeType("image/gif", true));
        assertTrue(isValidThumbnailSize(512, 512) && !isValidThumbnailSize(513, 1) && isValidImageSize(6000, 4000) && !isValidImageSize(8192, 8192));
    }

    @Test public void cacheKeys() {
        assertEquals("8f799bb3ce61a3257e6f1e6cbb49284a138880e63c3838ff58c9a6e7628d8c58", serverCacheKey(U));
        assertEquals(UpdateCrypto.sha256Hex(bytes("entry\0k\0workspace-v1")), entryKey("k"));
        assertEquals(UpdateCrypto.sha256Hex(bytes("scope\0" + U + "\0o\0u\0a")), scopeKey(U, "o", "u", "a"));
        assertArrayEquals(bytes("t-talk/mobile-cache/v1\0" + U + "\0o\0u\0a\0workspace"), cacheKeyInput(U, "o", "u", "a"));
        assertTrue(isValidEntry(U, "o", "u", "a", 2, 1) && !isValidEntry(U, "o", "u", "a", 1, 1));
        assertFalse(isValidScope(U.toUpperCase(), "o", "u", "a") || isValidScope(U, "o", "", "a"));
        assertTrue(isValidPayload(new byte[2]) && isValidPayload(new byte[1 << 20]));
        assertFalse(isValidPayload(new byte[1]) || isValidPayload(new byte[(1 << 20) + 1]));
    }

    @Test public void inputValidator() {
        assertEquals("{\"appInstallationId\":\"" + U + "\",\"deviceSessionId\":\"" + U + "\",\"environment\":\"production\","
                + "\"platform\":\"android\",\"providerToken\":\"tok:en_12-\"}", buildRegistrationBody(U, U, "production", "tok:en_12-"));
        assertEquals("push:" + U, parseDismissAction("dismiss:push:" + U + ":" + U.replace('f', 'e'), "system"));
        assertEquals(URI.create("https://relay.test/v1/registrations"), resolveRegistrationUri(" https://Relay.TEST:443/ ", "https://relay.test"));
    }

    @Test public void inputRules() {
        for (String[] args : new String[][] {{U, "staging", "token1234"}, {U.toUpperCase(), "development", "token1234"}, {U, "production", "tok\"en1234"}})
            refused(() -> buildRegistrationBody(args[0], U, args[1], args[2]));
        for (String action : new String[] {null, "dismiss:push:" + U + ":", "dismiss:chat:" + U + ":" + U,
                "undo:mail:" + U + ":" + U, "dismiss:mail:" + U + ":x"})
            assertNull(parseDismissAction(action, "system"));
        assertNull(parseDismissAction("dismiss:mail:" + U + ":" + U, "message"));
        assertEquals(URI.create("https://relay.test:8443"), normalizeRelayUrl("https://relay.test:8443/"));
        for (String url : new String[] {null, "http://relay.test", "https://u@relay.test", "https://relay.test/v1", "https://relay.test/?a", "https://relay.test#f"})
            refused(() -> normalizeRelayUrl(url));
        refused(() -> resolveRegistrationUri("https://relay.test", "https://relay.test:8443"));
    }

    @Test public void oidcAuthorizeUri() {
        String challenge = encodeBase64Url(new byte[32]), state = challenge.replace('A', 'b');
        assertEquals(B + "/api/v1/mobile/oidc/authorize?codeChallenge=" + challenge + "&appState=" + state,
                buildAuthorizeUri("https://TALK.test:8443/", challenge, state).toString());
        refused(() -> buildAuthorizeUri(B, challenge.substring(1), state));
        refused(() -> buildAuthorizeUri(B, challenge, state + "&x"));
    }

    @Test public void updateSignatureVerifies() throws Exception {
        var generator = new Ed25519KeyPairGenerator();
        generator.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
        var pair = generator.generateKeyPair();
        byte[] key = ((Ed25519PublicKeyParameters) pair.getPublic()).getEncoded(), message = bytes("update 0.1.26");
        var signer = new Ed25519Signer();
        signer.init(true, pair.getPrivate());
        signer.update(message, 0, message.length);
        String k = encodeBase64Url(key), hash = UpdateCrypto.sha256Hex(key), m = encodeBase64Url(message);
        String signature = encodeBase64Url(signer.generateSignature());
        assertTrue(verifySignature(k, hash, m, signature));
        assertFalse(verifySignature(k, hash, encodeBase64Url(bytes("update 0.1.27")), signature));
        assertFalse(verifySignature(k, H, m, signature));
        assertFalse(verifySignature(k, hash, m, signature.substring(4)));
    }

    static void payload(long min, String apk, long size, String key, String at) {
        validateUpdatePayload("0.1.26", 126, min, apk, size, key, H, at);
    }

    @Test public void updatePayloadAndBase64() {
        String apk = "T-talk-0.1.26-126-android.apk", at = "2025-01-31T23:59:59.000Z";
        payload(1, apk, 100 << 10, H, at);
        refused(() -> payload(1, "T-talk-0.1.26-125-android.apk", 100 << 10, H, at));
        refused(() -> payload(127, apk, 100 << 10, H, at));
        refused(() -> payload(1, apk, (100 << 10) - 1, H, at));
        refused(() -> payload(1, apk, 100 << 20, H.toUpperCase(), at));
        refused(() -> payload(1, apk, 100 << 20, H, "2025-02-30T00:00:00.000Z"));
        assertEquals("-_8", encodeBase64Url(new byte[] {(byte) 0xfb, (byte) 0xff}));
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff, 0}, decodeBase64Url("-_8A"));
        for (String text : new String[] {null, "", "A", "-_9", "-_8=", "AAAAA", "QR"}) refused(() -> decodeBase64Url(text));
    }
}
