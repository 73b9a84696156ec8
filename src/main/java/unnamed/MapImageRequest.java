/*
 * A packet describing a map image request, filled by init or initWithPlace and serialized by
 * writeTo as a 20-byte header. When state is not 1, the mapPlace address block follows the header.
 * Neither init method sets kind, flag or mode, so they keep whatever the caller assigned, 0 by
 * default.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class MapImageRequest
extends Packet
{
    public int             tick;
    /**
     * getType returns this field, so the packet type is 6 unless it is changed.
     */
    public byte            version = 6;
    public byte            kind;
    public byte            flag;
    public int             x;
    public int             y;
    public short           width;
    public short           height;
    public short           flags;
    public byte            state;
    public byte            stateSub;
    public byte            mode;
    public byte            level;
    /**
     * Created with type byte 12; initWithPlace stores its latitude and longitude here.
     */
    public AddressItem     mapPlace    = new AddressItem((byte) 12);
    
    public MapImageRequest() {
    }
    
    /**
     * Leaves state at 0, so writeTo appends the mapPlace block.
     */
    public void initWithPlace(int width, int height, byte level, int placeLat, int placeLon) {
        this.tick = 0;
        this.mapPlace.lat = placeLat;
        this.mapPlace.lon = placeLon;
        this.state = 0;
        this.stateSub = 0;
        this.x = this.y = 0;
        // The int arguments are narrowed to short, so only their low 16 bits are written.
        this.width = (short) width;
        this.height = (short) height;
        this.flags = 0;
        this.level = level;
    }
    
    /**
     * Sets state 1, so writeTo omits the mapPlace block.
     */
    public void init(int width, int height, byte level) {
        this.tick = 0;
        this.state = 1;
        this.stateSub = 1;
        this.x = this.y = 0;
        this.width = (short) width;
        this.height = (short) height;
        this.flags = 0;
        this.level = level;
    }
    
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(this.kind);
        out.writeByte(this.flag);
        out.writeInt(this.x);
        out.writeInt(this.y);
        out.writeShort(this.width);
        out.writeShort(this.height);
        out.writeShort(this.flags);
        out.writeByte(this.state);
        out.writeByte(this.stateSub);
        out.writeByte(this.mode);
        out.writeByte(this.level);
        // Readers must check the state byte to know whether mapPlace bytes follow.
        if (this.state != 1) {
            this.mapPlace.writeTo(out, false);
        }
        out.flush();
    }
    
    public byte getType() {
        return this.version;
    }
    
    public byte getVersion() {
        return 2;
    }
}
