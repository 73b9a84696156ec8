package unnamed;

/**
 * Callback invoked with one SMS message.
 */
public interface SmsListener {
	/**
	 * Receives a single message per call, never a batch.
	 */
	void onMessage(SmsMessage message);
}
