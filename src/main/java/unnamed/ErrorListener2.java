package unnamed;

/**
 * Callback for request failures reported with a severity code.
 */
public interface ErrorListener2 {

	public void onError(Packet transfer, byte severity);

}
