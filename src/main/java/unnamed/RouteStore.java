package unnamed;

/**
 * The route's link data (see RouteRepository): links and their topology by signed link id, the
 * route's origin, start and destinations, and the traffic events and speed cameras on it.
 */
public interface RouteStore {

  public void setLinkMarked(int linkId, boolean marked);

  // Kind 1 is a route header, kind 2 a chunk of links
  public int appendBytes(int kind, byte[] bytes);

  // Reads the link's shape and attributes into link: 1 when held, -3 while the route is still
  // loading, -1 for a link the route has not
  public int addItem(int linkId, LinkList link);

  // The same as addItem
  public int readLink(int linkId, LinkList link);

  // Reads the links that follow the signed link id, and the route on from it, into header;
  // results as for addItem
  public int addEntry(int linkId, NodeHeader header);

  // LOCK AND UNLOCK
  public void setLocked(boolean locked);

  // How many entries can we store
  public int getCapacity();

  // Origin of the route's points, degrees x 1e6
  public int getOriginLon();

  /**
   * Latitude of the same origin, degrees x 1e6: 52.5 degrees reads as 52500000.
   */
  public int getOriginLat();

  // The origin longitude as well
  public int getCount();

  // Signed link id where the route starts
  public int getStartLink();

  // Metres along the start link where the route starts
  public int getStartOffset();

  // Signed link ids of the destinations
  public int[] getDestinationLinks();

  // Metres along each destination link to the destination
  public int[] getDestinationOffsets();

  public boolean isEmpty();

  public boolean isFull();

  public void setLeftHand(boolean leftHand);

  public boolean isLeftHand();

  /**
   * Replaces this buffer's contents with those of buf.
   */
  public void copyFrom(RouteStore buf);

  public void setEventCount(int count);

  public void setCameraCount(int amount);

  public void loadCameras(byte[] data, int offset, int length);

  public void loadEvents(byte[] data, int offset, int length);

  public boolean getEvent(TrafficEvent event, int index);

  public boolean findEventAhead(TrafficEvent event, int distance);

  public boolean findCameraAhead(SpeedCamera camera, int distance);

  public SpeedCamera[] getCameras(int from, int to);

}
