package unnamed;

/**
 * Callback invoked with one SMS message.
 */
public interface MessageListener2 {
	void onMessage(SmsMessage loc);
}
