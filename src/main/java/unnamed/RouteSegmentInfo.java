/*
 * Mutable record for one route segment: id, access type, a mile range, up to two switch points
 * with their types, origin and destination positions, and a flag. Every field except routeId and
 * flagged uses -1 to mean unset. reset restores that state and the constructor calls it, so an
 * instance can be reused. toString renders a one-line summary that leaves out unset fields.
 */
package unnamed;

public class RouteSegmentInfo {
    /**
     * Cleared by reset, and never part of toString's output.
     */
    public boolean flagged;
    public int routeId;
    public byte accessType;
    public short mileStart;
    public short mileEnd;
    public short firstSwitchPos;
    public byte firstSwitchType;
    public short secondSwitchPos;
    public byte secondSwitchType;
    public short originPos;
    public short destPos;

    public RouteSegmentInfo() {
        this.reset();
    }

    public void reset() {
        this.routeId = 0;
        // -1 is the unset marker that toString tests before printing each position.
        this.accessType = -1;
        this.mileStart = -1;
        this.mileEnd = -1;
        this.firstSwitchPos = -1;
        this.firstSwitchType = -1;
        this.secondSwitchPos = -1;
        this.secondSwitchType = -1;
        this.originPos = -1;
        this.destPos = -1;
        this.flagged = false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // For routeId 7, access type 2 and mileStart 5, with nothing else set, the result is "7,
        // normal; MS = 5".
        buffer.append(this.routeId);
        buffer.append(", ");
        // Only types 1 to 3 have names; -1 and any other value print as "unknown".
        switch(this.accessType) {
            case 1:
                buffer.append("not accessible");
                break;
            case 2:
                buffer.append("normal");
                break;
            case 3:
                buffer.append("route/maneuver");
                break;
            default:
                buffer.append("unknown");
        }

        if (this.mileStart != -1) {
            buffer.append("; MS = ");
            buffer.append(this.mileStart);
        }

        if (this.mileEnd != -1) {
            buffer.append("; ME = ");
            buffer.append(this.mileEnd);
        }

        if (this.firstSwitchPos != -1) {
            buffer.append("; 1st switch ");
            // A switch type outside 1 to 3 adds no text before the position, giving for example ";
            // 1st switch 12".
            switch(this.firstSwitchType) {
                case 1:
                    buffer.append("to normal, ");
                    break;
                case 2:
                    buffer.append("to route, ");
                    break;
                case 3:
                    buffer.append("to maneuver, ");
            }

            buffer.append(this.firstSwitchPos);
        }

        if (this.secondSwitchPos != -1) {
            buffer.append("; 2nd switch ");
            switch(this.secondSwitchType) {
                case 1:
                    buffer.append("to normal, ");
                    break;
                case 2:
                    buffer.append("to route, ");
                    break;
                case 3:
                    buffer.append("to maneuver, ");
            }

            buffer.append(this.secondSwitchPos);
        }

        if (this.originPos != -1) {
            buffer.append("; origin = ");
            buffer.append(this.originPos);
        }

        if (this.destPos != -1) {
            buffer.append("; dest. = ");
            buffer.append(this.destPos);
        }

        return buffer.toString();
    }
}
