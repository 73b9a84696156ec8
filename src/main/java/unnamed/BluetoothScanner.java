package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;

public class BluetoothScanner extends BluetoothDiscovery {
	private Vector discoveredDevices = null;
	
	/**
	 * Collects devices during an inquiry, then asks each for a friendly name before listing it.
	 */
	public BluetoothScanner(int id, AppController controller, boolean useServiceSearch) {
		super(id, controller, useServiceSearch);
	}
	
	@Override
	public void init() {
		super.init();
		discoveredDevices = new Vector(10);
	}
	
	/** Called from the listener thread for each device found during a search. */
	@Override
	public void deviceDiscovered(RemoteDevice remote, DeviceClass devClass) {
		// Devices are only buffered here; they are listed in inquiryCompleted once they have a
		// non-blank name.
		discoveredDevices.addElement(remote);
	}
	
	/** Called when the operation completes. */
	@Override
	public void inquiryCompleted(int discType) {
		long sleepTime = 500, waitTime = 4000;
		switch (discType) {
			case DiscoveryListener.INQUIRY_COMPLETED:
				// Check every half second for four seconds to see if name is available
				for (int i=0 ; i < discoveredDevices.size() && active ; ++i) {
					RemoteDevice dev = (RemoteDevice)discoveredDevices.elementAt(i);
					String name = null;
					long timeLeft = waitTime;
					boolean found = false;
					while (active && !found && timeLeft > 0) {
						try {
							name = dev.getFriendlyName(false);
							found = true;
						} catch (Exception ex) {
							try { timeLeft -= sleepTime; Thread.sleep(sleepTime); } catch (InterruptedException ie) {}
						}
					}
					// Add a device to the list if it was found
					if (active && name != null && name.trim().length() > 0) {
						// devices and deviceNames are added together, so the same index refers to
						// the same device in both.
						devices.addElement(dev);
						deviceNames.addElement(name);
						state = 4;
						context.clearScreens();
					}
					// Restart timer
					refreshTimer.reset();
					refreshTimer.start(30000);
				}
				break;
		}
		// Reset timer
		refreshTimer.reset();
		// done is set under lock so other threads that take the lock see the final value.
		synchronized (stateLock) {
			inquiryDone = true;
		}
		state = 3;
		context.clearScreens();
	}
	
	/**
	 * Clears the device lists and starts a new device search.
	 */
	@Override
	public void restartDiscovery() {
		// All three lists and the index are cleared before the inquiry starts, so results from an
		// older search never mix with the new one.
		devices.removeAllElements();
		deviceNames.removeAllElements();
		discoveredDevices.removeAllElements();
		selectedDeviceIndex = -1;
		// Cancel any incomplete operations so we can start a fresh set
		if (context.session.gpsSource != null) {
			context.session.gpsSource.clear();
		}
		// Actually begin device search
		if (startInquiry()) {
			// Update screen to show the running state
			state = 1;
			context.clearScreens();
		}
	}
}
