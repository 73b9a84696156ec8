package unnamed;

/**
 * Has one no-argument action and one handler for a message with its type byte and title.
 */
public interface LoginCallback {
  void execute();
  void handleMessage(Packet message, byte type, String title);
}
