package unnamed;

/**
 * Callback for request failures reported with an error code.
 */
public interface RequestErrorListener {

	/**
	 * code is the error code reported for the request in packet.
	 */
	public void onError(Packet packet, byte code);

}
