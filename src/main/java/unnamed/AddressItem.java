/*
 * Represents a map location of one of several numbered kinds and gives it a display label, an icon
 * and a field-by-field equality test. Types 1, 3, 4, 8 and 10 are labelled with their extra text,
 * and types 11 and 12 with their formatted latitude and longitude. The static read method rebuilds
 * an item from a DataInputStream. For type 13 it yields a PoiItem instead, filling the shared
 * MapItem fields before the PoiItem-only ones.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class AddressItem extends MapItem {

    /**
     * Type -1 has no case in getLabel or getIcon, so it gets the default label and a null icon.
     */
    public AddressItem() {
        super((byte) -1);
    }

    public AddressItem(byte type) {
        super(type);
    }

    /**
     * A fresh AddressItem is handed to copyTo as the target, so the result is an AddressItem
     * whatever copyTo fills in.
     */
    public MapItem copy() {
        return super.copyTo(new AddressItem());
    }

    /**
     * inline only matters for types 11 and 12, where it picks a comma to keep both coordinates on
     * one line or a newline to split them over two. Unlisted types, -1 included, get string 207
     * from StringPool.
     */
    public String getLabel(boolean inline) {

        String text = null;

        switch (type) {
            case 1:
            case 3:
            case 4:
            case 8:
            case 10:
                text = this.extra;
                break;
            case 11:
            case 12:
                // The buffer is static and shared by every MapItem, so it is cleared first to drop
                // text left by the previous label.
                MapItem.buffer.setLength(0);
                // The byte argument is 0 for the latitude here and 1 for the longitude below.
                MapItem.buffer.append(TextUtils.formatDegreesMinutes(lat, (byte) 0));

                if (inline) {
                    MapItem.buffer.append(',');
                } else {
                    MapItem.buffer.append('\n');
                }

                MapItem.buffer.append(TextUtils.formatDegreesMinutes(lon, (byte) 1));
                text = MapItem.buffer.toString();
                break;

            default:
                text = StringPool.getString(207);
        }

        return text;
    }

    /**
     * Any exception in the checks, such as a failed cast when otherItem is not an AddressItem, is
     * caught and turned into false rather than thrown.
     */
    public boolean isSameAs(MapItem otherItem) {

        try {

            AddressItem item = (AddressItem) otherItem;

            // Only the type, six strings and the two coordinates are compared. extra, description
            // and numeric fields such as priority and rank are not, so two items that differ only
            // there count as the same.
            if (this.type != item.type
                    || !(this.label.equals(item.label))
                    || !(this.title.equals(item.title))
                    || !(this.value.equals(item.value))
                    || !this.key.equals(item.key)
                    || !this.text.equals(item.text)
                    || !(this.note.equals(item.note))
                    || this.lat != item.lat
                    || this.lon != item.lon) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns null for any type without a case. Only type 12 depends on day, where true gives
     * gps.png and false gives gps_off.png.
     */
    public Image getIcon(boolean day) {

        Image icon = null;

        switch (this.type) {
            case 1:
                icon = ImageCache.getImage("/i/general/house.png", true);
                break;
            case 3:
                icon = ImageCache.getImage("/i/general/city.png", true);
                break;
            case 4:
                icon = ImageCache.getImage("/i/general/intersection.png", true);
                break;
            case 8:
                icon = ImageCache.getImage("/i/general/street.png", true);
                break;
            case 10:
                icon = ImageCache.getImage("/i/general/post_code.png", true);
                break;
            case 11:
                icon = ImageCache.getImage("/i/general/pin.png", true);
                break;
            case 12:
                if (day) {
                    icon = ImageCache.getImage("/i/general/gps.png", true);
                } else {
                    icon = ImageCache.getImage("/i/general/gps_off.png", true);
                }
                break;
        }

        return icon;
    }

    /**
     * Record layout: schema int, type byte, 7 strings, lat/lon ints, description, 4 ints and a
     * hidden flag. The visible flag is present only from schema 2. Type 13 is followed by extra
     * PoiItem fields. Unknown types throw before any field is read, so the stream position is
     * lost.
     */
    public static MapItem read(DataInputStream dis) throws IOException {

        MapItem item = null;
        // schema only decides whether the visible flag follows the hidden flag further down.
        int schema = dis.readInt();
        byte type = dis.readByte();

        // Type 13 builds a PoiItem so the shared fields below land in it and the PoiItem-only
        // fields can be read after them.
        switch (type) {
            case -1:
            case 1:
            case 3:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12: {
                item = new AddressItem(type);
                break;
            }
            case 13: {
                item = new PoiItem();
                break;
            }
            default:
                throw new IOException();
        }

        // The read order must match the writer exactly, because each readUTF expects a two-byte
        // length prefix followed by modified UTF-8 bytes.
        item.key = dis.readUTF();
        item.value = dis.readUTF();
        item.label = dis.readUTF();
        item.title = dis.readUTF();
        item.text = dis.readUTF();
        item.note = dis.readUTF();
        item.extra = dis.readUTF();

        item.lat = dis.readInt();
        item.lon = dis.readInt();
        item.description = dis.readUTF();

        item.priority = dis.readInt();
        item.rank = dis.readInt();
        item.flags = dis.readInt();
        item.index = dis.readInt();
        item.hidden = dis.readBoolean();

        // Schema 1 records end the shared part after hidden, so visible keeps its default. A
        // schema 2 record carries one more boolean byte here.
        if (schema > 1) {
            item.visible = dis.readBoolean();
        }

        if (type == 13) {
            // The cast holds because type 13 built a PoiItem above.
            PoiItem poiEntry = (PoiItem) item;
            poiEntry.timestamp = dis.readLong();
            poiEntry.name = dis.readUTF();
            poiEntry.author = dis.readUTF();
            poiEntry.placeName = dis.readUTF();
            poiEntry.subtitle = dis.readUTF();
            poiEntry.placeAddress = dis.readUTF();
            poiEntry.extra2 = dis.readUTF();
            poiEntry.storedHash = dis.readInt();
            poiEntry.storedVersion = dis.readByte();
            poiEntry.categoryId = dis.readInt();
        }

        return item;
    }
}
