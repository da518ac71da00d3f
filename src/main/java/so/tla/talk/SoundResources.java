package so.tla.talk;

/**
 * Holds the sound resource used for message notifications.
 */
public abstract class SoundResources {
	/** Message notification sound. */
	public static int notificationSound = R.raw.notification;
}
