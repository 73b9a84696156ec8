/*
 * Runs a Bluetooth inquiry, lists each found device that has a non-blank friendly name, and
 * connects to the one the user picks. It connects either through a serial port service search or
 * straight to channel 1. Connecting stores the URL in AppSettings.gpsUrl, sets session.gpsReopen
 * and starts a ConnectionWatcher thread that polls the GPS source until its state is 1, then
 * reports discovery done. init must run before start, because start clears the device vectors.
 * Discovery callbacks arrive on other threads, so stateLock guards inquiryDone and connectLock
 * guards connecting; onToggle undoes a pending connection.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.AlertType;

public class BluetoothDiscovery extends Screen implements DiscoveryListener, ToggleListener {
    public DiscoveryAgent discoveryAgent;
    /**
     * devices and deviceNames are parallel: the name at an index belongs to the RemoteDevice at
     * the same index.
     */
    public Vector devices;
    public Vector deviceNames;
    public int selectedDeviceIndex;
    public ServiceRecord serviceRecord;
    public int searchId;

    public boolean inquiryDone;
    public Object stateLock;

    public boolean connecting;
    public Object connectLock;

    public int state;
    public int retries;

    public ConnectionWatcher connectionWatcher;
    public String savedUrl;
    public boolean savedKeepScreenOn;

    public boolean active;
    private boolean useServiceSearch;
    /**
     * start sets a 60 second interval, and deviceDiscovered switches it to 30 seconds once a
     * device is reported.
     */
    public TimeoutTimer refreshTimer;
    public MapController mapController;

    public BluetoothDiscovery(int id, AppController appCtrl, boolean useServiceSearch) {
        super(id, appCtrl);

        discoveryAgent = null;
        devices = null;
        deviceNames = null;
        serviceRecord = null;
        stateLock = new Object();
        connectLock = new Object();
        connectionWatcher = null;
        mapController = null;
        active = true;
        this.useServiceSearch = useServiceSearch;
    }

    public void init() {
        devices = new Vector(10);
        deviceNames = new Vector(10);
        inquiryDone = false;
        connecting = false;
        state = 3;
    }

    public void start() {
        refreshTimer = new TimeoutTimer(this);
        refreshTimer.init();
        refreshTimer.setInterval(60 * 1000);
        refreshTimer.reset();

        restartDiscovery();
    }

    /**
     * Returns -1 while no device is listed.
     */
    public int getLastDeviceIndex() {
        return deviceNames.size() - 1;
    }

    public String getLastDeviceName() {
        return (deviceNames.size() > 0)
                ? ((String) deviceNames.elementAt(deviceNames.size() - 1))
                : null;
    }

    /**
     * Clears the lists and the selection before a new inquiry. State 1 and the screen refresh
     * follow only if the inquiry starts; otherwise startInquiry has already shown an error alert.
     */
    public void restartDiscovery() {
        devices.removeAllElements();
        deviceNames.removeAllElements();
        selectedDeviceIndex = -1;

        if(super.context.session.gpsSource != null) {
            super.context.session.gpsSource.clear();
        }

        if(startInquiry()) {
            state = 1;
            super.context.clearScreens();
        }
    }

    public boolean startInquiry() {
        // A BluetoothStateException from any of these calls marks the inquiry done, so
        // selectDevice can connect without waiting for inquiryCompleted, and it shows a 5 second
        // alert.
        try {
            inquiryDone = false;
            connecting = false;
            LocalDevice d = LocalDevice.getLocalDevice();
            d.setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = d.getDiscoveryAgent();
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch(BluetoothStateException ex) {
            inquiryDone = true;
            super.context.showAlert(null, StringPool.getString(86), AlertType.ERROR, 5 * 1000);
            return false;
        }

        return true;
    }

    public void connectToDevice() {
        // The connecting flag lets only one connect attempt run at a time; a call while one is
        // pending returns at once.
        synchronized(connectLock) {
            if(connecting) {
                return;
            } else {
                connecting = true;
            }
        }

        serviceRecord = null;
        RemoteDevice selectedDevice = (RemoteDevice) devices.elementAt(selectedDeviceIndex);

        // With service search, connecting stays true until serviceSearchCompleted clears it; the
        // direct path clears it as soon as openConnection returns. UUID 0x1101 is the Bluetooth
        // Serial Port profile.
        if(useServiceSearch) {
            try {
                searchId = discoveryAgent.searchServices(null, new UUID[]{new UUID(0x1101)}, selectedDevice, this);
            } catch(BluetoothStateException ex) {
                ex.printStackTrace();
                connecting = false;
            }
        } else {
            openConnection("btspp://" + selectedDevice.getBluetoothAddress() + ":1");
            connecting = false;
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Keeps only the first record of the batch; serviceSearchCompleted reads its connection
        // URL.
        serviceRecord = servRecord[0];
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        boolean errored = false;
        String errormsg = null;
        switch(respCode) {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED: {
                String url = serviceRecord.getConnectionURL(0, false);
                int suffix = url.indexOf(";");
                if(suffix > -1) {
                    // cut the URL after the address and channel
                    url = url.substring(0, suffix);
                }
                openConnection(url);
                break;
            }
            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                errored = true;
                errormsg = StringPool.getString(85);
                break;
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                errored = true;
                errormsg = StringPool.getString(83);
                break;
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                errored = true;
                errormsg = StringPool.getString(84);
                break;
        }

        // This must be cleared before the retry, or connectToDevice would return at its guard.
        // With retries set to 2 by selectDevice, a failing device gets three attempts before the
        // alert. Response codes not handled above end the search with no alert and no retry.
        connecting = false;
        if(errored) {
            if(retries > 0) {
                retries--;
                connectToDevice();
            } else {
                super.context.dropScreens(1);
                super.context.showAlert(null, errormsg, AlertType.ERROR, 3 * 1000);
            }
        }
    }

    private void openConnection(String url) {
        // The previous URL and demoDrive values are kept so that onToggle can restore them if the
        // user cancels.
        savedUrl = (AppSettings.gpsUrl == null) ? null : new String(AppSettings.gpsUrl);
        AppSettings.gpsUrl = url;

        savedKeepScreenOn = AppSettings.demoDrive;
        AppSettings.demoDrive = false;

        super.context.getDisplayManager().setTextAndRefresh(StringPool.getChars(88));
        connectionWatcher = new ConnectionWatcher();

        connectionWatcher.start();

        super.context.session.gpsReopen = true;
    }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        String name = null;
        // getFriendlyName is retried every 500 ms while it throws, for at most 8 tries (4000 /
        // 500). The loop ends early once pauseDiscovery clears active.
        int timeout = 4 * 1000, sleepinterval = 500;

        boolean valid = false;
        while(active && !valid && timeout > 0) {
            try {
                name = btDevice.getFriendlyName(false);
                valid = true;
            } catch(IOException ex) {
                try {
                    timeout -= sleepinterval;
                    Thread.sleep(sleepinterval);
                } catch(InterruptedException ex2) {
                }
            }
        }

        // A device with no name or a blank name is dropped, so devices and deviceNames keep the
        // same length.
        if(active && name != null && name.trim().length() > 0) {
            devices.addElement(btDevice);
            deviceNames.addElement(name);
            state = 4;
            super.context.clearScreens();
        }

        // Each reported device restarts the refresh timer with a 30 second interval.
        refreshTimer.reset();
        refreshTimer.setInterval(30 * 1000);
    }

    public void inquiryCompleted(int discType) {
        refreshTimer.reset();
        synchronized(stateLock) {
            inquiryDone = true;
        }

        state = 3;
        super.context.clearScreens();
    }

    public void notifyDiscoveryDone() {
        AppSettings.settingsDirty = true;
        super.context.dropScreensAndShow(2);
    }

    /**
     * Negative indexes are ignored. The connect here runs only if inquiryDone is already set when
     * the lock is taken, and it allows two retries.
     */
    public void selectDevice(int index) {
        if(index < 0) {
            return;
        }
        selectedDeviceIndex = index;
        state = 3;

        discoveryAgent.cancelInquiry(this);

        super.context.showText(this, StringPool.getChars(87));

        synchronized(stateLock) {
            if(inquiryDone) {
                retries = 2;
                connectToDevice();
            }
        }
    }

    public void pauseDiscovery() {
        active = false;
        // Cancelling is skipped once the inquiry has finished.
        if(!inquiryDone) {
            discoveryAgent.cancelInquiry(this);
        }
    }

    public void resumeDiscovery() {
        active = true;
        restartDiscovery();
    }

    /**
     * Stops the service search and the watcher, restores the gpsUrl and demoDrive values saved by
     * openConnection, and clears the GPS source.
     */
    public void onToggle(boolean kept) {
        discoveryAgent.cancelServiceSearch(searchId);
        if(connectionWatcher != null) {
            connectionWatcher.cancel();
        }

        AppSettings.demoDrive = savedKeepScreenOn;
        AppSettings.gpsUrl = savedUrl;

        if(super.context.session.gpsSource != null) {
            super.context.session.gpsSource.clear();
        }

        super.context.dropScreensAndShow(1);
    }

    /** Waits until the GPS source is connected, then reports the discovery as done. */
    public class ConnectionWatcher extends Thread {
        public boolean cancelled = false;
        public BluetoothDiscovery owner = null;

        {
            // Binds owner to the enclosing BluetoothDiscovery.
            owner = BluetoothDiscovery.this;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Polls every 500 ms. The check after the loop means a watcher cancelled before it does
         * not report completion, even if the source connected meanwhile.
         */
        public void run() {
            while(!cancelled && (owner.context.session.gpsSource == null || owner.context.session.gpsSource.getState() != 1)) {
                try {
                    Thread.sleep(500);
                } catch(InterruptedException ex) {
                }
            }

            if(!cancelled && owner.context.session.gpsSource != null && owner.context.session.gpsSource.getState() == 1) {
                owner.notifyDiscoveryDone();
            }
        }
    }
}
