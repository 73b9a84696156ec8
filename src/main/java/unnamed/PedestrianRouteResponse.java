package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parses a pedestrian route delivered in two message kinds: 0x0c carries the header and sizes the
 * segment array, later 0x0d messages fill segments in order.
 */
public class PedestrianRouteResponse {

  // owner
  private RoadState owner;

  // route segments
  private RouteIcon[] segments;
  private int loadedCount = 0;

  // directions
  private Direction[] instructions;

  // sums
  private int totalDistance;
  private int totalTime;

  /* constructor */
  public PedestrianRouteResponse(RoadState currentRoute){
    owner=currentRoute;
  }

  // CLEAR
  public void clear() {
     
    // reset counts
    loadedCount=0;

    // flush arrays
    instructions = null;
    segments = null;
  }

  // READ A PEDESTRIAN ROUTE RESPONSE SECTION
  public void readResponse(byte protocol, byte[] data) {

    // open the bytes stream
    DataInputStream in = null;
    try {
      in = new DataInputStream(new ByteArrayInputStream(data));

      // read based the protocol
      switch (protocol) {
        case 0x0c: {

          // read route byte codes
          short placesCount = in.readShort();
          // Route bytes are replaced, not appended, so a repeated header leaves only the newest
          // codes.
          owner.routeMetaData.removeAllElements();
          for (short j = 0; j < placesCount; j++) {
            owner.routeMetaData.addElement(new Byte(in.readByte()));
          }

          // reset counts
          loadedCount=0;

          // read total distance and time
          totalDistance = in.readInt();
          totalTime = in.readInt();

          // read route directions
          short directionCount = in.readShort();
          // A negative count from the stream throws NegativeArraySizeException, which the catch
          // below logs like any other read failure.
          instructions = new Direction[directionCount];
          for (int j = 0; j < directionCount; j++) {
            instructions[j] = new Direction();
            instructions[j].read(in);
          }

          // create number of route segments
          segments = new RouteIcon[in.readShort()];

          break;
        }
        // Segment parts may arrive in several messages; each one appends after loadedCount.
        case 0x0d: {
          // read the number of segments in this part
          byte count = in.readByte();
          for (int i=0 ; i<count ; i++){
            // Rejects a part with no header yet, or more segments than the header announced;
            // segments already read stay loaded.
            if (segments == null || loadedCount >= segments.length) {
              throw new IOException("segment index out of range");
            }
            // instantiate array element
            segments[loadedCount] = new RouteIcon();
            // Preview mode skips the per-segment label list, so labels are null here.
            segments[loadedCount].readFrom(in, false, true);
            loadedCount++;
          }
          // done
          break;
        }
      }

      // all done
    } catch (Exception e) {
      // Every failure, including a short stream, is only logged; fields set before the failure
      // keep their new values.
      Log.error("PedestrianRouteResponse.readBytes(" + protocol + ")" + e.toString() + " reading pedestrian route response");
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Number of segments read so far; can be below getSegmentCount while parts are still arriving.
   */
  public int getLoadedCount(){
    return loadedCount;
  }

  // GET THE NUMBER OF ROUTE SEGMENTS
  public int getSegmentCount() {
    // Zero before the first header and after clear().
    if (segments == null) {
      return 0;
    }
    return segments.length;
  }

  public RouteIcon getSegment(int i){
    // Only loaded slots are returned; an index inside the array but not yet filled gives null. A
    // negative index still reaches the array and throws.
    if (i<loadedCount){
      return segments[i];
    }
    return null;
  }

  // GET INSTRUCTIONS
  public Direction[] getInstructions(){
    return instructions;
  }

  // GET THE DIRECTION NAME
  public String getInstructionName(int i) {
    // Null for an out-of-range index or when no header has been read.
    String tmp = null;
    if (instructions != null && i >= 0 && i < instructions.length) {
      tmp = instructions[i].getName();
    }
    return tmp;
  }

  // GET THE ROUTE ESTIMATED TIME
  public int getTotalTime(){
    return totalTime;
  }

  // GET THE TOTAL DISTANCE OF THIS ROUTE
  public int getTotalDistance() {
    return totalDistance;
  }

  // ONE ROUTE DIRECTION
  public class Direction {
    private String name;
    private byte type;
    private int distance;
    private int x;
    private int y;
    private short segment;

    /**
     * Field order must match the 0x0c stream layout exactly; readUTF expects a two-byte length
     * prefix.
     */
    public void read(DataInputStream in) throws IOException {
      name = in.readUTF();
      type = in.readByte();
      distance = in.readInt();
      x = in.readInt();
      y = in.readInt();
      segment = in.readShort();
    }

    public int getDistance() {
      return distance;
    }

    public byte getType() {
      return type;
    }

    public String getName() {
      return name;
    }
  }
}
