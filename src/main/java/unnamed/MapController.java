/*
 * Operations a map controller offers: mode, activation, state, enabling, clearing, a count and hit
 * tests against a GPS fix.
 */
package unnamed;

public interface MapController {

	public void setMode(int mode);

	public void activate();

	public int getState();

	public int hitTest(GpsFix position);

	public int getCount();
	
	public void clear();
	
	public void setEnabled(boolean enabled);
}
