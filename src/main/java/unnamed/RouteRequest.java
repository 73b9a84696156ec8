package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Route request, packet type 4, version 1, filled in by RouteController.beginRouteFetch. Field
 * order in writeTo is the wire format:
 * B routeType, Z showResults, B routeMode, Z includeWarnings, U clientId,
 * U sessionId, B deviceType, I heading, source and destination as MapItem.writeTo(false),
 * S n + n SaveEntry (menuItems), B extraFlags, B extraOptions, B distanceUnit, I edgeCount,
 * I speedLimit.
 */
public class RouteRequest extends Packet {

    public int routeType;
    public boolean showResults;
    public int routeMode;
    public boolean includeWarnings;
    public String clientId = "";
    public String sessionId = "";
    public int deviceType;
    public int heading;
    public MapItem source;
    public MapItem destination;
    public Vector menuItems;
    public int extraFlags;
    public int extraOptions;
    public int distanceUnit;
    public int edgeCount;
    public int speedLimit;

    /**
     * source and destination must be set; null ids go out as empty strings and a null menuItems
     * as no entries.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        // writeByte keeps only the low 8 bits, so every byte field here must fit in one byte or
        // the server reads a different value.
        out.writeByte(routeType);
        out.writeBoolean(showResults);
        out.writeByte(routeMode);
        out.writeBoolean(includeWarnings);
        // writeUTF takes at most 65535 encoded bytes and throws UTFDataFormatException on longer
        // ids, leaving a half-written packet.
        out.writeUTF(clientId != null ? clientId : "");
        out.writeUTF(sessionId != null ? sessionId : "");
        out.writeByte(deviceType);
        out.writeInt(heading);
        source.writeTo(out, false);
        destination.writeTo(out, false);
        int count = menuItems != null ? menuItems.size() : 0;
        // The two-byte count goes before the entries so the reader knows how many SaveEntry
        // records follow.
        out.writeShort(count);
        // Every element must be a SaveEntry; anything else throws ClassCastException partway
        // through the write.
        for (int i = 0; i < count; i++) {
            ((SaveEntry) menuItems.elementAt(i)).write(out);
        }
        out.writeByte(extraFlags);
        out.writeByte(extraOptions);
        out.writeByte(distanceUnit);
        out.writeInt(edgeCount);
        out.writeInt(speedLimit);
    }

    /**
     * The type and version tag this field layout for the reader.
     */
    public byte getType() {
        return 4;
    }

    public byte getVersion() {
        return 1;
    }
}
