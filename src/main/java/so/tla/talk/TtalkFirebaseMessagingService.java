/*
 * Receives Firebase push messages, checks their fixed four-key payload, and turns each one into an
 * Android notification or, when the payload names a dismiss action, into a cancellation.
 * onMessageReceived filters and routes each message. When the app is not in the foreground,
 * showNotification records the event, tries to fetch its details with the stored credential and
 * posts a message or call notification. Notifications are keyed by a hash of server and event ID.
 * A process-wide lock ties posting to the dismissed flag, so a cancel that runs first keeps the
 * notification from appearing. cancelConversationNotifications clears active notifications tagged
 * with the same conversation key.
 */
package so.tla.talk;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class TtalkFirebaseMessagingService extends MessagingService {
	/**
	 * Shared by every service instance and by the static cancel helpers; posting and dismissing
	 * both run under it.
	 */
	private static final Object lock=new Object();
	/**
	 * isValidPayload requires the payload's key set to equal this set exactly, so an extra or
	 * missing key rejects the message.
	 */
	private static final Set payloadKeys=SetOf4.setOf("version","server_id","event_id","kind");
	/**
	 * Points at a bundled resource through an android.resource URI built from the package name and
	 * the resource ID.
	 */
	private Uri getFallbackSoundUri() {
		return Uri.parse("android.resource://"+getPackageName()+"/"+SoundResources.notificationSound);
	}

	private void showNotification(String serverId,String eventId,String kind) {
		// On Android 13 and later, a missing runtime notification permission ends the call before
		// any store or network work.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&androidx.core.content.ContextCompat.checkSelfPermission(this,"android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED) return;
		boolean call="call".equals(kind);
		// On Android 8 and later the channel has to exist before a notification naming its ID is
		// posted.
		ensureNotificationChannel(call);
		PushNavigationStore store=new PushNavigationStore(this);
		// When the store returns false, processing ends here and no notification is shown for this
		// event.
		if(!store.enqueueEvent(serverId,eventId,kind)) return;
		PushNavigationStore.PushRegistration registration=store.getRegistration(serverId);
		PushFetcher.PushEvent event=null;
		// Details are fetched only when both a registration and a session key exist. Any exception
		// leaves event null, so a message falls back to the generic title and body. A fetched
		// event's target is stored for later navigation.
		try { String sessionKey=new PushCredentialStore(this).getCredential(serverId); if(registration!=null&&sessionKey!=null) { event=PushFetcher.fetchEvent(this,serverId,eventId,kind,registration.deviceSessionId,sessionKey); if(event!=null) store.storeEvent(serverId,eventId,kind,event.target);} } catch(Exception error) {}
		// Calls are only shown once their details could be fetched.
		if(call&&event==null) return;
		// An event the server already reports as read is cancelled and marked dismissed instead of
		// shown.
		if(event!=null&&event.read) { cancelNotification(this,serverId,eventId); return; }
		Uri deepLink=new Uri.Builder().scheme("ttalk-internal").authority("push").appendPath(serverId).appendPath(eventId).build();
		// The deep link and extras carry server, event and kind to MainActivity; CLEAR_TOP
		// together with SINGLE_TOP reuses an existing activity instead of stacking a new one.
		Intent intent=new Intent(this,MainActivity.class).setAction("so.tla.talk.action.OPEN_PUSH").setData(deepLink).putExtra("so.tla.talk.extra.SERVER_ID",serverId).putExtra("so.tla.talk.extra.EVENT_ID",eventId).putExtra("so.tla.talk.extra.KIND",kind).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int notificationId=computeNotificationId(serverId,eventId);
		// Using the notification ID as the request code keeps the pending intents of different
		// events apart; FLAG_UPDATE_CURRENT refreshes the extras when the same event is posted
		// again.
		PendingIntent pendingIntent=PendingIntent.getActivity(this,notificationId,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		Uri sound=call?RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE):getFallbackSoundUri();
		NotificationCompat.Builder builder=new NotificationCompat.Builder(this,call?"ttalk_calls_v1":"ttalk_messages_v2").setSmallIcon(AppResources.notificationIconResId).setContentTitle(event==null?getString(StringResources.pushTitle):event.title).setContentText(event==null?getString(StringResources.pushBody):event.body).setStyle(new NotificationCompat.BigTextStyle().bigText(event==null?getString(StringResources.pushBody):event.body)).setCategory(call?"call":"msg").setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPriority(NotificationCompat.PRIORITY_HIGH).setSound(sound).setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(pendingIntent);
		// Call notifications remove themselves after 45 seconds.
		if(call) builder.setTimeoutAfter(45_000L);
		// The event ID and, for fetched messages, the conversation key are stored in the extras so
		// cancelConversationNotifications can find them among active notifications.
		Bundle extras=new Bundle(); extras.putString("ttalk.event",eventId); if(!call&&event!=null) extras.putString("ttalk.conversation",buildConversationKey(serverId,event.target)); builder.addExtras(extras);
		// The dismissed flag is checked under the same lock as cancelNotification, so a dismissal
		// that wins the race is not overwritten by a late post.
		synchronized(lock) { if(store.isDismissed(serverId,eventId)) return; NotificationManagerCompat.from(this).notify(notificationId,builder.build()); }
	}

	/**
	 * Accepts only version "1" payloads with exactly the four expected keys, then leaves the ID
	 * and kind rules to InputValidator; absent values reach it as empty strings.
	 */
	private static boolean isValidPayload(Map data) {
		if(!data.keySet().equals(payloadKeys)||!"1".equals(data.get("version"))) return false;
		return InputValidator.isValidPushTarget(getPayloadValue(data,"server_id"),getPayloadValue(data,"event_id"),getPayloadValue(data,"kind"));
	}

	private static String getPayloadValue(Map data,String key) {
		String value=(String)data.get(key);
		return value==null?"":value;
	}

	private void ensureNotificationChannel(boolean call) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return;
		// Re-creating a channel with an existing ID is allowed, but Android then keeps that
		// channel's existing sound and importance.
		NotificationChannel channel=new NotificationChannel(call?"ttalk_calls_v1":"ttalk_messages_v2",getString(call?StringResources.callChannelName:StringResources.messageChannelName),NotificationManager.IMPORTANCE_HIGH);
		channel.setDescription(getString(call?StringResources.callChannelDescription:StringResources.messageChannelDescription));
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		Uri sound=call?RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE):getFallbackSoundUri();
		// Calls use ringtone audio usage and messages use instant-communication usage, matching
		// the sound chosen in showNotification.
		channel.setSound(sound,new AudioAttributes.Builder().setUsage(call?AudioAttributes.USAGE_NOTIFICATION_RINGTONE:AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
	}

	/**
	 * Marks the event dismissed before cancelling, so a concurrent showNotification that has not
	 * yet posted sees the flag and stops.
	 */
	static void cancelNotification(Context context,String serverId,String eventId) {
		synchronized(lock) {
			PushNavigationStore store=new PushNavigationStore(context);
			store.markDismissed(serverId,eventId);
			NotificationManagerCompat.from(context).cancel(computeNotificationId(serverId,eventId));
		}
	}

	static void cancelConversationNotifications(Context context,PushNavigationStore.NavigationEvent event) {
		// Calls and events without a stored target have no conversation key, so nothing is
		// cleared.
		if(event==null||event.target==null||"call".equals(event.kind)) return;
		String conversation=buildConversationKey(event.serverId,event.target);
		NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		for(StatusBarNotification notification:manager.getActiveNotifications()) {
			if(!conversation.equals(notification.getNotification().extras.getString("ttalk.conversation"))) continue;
			String eventId=notification.getNotification().extras.getString("ttalk.event");
			// Event IDs read back from other notifications are checked before use; any that fail
			// the check are skipped.
			if(InputValidator.isIdentifier(eventId)) cancelNotification(context,event.serverId,eventId);
		}
		// The navigated event itself is cancelled even when it has no active notification, which
		// also marks it dismissed.
		cancelNotification(context,event.serverId,event.eventId);
	}

	private boolean isAppInForeground() {
		// getMyMemoryState fills in this process's importance; both foreground and visible
		// importance count as in the foreground.
		ActivityManager.RunningAppProcessInfo info=new ActivityManager.RunningAppProcessInfo(); ActivityManager.getMyMemoryState(info);
		return info.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND||info.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	private static String buildConversationKey(String serverId,PushNavigationStore.EventTarget target) {
		// Mail conversations are keyed by message ID and all others by conversation ID; for
		// example, server "s1", kind "mail" and message ID "m7" give "s1:mail:m7".
		return serverId+":"+target.conversationKind+":"+("mail".equals(target.conversationKind)?target.messageId:target.conversationId);
	}

	static int computeNotificationId(String serverId,String eventId) {
		// Hashes server and event ID into a name-based UUID and folds it to an int, so the same
		// pair always maps to the same notification ID; the newline keeps pairs such as "a"+"bc"
		// and "ab"+"c" apart.
		return UUID.nameUUIDFromBytes((serverId+"\n"+eventId).getBytes(StandardCharsets.UTF_8)).hashCode();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map data=message.getData();
		// Payloads that fail validation, or that name a server without a registration, are dropped
		// before anything else runs.
		if(!isValidPayload(data)||!PushNavigationStore.hasRegistration(this,(String)data.get("server_id"))) return;
		String dismissEvent=InputValidator.parseDismissAction((String)data.get("event_id"),(String)data.get("kind"));
		// A recognised dismiss action only cancels the named event and ends processing.
		if(dismissEvent!=null) { cancelNotification(this,(String)data.get("server_id"),dismissEvent); return; }
		// Dismiss-prefixed IDs that did not parse, and events already dismissed, are ignored.
		if(((String)data.get("event_id")).startsWith("dismiss:")||new PushNavigationStore(this).isDismissed((String)data.get("server_id"),(String)data.get("event_id"))) return;
		// The base class handles the message before call signalling and the local notification
		// run.
		super.onMessageReceived(message);
		if("call".equals(data.get("kind"))) MobileAuthPlugin.onCallInvitation();
		// While the app is in the foreground, no system notification is posted.
		if(isAppInForeground()) return;
		showNotification((String)data.get("server_id"),(String)data.get("event_id"),(String)data.get("kind"));
	}

	@Override
	public void onNewToken(String token) {
		// Passes each refreshed registration token to MobileAuthPlugin.
		MobileAuthPlugin.onFirebaseTokenChanged(token);
	}
}
