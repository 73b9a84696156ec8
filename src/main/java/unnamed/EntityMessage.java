/*
 * Builds and serializes a message of type 9, version 2. setup fills the fields with fixed defaults
 * plus the given position, opcode, two map items and entry list. writeTo emits those fields in a
 * fixed binary order.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class EntityMessage extends BaseMessage {
    public byte flags;

    private MapItem header;
    private MapItem footer;

    private Vector entries;

    
    public void setup(MapItem header, MapItem footer, int lat, int lon, byte opcode, Vector entries) {
        this.state = 0;
        this.flags = 0;
        this.priority = 100;
        this.radius = 500;
        this.range = 500;
        // lat and lon are narrowed to short, so values outside -32768 to 32767 wrap.
        this.lat = (short)lat;
        this.lon = (short)lon;
        this.opcode = opcode;
        this.header = header;
        this.footer = footer;
        this.entries = entries;
    }

    public void writeTo(DataOutputStream output) throws IOException {
        output.writeByte(this.version);
        output.writeByte(this.priority);
        output.writeByte(this.flags);
        output.writeInt(this.radius);
        output.writeInt(this.range);
        output.writeShort(this.lat);
        output.writeShort(this.lon);
        output.writeByte(this.channel);
        output.writeByte(this.opcode);
        // setup must have run first, because both map items are written without a null check.
        this.header.writeTo(output, false);
        this.footer.writeTo(output, false);

        // A null list is written as a count of zero.
        short count = this.entries != null ? (short)this.entries.size() : (short)0;
        output.writeShort(count);
        for (short i = 0; i < count; i++) {
            ((SaveEntry)this.entries.elementAt(i)).write(output);
        }
    }

    public byte getType() {
        return 9;
    }

    public byte getVersion() {
        return 2;
    }
}
