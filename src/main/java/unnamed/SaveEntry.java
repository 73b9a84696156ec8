/*
 * Writes kind, count and enabled as one byte, a big-endian short and a boolean byte, four bytes in
 * all.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class SaveEntry {
  public byte kind;
  public short count;
  public boolean enabled;

  public void write(DataOutputStream out) throws IOException {
    out.writeByte(this.kind);
    out.writeShort(this.count);
    out.writeBoolean(this.enabled);
  }
}
