/*
 * Subclass of NavItineraryScreen that only forwards construction and state reset to it.
 */
package unnamed;

public class BasicItineraryScreen extends NavItineraryScreen {
	public BasicItineraryScreen(int id, Screen parent) {
		super(id, parent);
	}

	public void resetState() {
		super.resetState();
	}
}
