/*
 * Part of the navigation server stand-in: Geocoding (2), POI search (3) and reverse geocode (10),
 * answered from the place file stubs/navserver/places.txt (cities, streets with house-number
 * ranges, crossings and POIs). Requests and replies as the client's AddressSearchRequest/AddressScreen,
 * RouteRecord/PoiScreen and ReverseGeocodeRequest/PointDetailScreen write and read them; coordinates in
 * millionths of a degree. A search that matches nothing gets an empty page; a reverse geocode with
 * no place near gets -10.
 */
package navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Places {
    /** The place file, relative to the project root where run.sh and the tests start. */
    static File file = new File("stubs/navserver/places.txt");
    private static final int UNSET = Integer.MIN_VALUE;
    /** How far a reverse geocode looks for a street or crossing, and for a city, in metres. */
    private static final double NEAR = 1000, CITY_NEAR = 5000;

    /** Answers a request of the given type into out; false when the type is not this part's. */
    static boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        switch (type) {
            case 2:
                geocode(in, out);
                return true;
            case 3:
                poiSearch(in, out);
                return true;
            case 10:
                reverse(in, out);
                return true;
            default:
                return false;
        }
    }

    /** One line of the place file. */
    static class Place {
        String kind, country, city, name, second = "", number = "", phone = "";
        int category, first, last;
        double lat, lon, lat2, lon2;
    }

    static List<Place> places() throws IOException {
        List<Place> list = new ArrayList<Place>();
        for (String line : Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            Place p = new Place();
            p.kind = f[0];
            p.country = f[1];
            if (p.kind.equals("city")) {
                p.city = p.name = f[2];
                p.lat = Double.parseDouble(f[3]);
                p.lon = Double.parseDouble(f[4]);
            } else if (p.kind.equals("street")) {
                p.city = f[2];
                p.name = f[3];
                p.first = Integer.parseInt(f[4]);
                p.last = Integer.parseInt(f[5]);
                p.lat = Double.parseDouble(f[6]);
                p.lon = Double.parseDouble(f[7]);
                p.lat2 = Double.parseDouble(f[8]);
                p.lon2 = Double.parseDouble(f[9]);
            } else if (p.kind.equals("crossing")) {
                p.city = f[2];
                p.name = f[3];
                p.second = f[4];
                p.lat = Double.parseDouble(f[5]);
                p.lon = Double.parseDouble(f[6]);
            } else {
                p.category = Integer.parseInt(f[2]);
                p.name = f[3];
                p.city = f[4];
                p.second = f[5];
                p.number = f[6];
                p.phone = f[7];
                p.lat = Double.parseDouble(f[8]);
                p.lon = Double.parseDouble(f[9]);
            }
            list.add(p);
        }
        return list;
    }

    /** A field matches when empty or when the name contains it, case and spacing aside. */
    static boolean matches(String query, String name) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        return q.isEmpty() || name.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Request: I first, I last, U map id, U state, U second street (zip), U extra, U street,
     * U city, U country, B kind (1 address, 2 intersection), I, I. Reply 4: I total, I first,
     * I count, then per place B type and the MapItem fields. A street may carry a house number
     * before or after the name; a number outside the street's range finds nothing there.
     */
    static void geocode(DataInputStream in, DataOutputStream out) throws IOException {
        int first = in.readInt();
        int last = in.readInt();
        in.readUTF();
        in.readUTF();
        String second = in.readUTF();
        in.readUTF();
        String street = in.readUTF().trim();
        String city = in.readUTF();
        String country = in.readUTF();
        int kind = in.readByte();
        String number = "";
        Matcher m = Pattern.compile("^(\\d+)\\s+(.+)$|^(.+?)\\s+(\\d+)$").matcher(street);
        if (m.matches()) {
            number = m.group(1) != null ? m.group(1) : m.group(4);
            street = m.group(1) != null ? m.group(2) : m.group(3);
        }
        List<byte[]> found = new ArrayList<byte[]>();
        for (Place p : places()) {
            if (!p.country.equals(country) || !matches(city, p.city)) {
                continue;
            }
            if (kind == 2 && p.kind.equals("crossing") && !street.isEmpty()
                    && (matches(street, p.name) && matches(second, p.second)
                    || matches(street, p.second) && matches(second, p.name))) {
                found.add(item(4, p, "", p.name, p.second, p.name + " & " + p.second + ", " + p.city, p.lat, p.lon));
            } else if (kind == 1 && p.kind.equals("street") && !street.isEmpty() && matches(street, p.name)) {
                if (number.isEmpty()) {
                    found.add(item(8, p, "", p.name, "", p.name + ", " + p.city,
                            (p.lat + p.lat2) / 2, (p.lon + p.lon2) / 2));
                } else {
                    int n = Integer.parseInt(number);
                    if (n >= p.first && n <= p.last) {
                        double t = p.last == p.first ? 0 : (n - p.first) / (double) (p.last - p.first);
                        found.add(item(1, p, String.valueOf(n), p.name, "", p.name + " " + n + ", " + p.city,
                                p.lat + t * (p.lat2 - p.lat), p.lon + t * (p.lon2 - p.lon)));
                    }
                }
            }
        }
        page(out, 4, found, first, last);
    }

    /** One page of results, the items first to last: I total, I first, I count, the items. */
    static void page(DataOutputStream out, int code, List<byte[]> found, int first, int last) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeInt(found.size());
        r.writeInt(first);
        int end = Math.min(last + 1, found.size());
        r.writeInt(Math.max(0, end - first));
        for (int i = first; i < end; i++) {
            r.write(found.get(i));
        }
        NavServer.record(out, code, bytes.toByteArray());
    }

    /** An address place: B type, 7U (country, city, street, house number, second street, note, text shown), 2I, 4I, Z. */
    static byte[] item(int type, Place p, String number, String street, String second, String text, double lat, double lon)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeByte(type);
        fields(r, p.country, p.city, street, number, second, text, lat, lon);
        return bytes.toByteArray();
    }

    static void fields(DataOutputStream r, String country, String city, String street, String number, String second,
            String extra, double lat, double lon) throws IOException {
        r.writeUTF(country);
        r.writeUTF(city);
        r.writeUTF(street);
        r.writeUTF(number);
        r.writeUTF(second);
        r.writeUTF("");
        r.writeUTF(extra);
        r.writeInt((int) Math.round(lat * 1e6));
        r.writeInt((int) Math.round(lon * 1e6));
        for (int i = 0; i < 4; i++) {
            r.writeInt(UNSET);
        }
        r.writeBoolean(false);
    }

    /** Reads the MapItem header form (B type, 7U, I lat, I lon, 4I, Z); returns {lat, lon}. */
    static int[] readPoint(DataInputStream in) throws IOException {
        in.readByte();
        for (int i = 0; i < 7; i++) {
            in.readUTF();
        }
        int[] point = { in.readInt(), in.readInt() };
        for (int i = 0; i < 4; i++) {
            in.readInt();
        }
        in.readBoolean();
        return point;
    }

    /** Metres between two points given in degrees, on a flat earth around them. */
    static double distance(double lat, double lon, double lat2, double lon2) {
        double x = (lon2 - lon) * Math.cos(Math.toRadians((lat + lat2) / 2));
        return Math.sqrt(x * x + (lat2 - lat) * (lat2 - lat)) * 111195;
    }

    /**
     * Request: I first, I last, U category set, I category count, U set title, I category id,
     * centre (MapItem header form), U name query, I. Reply 7: I total, I first, I count, then per
     * POI the PoiItem header form (L, U name, U, U name, U city, U phone, U, then B type and the
 * MapItem fields with the address as text shown, I hash), nearest first. A centre with no position gets -10.
     */
    static void poiSearch(DataInputStream in, DataOutputStream out) throws IOException {
        int first = in.readInt();
        int last = in.readInt();
        in.readUTF();
        in.readInt();
        in.readUTF();
        int category = in.readInt();
        int[] centre = readPoint(in);
        String query = in.readUTF();
        if (centre[0] == UNSET || centre[1] == UNSET) {
            NavServer.error(out, -10, "No position to search around");
            return;
        }
        final double lat = centre[0] / 1e6, lon = centre[1] / 1e6;
        List<Place> found = new ArrayList<Place>();
        for (Place p : places()) {
            if (p.kind.equals("poi") && (category == 0 || p.category == category) && matches(query, p.name)) {
                found.add(p);
            }
        }
        found.sort((a, b) -> Double.compare(distance(lat, lon, a.lat, a.lon), distance(lat, lon, b.lat, b.lon)));
        List<byte[]> items = new ArrayList<byte[]>();
        for (Place p : found) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(bytes);
            r.writeLong(0);
            r.writeUTF(p.name);
            r.writeUTF("");
            r.writeUTF(p.name);
            r.writeUTF(p.city);
            r.writeUTF(p.phone);
            r.writeUTF("");
            r.writeByte(13);
            fields(r, p.country, p.city, p.second, p.number, "", p.second + " " + p.number + ", " + p.city, p.lat, p.lon);
            r.writeInt(p.name.hashCode());
            items.add(bytes.toByteArray());
        }
        page(out, 7, items, first, last);
    }

    /**
     * Request: I lat, I lon. Reply 14: the nearest house on a street or crossing within NEAR, else
     * the nearest city within CITY_NEAR, as B type and the MapItem fields; none gets -10.
     */
    static void reverse(DataInputStream in, DataOutputStream out) throws IOException {
        int lat6 = in.readInt(), lon6 = in.readInt();
        double lat = lat6 / 1e6, lon = lon6 / 1e6;
        byte[] best = null, city = null;
        double bestDistance = NEAR, cityDistance = CITY_NEAR;
        for (Place p : places()) {
            if (lat6 == UNSET || lon6 == UNSET) {
                break;
            }
            if (p.kind.equals("street")) {
                // The nearest point of the street, and the house number there.
                double dy = p.lat2 - p.lat, dx = p.lon2 - p.lon;
                double t = Math.max(0, Math.min(1, ((lat - p.lat) * dy + (lon - p.lon) * dx) / (dy * dy + dx * dx)));
                double d = distance(lat, lon, p.lat + t * dy, p.lon + t * dx);
                if (d < bestDistance) {
                    int n = p.first + (int) Math.round(t * (p.last - p.first));
                    bestDistance = d;
                    best = item(1, p, String.valueOf(n), p.name, "", p.name + " " + n + ", " + p.city,
                            p.lat + t * dy, p.lon + t * dx);
                }
            } else if (p.kind.equals("crossing") && distance(lat, lon, p.lat, p.lon) < bestDistance) {
                bestDistance = distance(lat, lon, p.lat, p.lon);
                best = item(4, p, "", p.name, p.second, p.name + " & " + p.second + ", " + p.city, p.lat, p.lon);
            } else if (p.kind.equals("city") && distance(lat, lon, p.lat, p.lon) < cityDistance) {
                cityDistance = distance(lat, lon, p.lat, p.lon);
                city = item(3, p, "", "", "", p.city, p.lat, p.lon);
            }
        }
        if (best == null) {
            best = city;
        }
        if (best == null) {
            NavServer.error(out, -10, "No place near this point");
        } else {
            NavServer.record(out, 14, best);
        }
    }
}
