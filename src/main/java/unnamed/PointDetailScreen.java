package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

// shows details for one point with actions for it; a point that is not loaded
// yet is first requested from the server by its coordinates
public class PointDetailScreen extends Screen implements ServerResponseListener, ToggleListener {
    public ItemSet listener; // receives the actions on the point
    public Image image;

    public String title;
    public MapItem point;
    public String subtitle;
    public String address;
    public String phone;
    public char[] latitudeChars;
    public char[] longitudeChars;

    private ReverseGeocodeRequest reverseRequest;

    public PointDetailScreen(int id, AppController app) {
        super(id, app);
    }

    public void show(MapItem point, ItemSet listener) {
        show(point, null, null, null, null, listener);
    }

    /**
     * The arguments are stored crosswise: subtitle goes to title, title to address and detail to
     * phone.
     */
    public void show(MapItem point, String subtitle, Image icon, String title, String detail, ItemSet listener) {
        this.listener = listener;

        this.title = subtitle;
        this.image = icon;
        this.address = title;
        this.phone = detail;
        
        // A point not yet visible is fetched by its coordinates first and shown when the reply
        // arrives.
        if (point.visible) {
            fillFields(point);
            this.context.showNewScreen(102, this);
        } else {
            requestDetails(point);
        }
    }

    private void requestDetails(MapItem point) {
        this.context.showText(this, StringPool.getChars(95));
        this.reverseRequest = new ReverseGeocodeRequest();
        this.reverseRequest.latitudeE6 = point.lat;
        this.reverseRequest.longitudeE6 = point.lon;
        this.context.getDataStore().request(this.reverseRequest, this, null);
    }

    // fill labels for display
    public void fillFields(MapItem point) {
        this.point = point;

        if (this.image == null) {
            this.image = point.getIcon(true);
        }

        if (this.title == null) {
            this.title = point.getDisplayText(false);
        }

        if (this.address == null) {
            this.address = point.getSubtitle();
        }

        // Only these types get a subtitle from the label; an empty label becomes null.
        switch (this.point.type) {
        case 1:
        case 3:
        case 4:
        case 8:
        case 10:
            String subtitle = this.point.getLabel(false);
            this.subtitle = (subtitle.length() > 0) ? subtitle : null;
            break;
        default:
            this.subtitle = null;
        }

        // Type 13 overrides the subtitle set above with the detail text.
        if (this.point.type == 13) {
            this.subtitle = point.getDetail();
        }

        // Empty strings become null so display code only has to test for null.
        if (this.title != null && this.title.length() <= 0) {
            this.title = null;
        }

        if (this.address != null && this.address.length() <= 0) {
            this.address = null;
        }

        if (this.phone != null && this.phone.length() <= 0) {
            this.phone = null;
        }

        // Latitude and longitude are formatted with axis codes 0 and 1.
        this.latitudeChars = TextUtils.formatDegreesMinutes(this.point.lat, (byte)0);
        this.longitudeChars = TextUtils.formatDegreesMinutes(this.point.lon, (byte)1);
    }

    // hand the point to the listener when its count is 4, else show it in a list
    public void onPrimaryAction() {
        // A listener count of 4 takes the point; any other count shows it in a list.
        if (this.listener.getCount() == 4) {
            this.context.dropScreens(1);
            this.listener.add(this.point);
        } else {
            this.context.showList(this.point, this.listener);
        }
    }

    // pass the point to the listener's remove
    public void onSaveAction() {
        this.listener.remove(this.point);
    }

    // add the point as a stop
    public void onNavigateAction() {
        this.context.dropScreens(1);
        this.context.addStop(this.point);
    }

    // show the address, or an error if there is none
    public void onCallAction() {
        if (this.address != null && this.address.length() > 0) {
            this.context.showTitle(this.address);
        } else {
            this.context.showAlert(null, StringPool.getString(47), AlertType.ERROR, -2);
        }
    }

    // use the point as end or start point of the route
    public void setAsEndpoint(boolean end) {
        if (end) {
            this.context.session.endPoint = this.point;
        } else {
            this.context.session.startPoint = this.point;
        }
        this.context.restoreStack(true, false);
    }

    // pass the point to the listener's contains
    public void onShareAction() {
        this.listener.contains(this.point);
    }

    // hand the point to the listener when its count is 3, else show nearby places
    public void onSecondaryAction() {
        if (this.listener.getCount() == 3) {
            this.context.dropScreens(1);
            this.listener.add(this.point);
        } else {
            this.context.showNearby(this.point);
        }
    }

    public void onError(Packet source, byte status, String messageData) {
        if (source == this.reverseRequest) {
            Log.log("ReverseGC request error (" + status + "): " + messageData);
        }

        // Statuses handled by the key actions stop here.
        if (ErrorActions.handleError(status, source, this)) {
            return;
        } else if (status == -10 || status == -12 || status == -11) {
            // show an unnamed point at the requested position
            this.context.confirmDialog(false);
            MapItem point = new AddressItem((byte)11);
            point.lat = this.reverseRequest.latitudeE6;
            point.lon = this.reverseRequest.longitudeE6;
            fillFields(point);
            this.context.showNewScreen(102, this);
        } else {
            // otherwise, show status message
            String message = ErrorActions.getErrorText(status, messageData);
            this.context.confirmDialog(false);
            this.context.showAlert(null, message, AlertType.ERROR, 3000);
        }
    }

    public void onStart(Packet source) {}

    // read the returned point and show it
    public void onData(Packet source, byte status, byte[] data) {
        if (status == 14) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

            try {
                byte type = input.readByte();

                if (type == 13) {
                    this.point = new PoiItem();
                } else {
                    this.point = new AddressItem(type);
                }

                // If reading fails the error is shown instead of the partly built point.
                this.point.readFrom(input, false);
            } catch (IOException e) {
                Log.log("PointInfo.response: " + e.toString());
                this.onError(source, (byte) -2, "Error parsing response");
                return;
            }

            // view result point
            fillFields(this.point);
            this.context.confirmDialog(false);
            this.context.showNewScreen(102, this);
        }
    }

    public void onEnd(Packet source) {}
    public void onToggle(boolean toggled) {
        // Cancels the pending lookup started by requestDetails.
        this.context.getDataStore().cancel(this.reverseRequest);
        this.context.dropScreensAndShow(1);
    }
}
