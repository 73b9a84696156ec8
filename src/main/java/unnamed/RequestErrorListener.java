package unnamed;

/**
 * Callback for request failures reported with a severity code.
 */
public interface RequestErrorListener {

	public void onError(Packet transfer, byte severity);

}
