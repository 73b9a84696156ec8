package unnamed;

/**
 * Run when the login ends: execute to carry on, handleMessage to report an error code and its text.
 */
public interface LoginCallback {
  void execute();
  /**
   * Gets the packet along with the error code and its text.
   */
  void handleMessage(Packet packet, byte code, String message);
}
