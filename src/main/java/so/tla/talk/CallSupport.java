package so.tla.talk;

import android.webkit.PermissionRequest;

import java.net.URI;
import java.net.URISyntaxException;

abstract class CallSupport {
	/** A call lives this long past its start or its last sign of life. */
	private static final long CALL_LIFETIME_MS = 60_000L;

	/**
	 * True only for the page's own https origin, not the app's local one, asking for audio or video
	 * capture alone (at least one resource).
	 */
	static boolean isRequestAllowed(String origin, String pageUrl, String localUrl, String[] resources) {
		// A request for no resources is refused.
		if (resources == null || resources.length == 0)
			return false;
		// Any resource other than audio or video capture refuses the whole request.
		for (String resource : resources)
			if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
					&& !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
				return false;
		try {
			// The page origin is rebuilt from scheme, host and port only, so path and query do not
			// affect the match.
			URI page = new URI(pageUrl);
			String pageOrigin = OutboxHashes.normalizeOrigin(
					new URI(page.getScheme(), null, page.getHost(), page.getPort(), null, null, null).toString());
			String requestOrigin = OutboxHashes.normalizeOrigin(origin);
			// The local origin is refused even when the page itself is loaded from it.
			return requestOrigin.equals(pageOrigin) && !requestOrigin.equals(OutboxHashes.normalizeOrigin(localUrl));
		} catch (URISyntaxException | IllegalArgumentException | NullPointerException error) {
			// A malformed, null or non-https URL refuses rather than throws.
			return false;
		}
	}

	/**
	 * The one call that may run: its token and the elapsed-realtime instant it expires at.
	 */
	static final class CallState {
		volatile String token;
		volatile long expiresAt;

		/** Claims the call for the token; false while another live call holds it. */
		synchronized boolean tryStart(String token, long now) {
			// A null token never claims; an expired holder is replaced without tryEnd. Starting at
			// 1,000 ms gives expiresAt 61,000.
			if (token == null || (this.token != null && !isExpired(now)))
				return false;
			this.token = token;
			expiresAt = now + CALL_LIFETIME_MS;
			return true;
		}

		/** Extends the owning token's call. */
		synchronized boolean markAlive(String token, long now) {
			// After expiry even the owner cannot extend; it has to call tryStart again.
			if (token == null || !token.equals(this.token) || isExpired(now))
				return false;
			expiresAt = now + CALL_LIFETIME_MS;
			return true;
		}

		/** Ends the call; only the owning token can. */
		synchronized boolean tryEnd(String token) {
			// Works after expiry as well; only the token has to match.
			if (token == null || !token.equals(this.token))
				return false;
			this.token = null;
			expiresAt = 0;
			return true;
		}

		boolean isExpired(long now) {
			// Expired from the expiresAt instant itself on; after tryEnd, expiresAt 0 reads as
			// expired.
			return now >= expiresAt;
		}
	}
}
