/*
 * Serialises a route record as a packet of type 3, version 2, writing ints and UTF strings in
 * fixed order with the map item in between; payload must be set first, and a reader must follow
 * this order, where title comes before level.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class RouteRecord extends Packet {

    public int kind = 0;
    public int flags = 0;
    public String label = "";
    public int count = 0;
    public int level = 0;
    public String title = "";
    public MapItem payload;
    public String note = "";
    public int version = 0;

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(kind);
        out.writeInt(flags);
        out.writeUTF(label);
        out.writeInt(count);
        out.writeUTF(title);
        out.writeInt(level);
        payload.writeTo(out, false);
        out.writeUTF(note);
        out.writeInt(version);
    }

    public byte getType() {
        return 3;
    }

    public byte getVersion() {
        return 2;
    }
}
