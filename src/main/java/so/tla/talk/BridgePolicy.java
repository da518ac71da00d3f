/*
 * Decides which bridge calls a web page may make into the native App and MobileAuth services, and
 * tracks outstanding callback registrations under random keys. isAllowed is a pure check over five
 * inputs: the caller's origin, whether the caller is a trusted top-level frame, the service,
 * operation and event name, and the origin of the active session. PendingRequests holds up to 512
 * PendingRequest records in a concurrent map under UUID keys. findKey lets a caller spot an
 * existing registration for the same listener before adding another.
 */
package so.tla.talk;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

abstract class BridgePolicy {
	static boolean isAllowed(String serverOrigin, boolean trustedTopLevel, String service, String operation,
			String eventName, String currentServerOrigin) {
		// A call not from a trusted top-level frame, or with a missing origin, service or
		// operation, is refused before any origin check; only eventName may be null.
		if (!trustedTopLevel || serverOrigin == null || service == null || operation == null)
			return false;
		// This exact origin is allowed every service and operation, skipping all the lists below.
		if ("https://localhost".equals(serverOrigin))
			return true;
		if (!serverOrigin.startsWith("https://"))
			return false;
		if ("App".equals(service)) {
			if ("getState".equals(operation))
				return true;
			// Listener calls pass only for the four named events; a null event name fails every
			// equals and is refused.
			return ("addListener".equals(operation) || "removeListener".equals(operation)) && (
					"backButton".equals(eventName) || "appStateChange".equals(eventName) || "pause".equals(eventName)
							|| "resume".equals(eventName));
		}
		if (!"MobileAuth".equals(service))
			return false;
		switch (operation) {
		case "hasPushNavigation":
		case "returnToBootstrap":
			return true;
		case "addListener":
		case "removeListener":
			return "pushNavigationAvailable".equals(eventName);
		case "getSessionState":
		case "requestJson":
		case "flushQueuedMessages":
		case "sendOrQueueMessage":
		case "downloadAttachment":
		case "shareAttachment":
		case "acknowledgeFailedMessage":
		case "completePushNavigation":
		case "switchTeam":
		case "logout":
			// Session-bound operations are only allowed from the currently active server origin.
			return serverOrigin.equals(currentServerOrigin);
		default:
			return false;
		}
	}

	static final class PendingRequests {
		private final Map<String, PendingRequest> entries = new ConcurrentHashMap<String, PendingRequest>();

		synchronized String register(PendingRequest request) {
			// When 512 entries are held the caller gets null instead of a key. The method is
			// synchronized so two registrations cannot both pass the size check at 511 and push
			// the map to 513.
			if (entries.size() >= 512)
				return null;
			String key = UUID.randomUUID().toString();
			entries.put(key, request);
			return key;
		}

		PendingRequest get(String key) {
			return entries.get(key);
		}

		void remove(String key) {
			entries.remove(key);
		}

		/**
		 * Linear scan to find an existing request for the same origin, service, event name and
		 * callback ID. The event name may be null, so it is compared null-safely.
		 */
		String findKey(String origin, String service, String eventName, String callbackId) {
			for (Map.Entry<String, PendingRequest> entry : entries.entrySet()) {
				PendingRequest request = entry.getValue();
				if (origin.equals(request.origin) && service.equals(request.service)
						&& Objects.equals(eventName, request.eventName) && request.callbackId.equals(callbackId))
					return entry.getKey();
			}
			return null;
		}

		void clear() {
			entries.clear();
		}
	}

	static final class PendingRequest {
		final String callbackId;
		final String origin;
		final String service;
		final String eventName;
		final Object callback;

		PendingRequest(String callbackId, String origin, String service, String eventName, Object callback) {
			this.callbackId = callbackId;
			this.origin = origin;
			this.service = service;
			this.eventName = eventName;
			this.callback = callback;
		}
	}
}
