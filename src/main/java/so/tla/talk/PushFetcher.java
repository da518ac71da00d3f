/*
 * Fetches the details of one push event from the server registered under a server ID and turns
 * them into a PushEvent for display and navigation. fetchEvent checks its inputs, looks the server
 * origin up in the server registry preferences, builds the event URI and calls requestEvent up to
 * three times. requestEvent performs one authenticated HTTPS GET and hands a 200 JSON body to
 * parseEvent, which demands an exact key set and the echoed event ID and kind. Every failure ends
 * in null rather than an exception.
 */
package so.tla.talk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class PushFetcher {
  /**
   * One attempt per entry, sleeping the given milliseconds first: immediately, then after 200 ms,
   * then after 500 ms.
   */
  private static final long[] retryDelays = {0, 200, 500};
  /**
   * Top-level keys every event must have; parseEvent adds "read" only when the response carries
   * it.
   */
  private static final Set allowedKeys =
      so.tla.talk.SetOf6.of(
          "eventId", "kind", "organizationId", "conversation", "message", "notification");

  private static String validateIdentifier(String value, int maxLength)
      throws JSONException {
    if (value == null
        || value.isEmpty()
        || value.length() > maxLength
        || !value.equals(value.trim())) {
      throw new JSONException("Invalid identifier");
    }
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character < 0x20 || character == 0x7f) {
        throw new JSONException("Invalid identifier");
      }
    }
    return value;
  }

  private static String validateText(String value, int maxLength)
      throws JSONException {
    if (value == null
        || value.isEmpty()
        || value.length() > maxLength
        || !value.equals(value.trim())) {
      throw new JSONException("Invalid notification text");
    }
    return value;
  }

  private static boolean isJsonContentType(String contentType) {
    if (contentType == null) {
      return false;
    }
    String mediaType =
        contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    return "application/json".equals(mediaType) || mediaType.endsWith("+json");
  }

  private static PushEvent parseEvent(JSONObject object, String eventId, String mobileKind)
      throws JSONException {
    Set keys = new HashSet(allowedKeys);
    if (object.has("read")) {
      keys.add("read");
    }
    checkKeys(object, keys);
    if (object.has("read") && !(object.get("read") instanceof Boolean)) {
      throw new JSONException("Invalid read status");
    }
    // The response must echo the requested event ID and kind, so a body meant for another event is
    // refused.
    if (!eventId.equals(object.getString("eventId"))
        || !mobileKind.equals(object.getString("kind"))) {
      throw new JSONException("Push identity mismatch");
    }
    String organizationId =
        validateIdentifier(object.getString("organizationId"), 128);
    JSONObject conversation = object.getJSONObject("conversation");
    checkKeys(conversation, PairSets.of("id", "kind"));
    String conversationId =
        validateIdentifier(conversation.getString("id"), 200);
    String conversationKind = conversation.getString("kind");
    if (!"channel".equals(conversationKind)
        && !"direct".equals(conversationKind)
        && !"mail".equals(conversationKind)) {
      throw new JSONException("Invalid conversation kind");
    }
    JSONObject message = object.getJSONObject("message");
    checkKeys(message, PairSets.of("id", "sequence"));
    String messageId = message.getString("id");
    long sequence = message.getLong("sequence");
    PushNavigationStore.EventTarget target =
        new PushNavigationStore.EventTarget(
            organizationId, conversationId, conversationKind, messageId, sequence);
    JSONObject notification = object.getJSONObject("notification");
    checkKeys(notification, PairSets.of("title", "body"));
    String title = validateText(notification.getString("title"), 120);
    String body = validateText(notification.getString("body"), 240);
    return new PushEvent(title, body, target, object.optBoolean("read", false));
  }

  private static String readBody(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[2048];
    int total = 0;
    int count;
    // The total is checked before writing, so a body of 16385 bytes throws once it passes the
    // 16384-byte cap, however it is split across reads.
    while ((count = input.read(buffer)) != -1) {
      total += count;
      if (total > 16384) {
        throw new IOException("Response too large");
      }
      output.write(buffer, 0, count);
    }
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  private static String resolveRelayOrigin(Context context, String serverId)
      throws JSONException {
    SharedPreferences prefs =
        context.getSharedPreferences("ttalk.mobile.server_registry.v1", Context.MODE_PRIVATE);
    JSONArray servers =
        new JSONArray(prefs.getString("servers", "[]"));
    for (int index = 0; index < servers.length(); index++) {
      JSONObject server = servers.getJSONObject(index);
      // optString yields an empty string for a missing serverId, so such entries are skipped; the
      // first match wins.
      if (!serverId.equals(server.optString("serverId"))) {
        continue;
      }
      String origin =
          OutboxHashes.normalizeOrigin(server.getString("serverOrigin"));
      // The stored origin must already be in the form OutboxHashes.normalizeOrigin returns; a
      // differing string is refused rather than rewritten.
      if (!origin.equals(server.getString("serverOrigin"))) {
        throw new JSONException("Non-canonical server origin");
      }
      return origin;
    }
    throw new JSONException("Server not registered");
  }

  // The object must have exactly the given keys, no more and no fewer.
  private static void checkKeys(JSONObject object, Set required) throws JSONException {
    Set keys = new HashSet();
    Iterator iterator = object.keys();
    while (iterator.hasNext()) {
      keys.add(iterator.next());
    }
    if (!keys.equals(required)) {
      throw new JSONException("Unexpected response keys");
    }
  }

  static PushEvent fetchEvent(
      Context context,
      String serverId,
      String eventId,
      String kind,
      String deviceSessionId,
      String credential) {
    if (!InputValidator.isValidPushTarget(serverId, eventId, kind)
        || !OutboxHashes.isUuid(deviceSessionId)
        || !InputValidator.isCredential(credential)) {
      return null;
    }
    try {
      URI uri =
          ApiPaths.toApiUri(
              resolveRelayOrigin(context, serverId),
              "/api/v1/mobile/push-events/" + eventId);
      for (long delay : retryDelays) {
        if (delay > 0) {
          Thread.sleep(delay);
        }
        FetchResult result = requestEvent(uri, eventId, kind, deviceSessionId, credential);
        // Stops on an event or a final failure; only a retryable failure moves on to the next
        // delay, and after the third one the loop falls through to null.
        if (result.event != null || !result.retryable) {
          return result.event;
        }
      }
      return null;
    } catch (InterruptedException error) {
      // Restores the interrupt flag that sleep cleared, so the calling thread still sees the
      // interruption.
      Thread.currentThread().interrupt();
      return null;
    } catch (JSONException | IllegalArgumentException error) {
      return null;
    }
  }

  private static FetchResult requestEvent(
      URI uri,
      String eventId,
      String mobileKind,
      String deviceSessionId,
      String credential) {
    HttpsURLConnection connection = null;
    try {
      URLConnection urlConnection = uri.toURL().openConnection();
      // A URI that does not open an HTTPS connection yields a non-retryable failure before any
      // request is sent.
      if (!(urlConnection instanceof HttpsURLConnection)) {
        return FetchResult.empty();
      }
      connection = (HttpsURLConnection) urlConnection;
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + credential);
      connection.setRequestProperty("X-T-Talk-Device-Session-Id", deviceSessionId);
      connection.setRequestProperty("User-Agent", "T-talk-Android/0.1.26");

      int status = connection.getResponseCode();
      // Redirects are not followed, and any 3xx ends the fetch without retry.
      if (status >= 300 && status < 400) {
        return FetchResult.empty();
      }
      InputStream stream =
          status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) {
        return new FetchResult(null, isRetryableStatus(status));
      }
      // Only a 200 with a JSON content type is parsed; any parse or schema failure is caught below
      // as a non-retryable failure.
      if (status == 200 && isJsonContentType(connection.getContentType())) {
        try {
          JSONObject object = new JSONObject(readBody(stream));
          return new FetchResult(parseEvent(object, eventId, mobileKind), false);
        } finally {
          stream.close();
        }
      }
      // Drain the body so the connection is left in a clean state.
      try {
        readBody(stream);
      } finally {
        stream.close();
      }
      // A 503 or 429 here leads fetchEvent to sleep and try again, while a 401, or a 200 with
      // another content type, gives up.
      return new FetchResult(null, isRetryableStatus(status));
    } catch (IOException | JSONException | IllegalArgumentException error) {
      // Timeouts and other I/O errors, including an oversized body, end the fetch without retry.
      return FetchResult.empty();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  static boolean isRetryableStatus(int status) {
    return status == 404
        || status == 408
        || status == 429
        || status >= 500;
  }

  /**
   * Immutable result of a successful fetch: the validated title and body, the navigation target
   * and the read flag.
   */
  static final class PushEvent {
    final String title;
    final String body;
    final boolean read;
    final PushNavigationStore.EventTarget target;

    PushEvent(String title, String body, PushNavigationStore.EventTarget target, boolean read) {
      this.title = title;
      this.body = body;
      this.target = target;
      this.read = read;
    }
  }

  /**
   * One attempt's outcome: an event, or null with a flag telling fetchEvent whether another
   * attempt may succeed.
   */
  private static final class FetchResult {
    final PushEvent event;
    final boolean retryable;

    FetchResult(PushEvent event, boolean retryable) {
      this.event = event;
      this.retryable = retryable;
    }

    static FetchResult empty() {
      return new FetchResult(null, false);
    }
  }
}
