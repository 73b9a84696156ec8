package unnamed;

// describes one traffic event
public class TrafficEvent {
    /**
     * Links where the event starts and ends; reset sets both to 0 rather than -1.
     */
    public int startLink;
    public int endLink;
    public int startOffset;     // -1 when cleared
    public int eventType;       // -1 when cleared
    public int endOffset;       // -1 when cleared
    public int severity;        // -1 when cleared
    public String iconPath;
    public String description; // text shown in the traffic list

    public TrafficEvent() {
        reset();
    }

    // reset all fields to cleared values
    public void reset() {
        startLink = 0;
        endLink = 0;
        startOffset = -1;
        eventType = -1;
        endOffset = -1;
        severity = -1;
        iconPath = null;
        description = null;
    }

    // icon resource for an event type, or null for an unknown type
    public static String iconPath(int eventType) {
        String iconPath = null;
        switch (eventType) {
        case 1:
            iconPath = "/i/traffic/accident.png";
            break;
        case 2:
            iconPath = "/i/traffic/closed.png";
            break;
        case 3:
            iconPath = "/i/traffic/general.png";
            break;
        case 4:
            iconPath = "/i/traffic/construction.png";
            break;
        case 5:
            iconPath = "/i/traffic/traffic_high.png";
            break;
        case 6:
            iconPath = "/i/traffic/traffic_low.png";
            break;
        }
        return iconPath;
    }
}
