package so.tla.talk;

public abstract class StringResources {
    /**
     * Resource IDs for dialog strings; values must match the generated resource table.
     */
    public static int errorTitleId = 2131689500;
    public static int retryLabelId = 2131689539;
    public static int cancelLabelId = 2131689540;
    public static int confirmLabelId = 2131689541;
    public static int closeLabelId = 2131689542;
    public static int helpLabelId = 2131689543;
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
