/*
 * Keeps the handset backlight on from a background thread: the loop re-requests full brightness
 * every five seconds until the volatile stopped flag is set, then turns the light off. Each
 * setEnabled(true) starts a new thread, while setEnabled(false) only sets the flag, so the light
 * can stay lit for up to one more sleep. On the emulator run returns at once.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public class BacklightKeeper implements Runnable {
	public Thread thread;
	public volatile boolean stopped;
	private final DeviceContext owner;

	private BacklightKeeper(DeviceContext owner) {
		this.owner = owner;
	}

	public void setEnabled(boolean enabled) {
		if(enabled) {
			this.stopped = false;
			this.thread = new Thread(this);
			this.thread.start();
		} else {
			this.stopped = true;
		}
	}

	public void run() {
		if(!this.owner.emulator) {
			// keep the backlight on until stopped
			while(!this.stopped) {
				try {
					DeviceControl.setLights(0, 100);
					Thread.sleep(5000L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			DeviceControl.setLights(0, 0);
		}
	}

	public BacklightKeeper(DeviceContext owner, BacklightKeeperTag tag) {
		this(owner);
	}
}
