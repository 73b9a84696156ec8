package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet that can be written to a data stream.
 * ##
 */
public abstract class Packet {


  /**
   * Output packet data.
   * ##
   */
  public abstract void writeTo(DataOutputStream stream) throws IOException;


  /**
   * Get the packet type id.
   * ##
   */
  public abstract byte getType();


  /**
   * Get the packet version.
   * ##
   */
  public abstract byte getVersion();

}
