package unnamed;

/**
 * Sends and receives places by SMS.
 */
public interface SmsService {
	public void startReceiving(SmsListener smsListener, int type);
	/**
	 * No checked exception is declared, so no IOException can come out of here.
	 */
	public void sendMessage(String address, byte[] data, ErrorListener listener);
	public void stopReceiving();
}
