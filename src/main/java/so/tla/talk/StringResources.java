/*
 * Exposes Android string resource IDs from the generated R class as public static int fields:
 * dialog title and button labels, generic push text, and notification channel names and
 * descriptions. The fields are not final and hold IDs, not text.
 */
package so.tla.talk;

public abstract class StringResources {
    public static int errorTitleId = R.string.error_title;
    public static int retryLabelId = R.string.retry_label;
    public static int cancelLabelId = R.string.cancel_label;
    public static int confirmLabelId = R.string.confirm_label;
    public static int closeLabelId = R.string.close_label;
    public static int helpLabelId = R.string.help_label;
    /**
     * Generic push notification text and the notification channels' names and descriptions.
     */
    public static int pushTitle = R.string.push_title;
    public static int pushBody = R.string.push_body;
    public static int callChannelName = R.string.call_channel_name;
    public static int messageChannelName = R.string.message_channel_name;
    public static int callChannelDescription = R.string.call_channel_description;
    public static int messageChannelDescription = R.string.message_channel_description;
}
