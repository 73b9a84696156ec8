package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet carrying two shorts and a flag byte.
 * ##
 */
public class PositionPacket extends Packet {

  public short linkId;
  public short distanceOnLink;
  public byte flags;


  /**
   * Output packet data.
   * ##
   */
  public void writeTo(DataOutputStream stream) throws IOException {
    // Writes 5 bytes: two big-endian shorts, then the flag byte.
    stream.writeShort(linkId);
    stream.writeShort(distanceOnLink);
    stream.writeByte(flags);
  }


  /**
   * Get the packet type id.
   * ##
   */
  public byte getType() {
    // Type 14, version 1.
    return 14;
  }


  /**
   * Get the packet version.
   * ##
   */
  public byte getVersion() {
    return 1;
  }

}
