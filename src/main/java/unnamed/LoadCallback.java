package unnamed;

/**
 * Callbacks for data loading progress, data arrival and completion.
 */
public interface LoadCallback {
	public void onLoaded(DataSet dataSet, int offset);
	public void onData(String cmd, byte[] data, DataListener listener);
	public void onDone();
}
