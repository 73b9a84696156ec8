/*
 * Part of the navigation server stand-in: the destination map (6). Stand-in for the server's map
 * renderer, which cannot be had here and is not rebuilt: it answers with a plain PNG of the size
 * asked for (a grid every 100 m and the place marked), in the one record that
 * unnamed.RenderRequest reads.
 *
 * Request (unnamed.MapImageRequest): B kind, B flag, I x, I y, S width, S height, S flags, B state,
 * B stateSub, B mode, B level, and when state is not 1 the place (MapItem.writeTo, short form:
 * B type, 7 x U, I lat, I lon (degrees x 1e6), I priority, I rank, I flags, I index, Z hidden).
 * State 0 centres the map on the place; state 1 moves the centre of the last map x, y pixels
 * (right, down) at the level asked for. Level 0 is 1 m a pixel, each level doubles it.
 * Reply: record 6 with the PNG bytes.
 *
 * A pedestrian route (route type 2 of the route request, type 4) is answered page by page, as
 * unnamed.PedestrianRouteResponse reads it: a page a maneuver (the start of each link, then the
 * arrival), each a PNG of the route's lines 300 m across around the maneuver, north up, the
 * maneuver marked.
 * Record 0x0c: S 0 (no route notes), I metres, I seconds, S n x direction (U text, B kind: the
 * maneuver icon the itinerary shows, as unnamed.InstructionBuilder numbers them (0 start and
 * straight on, 2 right, 5 left, 23 arrival), I metres from the start, I x, I y (metres east and
 * north of the start), S page), S n pages.
 * Record 0x0d a page: B 1, I page, I metres from the start, I metres to the next maneuver,
 * I metres left, I width, I height, S 0, I n, n bytes of PNG.
 */
package navserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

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

    /** Page size in pixels and metres a pixel. */
    private static final int PAGE = 240;
    private static final double PAGE_METRES = 300.0 / PAGE;

    /** Answers a pedestrian route: its maneuvers, then one page each. */
    static void pages(List<Routes.Link> links, DataOutputStream out) throws IOException {
        int n = links.size() + 1;
        int[] kind = new int[n];
        int[] x = new int[n];
        int[] y = new int[n];
        int[] from = new int[n];
        String[] text = new String[n];
        int metres = 0;
        for (int i = 0; i < n; i++) {
            Routes.Link link = links.get(Math.min(i, n - 2));
            boolean arrival = i == n - 1;
            int p = arrival ? link.x.length - 1 : 0;
            x[i] = link.x[p];
            y[i] = link.y[p];
            from[i] = metres;
            text[i] = link.name;
            if (arrival) {
                kind[i] = 23;
            } else if (i > 0) {
                Routes.Link before = links.get(i - 1);
                int k = before.x.length - 1;
                long cross = (long) (before.x[k] - before.x[k - 1]) * (link.y[1] - link.y[0])
                        - (long) (before.y[k] - before.y[k - 1]) * (link.x[1] - link.x[0]);
                kind[i] = cross < 0 ? 2 : cross > 0 ? 5 : 0;
                metres += before.length;
                from[i] = metres;
            }
        }
        int total = metres + links.get(n - 2).length;
        from[n - 1] = total;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeShort(0);
        r.writeInt(total);
        r.writeInt(links.get(0).secondsLeft);
        r.writeShort(n);
        for (int i = 0; i < n; i++) {
            r.writeUTF(text[i]);
            r.writeByte(kind[i]);
            r.writeInt(from[i]);
            r.writeInt(x[i]);
            r.writeInt(y[i]);
            r.writeShort(i);
        }
        r.writeShort(n);
        NavServer.record(out, 0x0c, bytes.toByteArray());
        for (int i = 0; i < n; i++) {
            BufferedImage image = new BufferedImage(PAGE, PAGE, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xF0EDE4));
            g.fillRect(0, 0, PAGE, PAGE);
            g.setColor(new Color(0x3060D0));
            g.setStroke(new java.awt.BasicStroke(5));
            for (Routes.Link link : links) {
                for (int p = 1; p < link.x.length; p++) {
                    g.drawLine(px(link.x[p - 1] - x[i]), py(link.y[p - 1] - y[i]), px(link.x[p] - x[i]), py(link.y[p] - y[i]));
                }
            }
            g.setColor(new Color(0xE02020));
            g.fillOval(PAGE / 2 - 6, PAGE / 2 - 6, 13, 13);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes.reset();
            r.writeByte(1);
            r.writeInt(i);
            r.writeInt(from[i]);
            r.writeInt(i + 1 < n ? from[i + 1] - from[i] : 0);
            r.writeInt(total - from[i]);
            r.writeInt(PAGE);
            r.writeInt(PAGE);
            r.writeShort(0);
            r.writeInt(png.size());
            r.write(png.toByteArray());
            NavServer.record(out, 0x0d, bytes.toByteArray());
        }
    }

    private static int px(int metres) {
        return PAGE / 2 + (int) Math.round(metres / PAGE_METRES);
    }

    private static int py(int metres) {
        return PAGE / 2 - (int) Math.round(metres / PAGE_METRES);
    }
}
