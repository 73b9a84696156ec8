package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Bluetooth GPS search: the devices found so far, listed while the search runs. Choosing one
 * connects to it as the GPS receiver; leaving the view stops the search.
 */
public class BluetoothDeviceList extends PlaceList
{
    private BluetoothDiscovery owner;
    private Command connectCommand;
    private Command searchCommand;

    public BluetoothDeviceList(int id, Screen owner)
    {
        super(id, StringPool.getString(163));
        this.owner = (BluetoothDiscovery) owner;
        this.connectCommand = App.selectCommand;
        // The search command restarts discovery; it does not clear the devices already found.
        this.searchCommand = App.navigator.createCommand(2, StringPool.getString(165));
        this.addCommand(this.connectCommand);
        this.addCommand(this.searchCommand);
        this.addCommand(App.backCommand);
    }

    /**
     * The title tells whether the search is still running (state 1).
     */
    public void load()
    {
        String[] names;
        // The search thread adds devices while this runs, so the list is copied under its lock.
        synchronized (this.owner.deviceNames)
        {
            names = new String[this.owner.deviceNames.size()];
            this.owner.deviceNames.copyInto(names);
        }
        // Passing the current selection keeps the cursor on the same row when the list is
        // refreshed during a search.
        this.setRows(names, null, this.getSelectedIndex());
        this.setTitle(StringPool.getString((this.owner.state == 1) ? 164 : 163));
    }

    /**
     * A device is taken only once the search has finished, since the connection starts from a
     * finished search.
     */
    public void onSelect(int index)
    {
        // The index is checked against devices, the list that selectDevice indexes. A negative
        // index, as from an empty list, is ignored.
        if (this.owner.inquiryDone && index >= 0 && index < this.owner.devices.size())
        {
            this.owner.selectDevice(index);
        }
    }

    public void onCommand(Command command)
    {
        if (command == this.connectCommand)
        {
            this.onSelect(this.getSelectedIndex());
        }
        else if (command == this.searchCommand)
        {
            this.owner.resumeDiscovery();
        }
        else if (command == App.backCommand)
        {
            // Discovery is paused before leaving, so the search does not keep running behind other
            // screens.
            this.owner.pauseDiscovery();
            this.owner.leaveScreen();
        }
    }
}
