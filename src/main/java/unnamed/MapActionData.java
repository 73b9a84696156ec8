/*
 * Holds the data for one map action: a growable array of route segment links, a map angle and a
 * pivot point. reset() returns it to the empty state, addLink() appends, and containsLink() and
 * toString() read only the first linkCount slots.
 */
package unnamed;

public class MapActionData {
	public RouteSegmentInfo[] links = new RouteSegmentInfo[10];
	public int linkCount;	public int mapAngle;
	public int pivotX;	public int pivotY;
	public int linkIndex;

	public MapActionData() {
		reset();
	}

	/**
	 * Slots keep their objects and are only reset in place; linkCount drops to 0, so later adds
	 * overwrite them. The pivot coordinates become -1 and linkIndex is left as it is.
	 */
	public void reset() {
		for (int i = 0; i < links.length; i++) {
			if (links[i] != null) {
				links[i].reset();
			}
		}
		linkCount = 0;
		mapAngle = 0;
		pivotX = -1;
		pivotY = -1;
	}

	/**
	 * When the array is full it grows by 5. Starting from 10 slots, the 11th add copies into a
	 * 15-slot array.
	 */
	public void addLink(RouteSegmentInfo segmentInfo) {
		// Ensure that we have enough space to save this link
		if (linkCount == links.length) {
			RouteSegmentInfo[] newLinks = new RouteSegmentInfo[linkCount+5];
			System.arraycopy(links, 0, newLinks, 0, linkCount);
			links = newLinks;
		}

		links[linkCount] = segmentInfo;
		++linkCount;
	}

	/**
	 * Linear scan by routeId that stops at the first match; returns false when there are no links.
	 */
	public boolean containsLink(int routeID) {
		boolean retVal = false;
		for (int i = 0; i < linkCount; i++) {
			if (this.links[i].routeId == routeID)
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer("Map action data:");
		buffer.append("\n\t Links:");
		buffer.append("\n Num Links = " + this.linkCount);
		for (int i = 0; i < this.linkCount; i++) {
			buffer.append(" \n\t\t");
			buffer.append(this.links[i].toString());
		}
		buffer.append("\n\t Map angle = ");
		buffer.append(this.mapAngle);
		buffer.append("\n\t Pivot: [");
		buffer.append(this.pivotX);
		buffer.append(',');
		buffer.append(this.pivotY);
		buffer.append(']');
		return buffer.toString();
	}
}
