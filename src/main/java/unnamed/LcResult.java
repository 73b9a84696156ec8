/*
 * Carries one position-matching result as fourteen public fields, a byte status and thirteen ints;
 * copyFrom overwrites every field from another instance, and toString renders a labelled
 * multi-line subset of them.
 */
package unnamed;

/**
 * Plain mutable holder that PositionMatcher.matchFix fills in; reuse one instance and refresh it
 * with copyFrom rather than allocating a new one.
 */
public class LcResult {
    public byte status;
    public int linkId;
    public int distanceOnLink;
    public int xPosition;
    public int yPosition;
    public int heading;
    public int velocity;
    public int distanceToDestination;
    public int timeToDestination;
    public int flags;
    public int bearingToRoute;
    public int distanceToRoute;
    public int lane;
    public int nearestLink;

    /**
     * Copies all fourteen fields, including the five that toString leaves out, so the copy is
     * complete even though its printout is not.
     */
    public void copyFrom(LcResult other) {
        status = other.status;
        linkId = other.linkId;
        distanceOnLink = other.distanceOnLink;
        xPosition = other.xPosition;
        yPosition = other.yPosition;
        heading = other.heading;
        velocity = other.velocity;
        flags = other.flags;
        distanceToDestination = other.distanceToDestination;
        timeToDestination = other.timeToDestination;
        bearingToRoute = other.bearingToRoute;
        distanceToRoute = other.distanceToRoute;
        lane = other.lane;
        nearestLink = other.nearestLink;
    }
    
    /**
     * Prints only status through timeToDestination; flags, bearingToRoute, distanceToRoute, lane
     * and nearestLink do not appear in the output.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n****LCResult****\n");
        buffer.append("m_status: ");
        buffer.append(status);
        buffer.append("\n");
        buffer.append("m_linkID: ");
        buffer.append(linkId);
        buffer.append("\n");
        buffer.append("m_distanceOnLink:");
        buffer.append(distanceOnLink);
        buffer.append("\n");
        buffer.append("m_xPosition:");
        buffer.append(xPosition);
        buffer.append("\n");
        buffer.append("m_yPosition:");
        buffer.append(yPosition);
        buffer.append("\n");
        buffer.append("m_heading:");
        buffer.append(heading);
        buffer.append("\n");
        buffer.append("m_velocity:");
        buffer.append(velocity);
        buffer.append("\n");
        buffer.append("m_distanceToDestination:");
        buffer.append(distanceToDestination);
        buffer.append("\n");
        buffer.append("m_timeToDestination:");
        buffer.append(timeToDestination);
        return buffer.toString();
    }
}
