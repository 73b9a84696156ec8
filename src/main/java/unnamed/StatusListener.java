package unnamed;

/**
 * Receives status text with a value and a flag.
 */
public interface StatusListener {
	public abstract void showStatus(String message, int value, boolean flag);
}
