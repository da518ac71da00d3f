package so.tla.talk;

/**
 * Holds the icon resource used for push notifications.
 */
public abstract class AppResources {
	/** Small icon used for push notifications. */
	public static int notificationIconResId = R.drawable.ic_push;
}
