/*
 * Keeps one packet and its screen as a login callback: execute resends the packet through the
 * owner's data store, and handleMessage passes errors to the screen's onError.
 */
package unnamed;

public class PendingRequest implements LoginCallback {
	public ServerResponseListener screen;
	public Packet item;

	PendingRequest() {
	}

	public void setParams(ServerResponseListener screen, Packet item) {
		this.screen = screen;
		this.item = item;
	}

	public void execute() {
		ErrorActions.getOwner().getDataStore().request(item, screen, null);
	}

	public void handleMessage(Packet packet, byte code, String message) {
		screen.onError(packet, code, message);
	}
}
