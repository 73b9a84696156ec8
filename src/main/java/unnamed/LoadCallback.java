package unnamed;

/**
 * Callbacks for data loading progress, data arrival and completion.
 */
public interface LoadCallback {
	public void onLoaded(MessageListener2 dataSet, int offset);
	public void onData(String cmd, byte[] data, ErrorListener listener);
	public void onDone();
}
