/*
 * Callbacks through which a request's response is reported, each receiving the request packet:
 * start and end notices, data chunks tagged with a byte code, and errors with a code and message.
 */
package unnamed;

public interface ServerResponseListener {
   void onError(Packet packet, byte code, String message);

   void onData(Packet packet, byte code, byte[] data);

   void onStart(Packet packet);

   void onEnd(Packet packet);
}
