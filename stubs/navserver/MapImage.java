/*
 * Part of the navigation server stand-in: the destination map (6). Stand-in for the server's map
 * renderer, which cannot be had here and is not rebuilt: it answers with a plain PNG of the size
 * asked for (a grid every 100 m and the place marked), in the one record that
 * unnamed.RenderRequest reads.
 *
 * Request (unnamed.StateRecord): B kind, B flag, I x, I y, S width, S height, S flags, B state,
 * B stateSub, B mode, B level, and when state is not 1 the place (MapItem.writeTo, short form:
 * B type, 7 x U, I lat, I lon (degrees x 1e6), I priority, I rank, I flags, I index, Z hidden).
 * State 0 centres the map on the place; state 1 moves the centre of the last map x, y pixels
 * (right, down) at the level asked for. Level 0 is 1 m a pixel, each level doubles it.
 * Reply: record 6 with the PNG bytes.
 */
package navserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class MapImage {
    /** The centre of the last map, metres east and north of the place, and the place's own. */
    private static double centreX, centreY, placeX, placeY;

    /** Answers a request of the given type into out; false when the type is not this part's. */
    static boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        if (type != 6) {
            return false;
        }
        in.readByte();
        in.readByte();
        int dx = in.readInt();
        int dy = in.readInt();
        int width = in.readShort();
        int height = in.readShort();
        in.readShort();
        int state = in.readByte();
        in.readByte();
        in.readByte();
        int level = in.readByte();
        if (width <= 0 || height <= 0 || width > 2000 || height > 2000 || level < 0 || level > 20) {
            NavServer.error(out, -1, "Bad map size or level");
            return true;
        }
        double metres = 1 << level;
        synchronized (MapImage.class) {
            if (state != 1) {
                in.readByte();
                for (int i = 0; i < 7; i++) {
                    in.readUTF();
                }
                double lat = in.readInt() / 1e6;
                placeY = lat * 111320;
                placeX = in.readInt() / 1e6 * 111320 * Math.cos(Math.toRadians(lat));
                centreX = 0;
                centreY = 0;
            }
            centreX += dx * metres;
            centreY -= dy * metres;
            NavServer.record(out, 6, draw(width, height, metres, centreX, centreY));
        }
        return true;
    }

    /**
     * The map of width x height pixels of metres each around the centre, the place at 0, 0; grid
     * lines every 100 m east and north of 0, 0 degrees.
     */
    private static byte[] draw(int width, int height, double metres, double cx, double cy) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF0EDE4));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xD0CCC0));
        double left = cx - width / 2 * metres;
        double top = cy + height / 2 * metres;
        for (double x = Math.ceil((placeX + left) / 100) * 100 - placeX; x < left + width * metres; x += 100) {
            int px = (int) Math.round((x - left) / metres);
            g.drawLine(px, 0, px, height);
        }
        for (double y = Math.floor((placeY + top) / 100) * 100 - placeY; y > top - height * metres; y -= 100) {
            int py = (int) Math.round((top - y) / metres);
            g.drawLine(0, py, width, py);
        }
        // The place: a red ring with a dot, where it lies on this map.
        int px = (int) Math.round(-left / metres);
        int py = (int) Math.round(top / metres);
        g.setColor(new Color(0xE02020));
        g.fillOval(px - 3, py - 3, 7, 7);
        g.drawOval(px - 8, py - 8, 16, 16);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
