package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * Handler 499: the map of one place, drawn by the server. A request (type 6) asks for a picture of
 * the view's size around the place at a zoom level; panning asks again with the pixel offset from
 * the last picture and no place (state 1), so the server moves from where it was. The view is the
 * one attached, and shows the picture apply hands over.
 */
public class RouteRenderer extends Screen implements ServerResponseListener, ToggleListener {

    /** Zoom levels go from 0 (closest) to MAX_LEVEL. */
    public static final byte MAX_LEVEL = 8;

    /**
     * load always starts at this level.
     */
    public static final byte DEFAULT_LEVEL = 3;

    public ScreenNode view;
    public MapItem place;
    public Image map;
    public byte level = DEFAULT_LEVEL;
    /** A picture is shown, so zooming and panning can act on it. */
    public boolean hasMap;
    /** A request is on its way. */
    public boolean mapPending;
    /** The picture was panned away from the place. */
    public boolean pannedAway;
    /**
     * While inactive, finished replies are not shown and errors raise no alert.
     */
    private boolean active;
    /**
     * Packet of the request on its way. Replies for any other packet are ignored.
     */
    private MapImageRequest token;
    /**
     * Parses the reply's bytes; onEnd hands it to apply.
     */
    private RenderRequest request;

    public RouteRenderer(int id, AppController host) {
        super(id, host);
    }

    public void setActive(boolean active) {
        this.active = active;
        // Deactivating drops any request on its way.
        if (!active) {
            cancel();
        }
    }

    public void attach(ScreenNode view) {
        this.view = view;
    }

    /**
     * Fills token for the place at the current level and returns the map that will take the
     * reply, or null while the view has no size yet.
     */
    public RenderRequest prepare(MapImageRequest token, MapItem place) {
        int width = 0;
        int height = 0;
        // Only a RouteScreen gives a size. Any other view leaves 0, so no request is made.
        if (view instanceof RouteScreen) {
            width = ((RouteScreen) view).viewWidth;
            height = ((RouteScreen) view).viewHeight;
        }
        if (width <= 0 || height <= 0 || place == null) {
            return null;
        }
        place.copyTo(token.mapPlace);
        token.initWithPlace(width, height, level, place.lat, place.lon);
        return new RenderRequest(width, height, level);
    }

    /**
     * Shows the map of req for place; the view keeps the old picture if req has none.
     */
    public void apply(RenderRequest req, MapItem place) {
        // A reply with no picture keeps the previous map, place and level.
        if (req.image != null) {
            this.map = req.image;
            this.place = place;
            this.level = req.level;
            this.hasMap = true;
        }
        if (view != null) {
            view.update();
        }
    }

    public void show() {
        if (view != null) {
            context.pushScreen(view);
        }
    }

    /**
     * Shows the map of place, asking the server for it at the default level.
     */
    public void load(MapItem place) {
        if (view == null) {
            // On first load the view is created for handler 499.
            view = context.getOrCreateScreen(499, this);
        }
        setActive(true);
        this.place = place.copy();
        // These are cleared before asking, so move and zoom refuse until the first picture
        // arrives.
        this.map = null;
        this.hasMap = false;
        this.pannedAway = false;
        this.level = DEFAULT_LEVEL;
        show();
        token = new MapImageRequest();
        // If the view has no size yet, send gets null and nothing is asked. mapPending stays
        // false.
        send(prepare(token, this.place));
    }

    /**
     * Moves the map by dx, dy pixels: the server draws the next picture that far from the last.
     */
    public boolean move(int dx, int dy) {
        // One request at a time, and panning needs a picture to move from.
        if (!hasMap || mapPending) {
            return false;
        }
        token = new MapImageRequest();
        // view must be a RouteScreen here; any other view throws ClassCastException.
        token.init(((RouteScreen) view).viewWidth, ((RouteScreen) view).viewHeight, level);
        token.x = dx;
        token.y = dy;
        pannedAway = true;
        send(new RenderRequest(token.width, token.height, level));
        return true;
    }

    /**
     * Changes the zoom level by step and asks again for the same spot.
     */
    public boolean zoom(int step) {
        int next = level + step;
        // Example: at level 8, a step of +1 gives 9 and is refused.
        if (!hasMap || mapPending || next < 0 || next > MAX_LEVEL) {
            return false;
        }
        // The level changes before the reply arrives; apply sets it again from the request.
        level = (byte) next;
        token = new MapImageRequest();
        token.init(((RouteScreen) view).viewWidth, ((RouteScreen) view).viewHeight, level);
        send(new RenderRequest(token.width, token.height, level));
        return true;
    }

    /**
     * Goes back to the map centred on the place.
     */
    public void recentre() {
        // Works without a picture too, as long as a place is set.
        if (place != null && !mapPending) {
            pannedAway = false;
            token = new MapImageRequest();
            send(prepare(token, place));
        }
    }

    private void send(RenderRequest req) {
        if (req == null) {
            // No request is made, and cancel and replies then see none pending.
            token = null;
            return;
        }
        // request and mapPending are set before asking, so a reply delivered at once finds them.
        request = req;
        mapPending = true;
        context.getDataStore().request(token, this, null);
        if (view != null) {
            view.update();
        }
    }

    public void cancel() {
        if (token != null) {
            context.getDataStore().cancel(token);
            token = null;
        }
        request = null;
        mapPending = false;
    }

    public String getLabel() {
        return place != null ? place.getDisplayText(false) : null;
    }

    public void onToggle(boolean state) {
        cancel();
        if (view != null) {
            view.update();
        }
    }

    public void onData(Packet packet, byte code, byte[] data) {
        // A parse failure is only logged. onEnd still calls apply, which keeps the old picture
        // when no image was parsed.
        if (packet == token && request != null && request.parse(data) < 0) {
            Log.error("Map: destination map parse error");
        }
    }

    public void onError(Packet packet, byte code, String message) {
        if (packet == token) {
            Log.error("Map: destination map request error (" + code + "): " + message);
            token = null;
            request = null;
            mapPending = false;
            if (active) {
                context.showAlert(null, ErrorActions.getErrorText(code, message), AlertType.ERROR, 5000);
            }
        }
    }

    public void onStart(Packet packet) {
    }

    public void onEnd(Packet packet) {
        // The request is cleared whether or not it was shown.
        if (packet == token) {
            token = null;
            mapPending = false;
            if (active && request != null) {
                // The stored place is passed on. A pan never changes it, so the label stays the
                // same.
                apply(request, place);
            }
            request = null;
        }
    }
}
