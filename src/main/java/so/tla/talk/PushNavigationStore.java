/*
 * Persists push-driven navigation state in one private SharedPreferences file. Pending events are
 * keyed "pending.<serverId>.<hashed eventId>", and dismissal times sit under the matching
 * "dismissed." key. Per-server push registrations live under "server.<serverId>", beside one
 * "active_navigation" copy and an installation ID. Reads and writes of the file take the static
 * LOCK, shared by all instances. An event enters through enqueueEvent (no target) or storeEvent
 * (with a target). getPendingEvent then copies it into active_navigation, and completeNavigation
 * removes both. Stored JSON is re-validated by parseEvent on each read, so callers only receive
 * well-formed, recent events.
 */
package so.tla.talk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PushNavigationStore {
	private static final String PREFS = "ttalk.mobile.push.v1";
	private static final int MAX_PENDING_EVENTS = 128;
	/**
	 * Seven days, 604,800,000 ms; parseEvent rejects events received earlier than now minus this.
	 */
	private static final long MAX_EVENT_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
	/**
	 * Five minutes, 300,000 ms, of tolerated clock skew for a receivedAt in the future.
	 */
	private static final long MAX_FUTURE_SKEW_MS = 5L * 60L * 1000L;
	/**
	 * Two days, 172,800,000 ms, after which a dismissal no longer counts and markDismissed prunes
	 * it.
	 */
	private static final long DISMISSAL_TTL_MS = 2L * 24L * 60L * 60L * 1000L;
	/**
	 * Static so that separate instances over the same preferences file still serialise their
	 * read-modify-write sequences.
	 */
	private static final Object LOCK = new Object();

	private final SharedPreferences prefs;

	PushNavigationStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static boolean hasRegistration(Context context, String serverId) {
		// Requires both a stored credential in EncryptedCredentialStore and a valid registration
		// here. getRegistration deletes a malformed registration as a side effect.
		return OutboxHashes.isUuid(serverId)
				&& EncryptedCredentialStore.hasCredential(context, serverId)
				&& new PushNavigationStore(context).getRegistration(serverId) != null;
	}

	private static String dismissedKey(String serverId, String eventId) {
		// Reuses pendingKey so dismissal keys get the same validation and hashing:
		// "pending.<id>.<hash>" becomes "dismissed.<id>.<hash>", and invalid IDs throw
		// IllegalArgumentException.
		return "dismissed." + pendingKey(serverId, eventId).substring("pending.".length());
	}

	static final class NavigationEvent {
		final String serverId;
		final String eventId;
		final String kind;
		final long receivedAt;
		final EventTarget target;

		NavigationEvent(String serverId, String eventId, String kind, long receivedAt, EventTarget target) {
			this.serverId = serverId;
			this.eventId = eventId;
			this.kind = kind;
			this.receivedAt = receivedAt;
			this.target = target;
		}
	}

	static final class EventTarget {
		final String organizationId;
		final String conversationId;
		final String conversationKind;
		final String messageId;
		final long messageSequence;

		EventTarget(String organizationId, String conversationId, String conversationKind, String messageId,
				long messageSequence) {
			this.organizationId = organizationId;
			this.conversationId = conversationId;
			this.conversationKind = conversationKind;
			this.messageId = messageId;
			this.messageSequence = messageSequence;
		}
	}

	static final class PushRegistration {
		final String deviceSessionId;
		final String providerTokenDigest;
		final String deviceName;

		PushRegistration(String deviceSessionId, String providerTokenDigest, String deviceName) {
			this.deviceSessionId = deviceSessionId;
			this.providerTokenDigest = providerTokenDigest;
			this.deviceName = deviceName;
		}
	}

	private static final class PendingEntry {
		final String key;
		final NavigationEvent event;

		PendingEntry(String key, NavigationEvent event) {
			this.key = key;
			this.event = event;
		}
	}

	private static String serializeEvent(NavigationEvent event) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("serverId", event.serverId);
		object.put("eventId", event.eventId);
		object.put("kind", event.kind);
		object.put("receivedAt", event.receivedAt);
		// A null target is left out entirely, which is why parseEvent expects four keys without a
		// target and five with one.
		if (event.target != null) {
			JSONObject target = new JSONObject();
			target.put("organizationId", event.target.organizationId);
			target.put("conversationId", event.target.conversationId);
			target.put("conversationKind", event.target.conversationKind);
			target.put("messageId", event.target.messageId);
			target.put("messageSequence", event.target.messageSequence);
			object.put("target", target);
		}
		return object.toString();
	}

	private static NavigationEvent parseEvent(String value, long now) {
		if (value == null)
			return null;
		try {
			JSONObject object = new JSONObject(value);
			// Exact key counts reject entries with extra or missing fields before any individual
			// lookup.
			if (object.length() != (object.has("target") ? 5 : 4))
				throw new JSONException("Unexpected pending event keys");
			EventTarget target = null;
			if (object.has("target")) {
				JSONObject targetObject = object.getJSONObject("target");
				if (targetObject.length() != 5)
					throw new JSONException("Unexpected target keys");
				target = new EventTarget(
						targetObject.getString("organizationId"),
						targetObject.getString("conversationId"),
						targetObject.getString("conversationKind"),
						targetObject.getString("messageId"),
						targetObject.getLong("messageSequence"));
				if (!isValidTarget(target))
					throw new JSONException("Invalid target");
			}
			NavigationEvent event = new NavigationEvent(
					object.getString("serverId"),
					object.getString("eventId"),
					object.getString("kind"),
					object.getLong("receivedAt"),
					target);
			// Time window example: with now = 1,000,000,000,000, receivedAt must lie between
			// 999,395,200,000 and 1,000,000,300,000 inclusive. Anything outside that range, or
			// zero or negative, reads as no event.
			if (!InputValidator.isValidPushTarget(event.serverId, event.eventId, event.kind)
					|| event.receivedAt <= 0 || event.receivedAt > now + MAX_FUTURE_SKEW_MS
					|| event.receivedAt < now - MAX_EVENT_AGE_MS)
				throw new JSONException("Invalid pending event state");
			return event;
		} catch (JSONException ignored) {
			return null;
		}
	}

	// Collects valid pending events and schedules removal of malformed or mismatched entries on the editor.
	private List<PendingEntry> collectPending(long now, SharedPreferences.Editor editor) {
		List<PendingEntry> entries = new ArrayList<PendingEntry>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			if (!key.startsWith("pending."))
				continue;
			// Non-string values under the pending prefix cannot be events and are removed.
			if (!(entry.getValue() instanceof String)) {
				editor.remove(key);
				continue;
			}
			NavigationEvent event = parseEvent((String) entry.getValue(), now);
			// The key must equal the one recomputed from the event's own IDs, so an event stored
			// under some other key is dropped.
			if (event == null || !key.equals(pendingKey(event.serverId, event.eventId))) {
				editor.remove(key);
				continue;
			}
			entries.add(new PendingEntry(key, event));
		}
		return entries;
	}

	private static String pendingKey(String serverId, String eventId) {
		if (!OutboxHashes.isUuid(serverId) || !InputValidator.isIdentifier(eventId))
			throw new IllegalArgumentException("Invalid pending event key");
		// The event ID enters the key only through InputValidator.sha256Hex, never in raw form.
		return "pending." + serverId + "." + InputValidator.sha256Hex(eventId);
	}

	private static String registrationKey(String serverId) {
		if (!OutboxHashes.isUuid(serverId))
			throw new IllegalArgumentException("Invalid server ID");
		return "server." + serverId;
	}

	String getInstallationId() {
		synchronized (LOCK) {
			String value = prefs.getString("app_installation_id", null);
			// A stored value is reused only if it is a UUID. Anything else is replaced, and the
			// new ID must persist or the call throws.
			if (OutboxHashes.isUuid(value))
				return value;
			String installationId = java.util.UUID.randomUUID().toString();
			if (!prefs.edit().putString("app_installation_id", installationId).commit())
				throw new IllegalStateException("Unable to persist app installation identity");
			return installationId;
		}
	}

	boolean enqueueEvent(String serverId, String eventId, String kind) {
		if (!InputValidator.isValidPushTarget(serverId, eventId, kind))
			return false;
		long now = System.currentTimeMillis();
		try {
			// An enqueue always starts without a target and with receivedAt set to now, replacing
			// any stored version of the same event.
			NavigationEvent event = new NavigationEvent(serverId, eventId, kind, now, null);
			synchronized (LOCK) {
				SharedPreferences.Editor editor = prefs.edit();
				List<PendingEntry> entries = collectPending(now, editor);
				String key = pendingKey(serverId, eventId);
				// Removing the same key first keeps a re-enqueue from counting against the limit
				// or being evicted as the oldest.
				entries.removeIf(entry -> entry.key.equals(key));
				// Drop the oldest events to stay below the limit.
				entries.sort(Comparator.comparingLong(entry -> entry.event.receivedAt));
				// Evicts until fewer than 128 remain, so adding this event leaves at most 128. For
				// example, with 128 valid entries, one is removed and the new event brings the
				// count back to 128.
				while (entries.size() >= MAX_PENDING_EVENTS)
					editor.remove(entries.remove(0).key);
				editor.putString(key, serializeEvent(event));
				// A single commit applies the cleanup of bad entries, the evictions and the new
				// event together.
				return editor.commit();
			}
		} catch (JSONException ignored) {
			return false;
		}
	}

	boolean storeEvent(String serverId, String eventId, String kind, EventTarget target) {
		if (!InputValidator.isValidPushTarget(serverId, eventId, kind) || !isValidTarget(target))
			return false;
		long now = System.currentTimeMillis();
		synchronized (LOCK) {
			String key = pendingKey(serverId, eventId);
			NavigationEvent current = parseEvent(prefs.getString(key, null), now);
			// Keeps the original receipt time when a valid pending copy exists, so adding a target
			// does not extend the event's seven-day lifetime; otherwise the time starts at now.
			long receivedAt = current != null ? current.receivedAt : now;
			try {
				NavigationEvent event = new NavigationEvent(serverId, eventId, kind, receivedAt, target);
				// Only this key is written; pruning and the 128-event cap are applied by
				// enqueueEvent.
				return prefs.edit().putString(key, serializeEvent(event)).commit();
			} catch (JSONException ignored) {
				return false;
			}
		}
	}

	NavigationEvent getPendingEvent(String serverId, String eventId, String kind) {
		if (!InputValidator.isValidPushTarget(serverId, eventId, kind))
			return null;
		long now = System.currentTimeMillis();
		synchronized (LOCK) {
			String encoded = prefs.getString(pendingKey(serverId, eventId), null);
			NavigationEvent event = parseEvent(encoded, now);
			// An unreadable, expired or mismatching entry is deleted, so later lookups for it
			// return null straight away.
			if (event == null || !serverId.equals(event.serverId) || !eventId.equals(event.eventId)
					|| !kind.equals(event.kind)) {
				prefs.edit().remove(pendingKey(serverId, eventId)).commit();
				return null;
			}
			// The raw stored string, including any target, becomes the active navigation; if that
			// write fails the event is not returned.
			if (!prefs.edit().putString("active_navigation", encoded).commit())
				return null;
			return event;
		}
	}

	NavigationEvent getActiveEvent() {
		long now = System.currentTimeMillis();
		synchronized (LOCK) {
			NavigationEvent active = parseEvent(prefs.getString("active_navigation", null), now);
			if (active == null) {
				prefs.edit().remove("active_navigation").commit();
				return null;
			}
			NavigationEvent pending = parseEvent(prefs.getString(pendingKey(active.serverId, active.eventId), null),
					now);
			// The active copy stays valid only while its pending entry exists and matches.
			// Removing the pending entry, for example by eviction in enqueueEvent, therefore also
			// ends the active navigation here.
			if (pending == null || !active.serverId.equals(pending.serverId)
					|| !active.eventId.equals(pending.eventId) || !active.kind.equals(pending.kind)) {
				prefs.edit().remove("active_navigation").commit();
				return null;
			}
			return active;
		}
	}

	boolean completeNavigation(String serverId, String eventId) {
		if (!OutboxHashes.isUuid(serverId) || !InputValidator.isIdentifier(eventId))
			return false;
		synchronized (LOCK) {
			NavigationEvent active = parseEvent(prefs.getString("active_navigation", null), System.currentTimeMillis());
			// Only the currently active event can be completed; kind is not compared.
			if (active == null || !serverId.equals(active.serverId) || !eventId.equals(active.eventId))
				return false;
			// The active copy and its pending entry are removed in one commit.
			return prefs.edit().remove("active_navigation").remove(pendingKey(serverId, eventId)).commit();
		}
	}

	boolean isDismissed(String serverId, String eventId) {
		synchronized (LOCK) {
			long dismissedAt = prefs.getLong(dismissedKey(serverId, eventId), 0);
			long now = System.currentTimeMillis();
			// A missing key reads as 0, meaning not dismissed. A dismissal at T still counts at T
			// + 172,800,000 but not one millisecond later.
			return dismissedAt > 0 && dismissedAt >= now - DISMISSAL_TTL_MS;
		}
	}

	boolean markDismissed(String serverId, String eventId) {
		synchronized (LOCK) {
			long now = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			// Each new dismissal first prunes expired or non-Long dismissal entries; apart from
			// clearServer, this is where old dismissals are removed.
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
				if (entry.getKey().startsWith("dismissed.")
						&& (!(entry.getValue() instanceof Long)
								|| (Long) entry.getValue() < now - DISMISSAL_TTL_MS))
					editor.remove(entry.getKey());
			editor.putLong(dismissedKey(serverId, eventId), now);
			return editor.commit();
		}
	}

	PushRegistration getRegistration(String serverId) {
		synchronized (LOCK) {
			String value = prefs.getString(registrationKey(serverId), null);
			if (value == null)
				return null;
			try {
				JSONObject object = new JSONObject(value);
				// Exactly the three written fields must be present; any failure deletes the
				// registration and returns null.
				if (object.length() != 3)
					throw new JSONException("Unexpected registration keys");
				PushRegistration registration = new PushRegistration(
						object.getString("deviceSessionId"),
						object.getString("providerTokenDigest"),
						object.getString("deviceName"));
				// providerTokenDigest must be 64 lowercase hex characters, and deviceName
				// non-blank and at most 120 characters, the same rules saveRegistration applies.
				if (!OutboxHashes.isUuid(registration.deviceSessionId)
						|| !registration.providerTokenDigest.matches("^[a-f0-9]{64}$")
						|| registration.deviceName.isBlank()
						|| registration.deviceName.length() > 120)
					throw new JSONException("Invalid registration state");
				return registration;
			} catch (JSONException ignored) {
				prefs.edit().remove(registrationKey(serverId)).commit();
				return null;
			}
		}
	}

	void saveRegistration(String serverId, String deviceSessionId, String providerTokenDigest, String deviceName)
			throws JSONException {
		// Validation runs before anything is written, so an invalid registration never reaches
		// storage; a failed commit throws instead of returning false.
		if (!OutboxHashes.isUuid(serverId) || !OutboxHashes.isUuid(deviceSessionId)
				|| providerTokenDigest == null || !providerTokenDigest.matches("^[a-f0-9]{64}$")
				|| deviceName == null || deviceName.isBlank() || deviceName.length() > 120)
			throw new IllegalArgumentException("Invalid push registration state");
		JSONObject object = new JSONObject();
		object.put("deviceSessionId", deviceSessionId);
		object.put("providerTokenDigest", providerTokenDigest);
		object.put("deviceName", deviceName);
		synchronized (LOCK) {
			if (!prefs.edit().putString(registrationKey(serverId), object.toString()).commit())
				throw new IllegalStateException("Unable to persist push registration state");
		}
	}

	void clearServer(String serverId) {
		if (!OutboxHashes.isUuid(serverId))
			return;
		synchronized (LOCK) {
			SharedPreferences.Editor editor = prefs.edit().remove(registrationKey(serverId));
			// Both prefixes end in '.', so only keys of this exact server ID match.
			for (String key : prefs.getAll().keySet())
				if (key.startsWith("pending." + serverId + ".")
						|| key.startsWith("dismissed." + serverId + "."))
					editor.remove(key);
			NavigationEvent active = parseEvent(prefs.getString("active_navigation", null), System.currentTimeMillis());
			// An unreadable active copy is removed as well, since its server cannot be determined.
			if (active == null || serverId.equals(active.serverId))
				editor.remove("active_navigation");
			editor.commit();
		}
	}

	Set<String> getServerIds() {
		synchronized (LOCK) {
			Set<String> keys = new HashSet<String>();
			for (String key : prefs.getAll().keySet()) {
				// Lists servers that have a registration key, including ones whose stored value is
				// malformed, because the value is not parsed here.
				if (!key.startsWith("server."))
					continue;
				String serverId = key.substring("server.".length());
				if (OutboxHashes.isUuid(serverId))
					keys.add(serverId);
			}
			return keys;
		}
	}

	private static boolean isValidTarget(EventTarget target) {
		// organizationId may be up to 128 characters and conversationId up to 200. The kind must
		// be one of three values, and messageSequence must run from 1 to 9007199254740991.
		if (target == null || !isValidText(target.organizationId, 128) || !isValidText(target.conversationId, 200)
				|| !("channel".equals(target.conversationKind) || "direct".equals(target.conversationKind)
						|| "mail".equals(target.conversationKind))
				|| target.messageSequence <= 0 || target.messageSequence > 9007199254740991L)
			return false;
		try {
			// Round-tripping through UUID rejects forms that fromString accepts but toString does
			// not produce. messageId must therefore be the canonical lowercase 36-character form,
			// so an uppercase UUID fails.
			return java.util.UUID.fromString(target.messageId).toString().equals(target.messageId);
		} catch (IllegalArgumentException ignored) {
		}
		return false;
	}

	static boolean isValidText(String value, int maximum) {
		// trim strips characters up to U+0020 at either end, so a value with a leading space or a
		// trailing newline is rejected. The loop then rejects control characters and DEL anywhere
		// inside.
		if (value == null || value.isEmpty() || value.length() > maximum || !value.equals(value.trim()))
			return false;
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			if (character < 0x20 || character == 0x7f)
				return false;
		}
		return true;
	}
}
