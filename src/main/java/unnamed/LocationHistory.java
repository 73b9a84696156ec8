/*
 * Keeps a static, most-recent-first history of up to 15 map locations plus the last search text,
 * and three lists of up to 15 strings: queries, addresses and places. These are persisted in the
 * record store "polaris_history", with the locations in record 1 and the string lists in record 2.
 * Two dirty flags mark which record has changed, and saveIfDirty writes only those through one
 * shared store handle. Stored data is read only by the first getLastSearch call, which rebuilds an
 * empty store when the store is missing or fails to parse. migrateLegacy rebuilds the store from
 * the older "Inca_History" store and then deletes that store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class LocationHistory {
    /**
     * getLastSearch reports an empty value as null.
     */
    private static String lastSearch = "";

    /**
     * Slots 0 to locationCount-1 are in use, newest first; the array length of 15 is the cap.
     */
    private static MapItem[] locations = new MapItem[15];
    private static int locationCount = 0;
    /**
     * Marks record 1 (locations and lastSearch) for saveIfDirty.
     */
    private static boolean locationsDirty = false;

    /**
     * Each list holds up to 15 strings, newest first, with its own count below.
     */
    private static String[] queries = new String[15];
    private static String[] addresses = new String[15];
    private static String[] places = new String[15];
    private static int queryCount = 0;
    private static int addressCount = 0;
    private static int placeCount = 0;
    /**
     * Marks record 2 (the three string lists) for saveIfDirty.
     */
    private static boolean literalsDirty = false;

    /**
     * Stored data is loaded only by getLastSearch, and only while this is true. saveIfDirty also
     * clears it, so a save before the first getLastSearch means the stored history is never read.
     */
    private static boolean needsLoad = true;

    /**
     * Starts from an empty new store, then reads the legacy record into locations; a read failure
     * keeps the items read so far. The legacy store is flushed and deleted. When any item was
     * read, the newest one's key becomes the last search and the history is saved.
     */
    public static void migrateLegacy() {
        clearStore();
        recreateStore();
        RecordStoreHandle store = null;
        try {
            store = IncaMidlet.rmsStore.openRecord("Inca_History", false);
            if (store.size() > 0) {
                byte[] data = store.read(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // version, not used
                in.readInt();
                int count = in.readInt();
                // The count is capped so the fixed array cannot overflow; records past 15 are not
                // read.
                if (count > 15) {
                    count = 15;
                }
                for (int i = 0; i < count; i++) {
                    MapItem item = AddressItem.read(in);
                    locations[locationCount++] = item;
                }
                in.close();
            }
        } catch (Exception ex) {}

        // store is non-null only if openRecord succeeded; deletion errors are ignored.
        if (store != null) {
            try {
                store.flush();
                IncaMidlet.rmsStore.deleteRecord("Inca_History");
            } catch (Exception ignore) {}
            store = null;
        }

        if (locationCount > 0) {
            lastSearch = locations[0].key;
            locationsDirty = true;
            saveIfDirty();
        }
    }

    /**
     * The store is opened at most once: saveLocations opens it if needed and returns the handle,
     * saveLiterals reuses it, and it is flushed once below. Returns true when either part was due,
     * even if its write only logged an error.
     */
    public static final boolean saveIfDirty() {
        boolean saved = false;
        RecordStoreHandle store = null;
        if (locationsDirty) {
            store = saveLocations(store);
            saved = true;
        }

        if (literalsDirty) {
            store = saveLiterals(store);
            saved = true;
        }

        if (store != null) {
            try {
                store.flush();
            } catch (Exception e) {
                Log.error(new StringBuffer().append("LocationHistory.rmsSaveLocations(close): ").append(e.toString()).toString());
            }
        }
        // Clearing this keeps a later getLastSearch from replacing the in-memory history with the
        // stored one.
        needsLoad = false;
        return saved;
    }

    public static final String getLastSearch() {
        // Record 2 is read only when record 1 loaded. A failed parse deletes the store and
        // recreates it empty, a missing store is created empty, and other errors are only logged.
        if (needsLoad) {
            needsLoad = false;
            try {
                RecordStoreHandle store = IncaMidlet.rmsStore.openRecord("polaris_history", false);
                boolean ok = loadLocations(store);
                if (ok) {
                    ok = loadLiterals(store);
                }
                // The handle is flushed before clearStore deletes the record store.
                store.flush();
                if (!ok) {
                    clearStore();
                    recreateStore();
                }
            } catch (RecordNotFoundException e) {
                recreateStore();
            } catch (Exception e) {
                Log.error("LocationHistory: Unable to load RMS");
            }
        }
        String search = lastSearch;
        if (search != null && search.length() <= 0) {
            search = null;
        }
        return search;
    }

    public static final void setLastSearch(String text) {
        // A null text is stored as an empty string.
        lastSearch = text == null ? "" : text;
        locationsDirty = true;
    }

    /**
     * Returns a copy of the used slots, newest first, or null when there are none.
     */
    public static final MapItem[] getLocations() {
        MapItem[] result = null;
        if (locationCount > 0) {
            result = new MapItem[locationCount];
            System.arraycopy(locations, 0, result, 0, locationCount);
        }
        return result;
    }

    public static final boolean addLocation(MapItem place) {
        // Items of type -1, 11, 12 and 14 are never recorded.
        if (place.type == -1 || place.type == 14 || place.type == 12 || place.type == 11) {
            return false;
        }

        int index = -1;
        // A copy is stored, and a match found by isSameAs is replaced by that copy.
        MapItem item = place.copy();
        for (int i = 0; i < locationCount; i++) {
            if (locations[i].isSameAs(item)) {
                index = i;
                break;
            }
        }

        // A match at index 0 is already first, so nothing moves. Example: with A, B, C and a match
        // at index 2, arraycopy shifts A and B to slots 1 and 2 and the copy goes to slot 0,
        // giving the new C, A, B.
        if (index > 0) {
            System.arraycopy(locations, 0, locations, 1, index);
            locations[0] = item;
            locationsDirty = true;
        } else if (index < 0) {
            // With all 15 slots used, the count drops first so that the shift overwrites the
            // oldest item.
            if (locationCount == locations.length) {
                locationCount--;
            }
            if (locationCount > 0) {
                System.arraycopy(locations, 0, locations, 1, locationCount);
            }
            locations[0] = item;
            locationCount++;
            locationsDirty = true;
        }

        // The return value reports only whether the item's key (null taken as empty) changed
        // lastSearch, not whether the list changed.
        String text = item.key;
        boolean changed = false;
        if (text == null) {
            text = "";
        }
        if (!text.equals(lastSearch)) {
            lastSearch = text;
            locationsDirty = true;
            changed = true;
        }
        return changed;
    }

    public static final String[] getQueries() {
        if (queryCount <= 0) {
            return null;
        }
        String[] result = new String[queryCount];
        System.arraycopy(queries, 0, result, 0, queryCount);
        return result;
    }

    public static final String[] getAddresses() {
        if (addressCount <= 0) {
            return null;
        }
        String[] result = new String[addressCount];
        System.arraycopy(addresses, 0, result, 0, addressCount);
        return result;
    }

    public static final String[] getPlaces() {
        if (placeCount <= 0) {
            return null;
        }
        String[] result = new String[placeCount];
        System.arraycopy(places, 0, result, 0, placeCount);
        return result;
    }

    public static final void addAddress(String text) {
        // Strings of 2 characters or fewer are ignored. Otherwise the list is updated
        // most-recent-first, as in addLocation, with matches found by equals.
        if (text == null || text.length() <= 2) {
            return;
        }
        int index = -1;
        for (int i = 0; i < addressCount; i++) {
            if (addresses[i].equals(text)) {
                index = i;
                break;
            }
        }
        if (index > 0) {
            System.arraycopy(addresses, 0, addresses, 1, index);
            addresses[0] = text;
            literalsDirty = true;
        } else if (index < 0) {
            if (addressCount == addresses.length) {
                addressCount--;
            }
            if (addressCount > 0) {
                System.arraycopy(addresses, 0, addresses, 1, addressCount);
            }
            addresses[0] = text;
            addressCount++;
            literalsDirty = true;
        }
    }

    public static final void addQuery(String text) {
        // Same rules as addAddress, applied to queries.
        if (text == null || text.length() <= 2) {
            return;
        }
        int index = -1;
        for (int i = 0; i < queryCount; i++) {
            if (queries[i].equals(text)) {
                index = i;
                break;
            }
        }
        if (index > 0) {
            System.arraycopy(queries, 0, queries, 1, index);
            queries[0] = text;
            literalsDirty = true;
        } else if (index < 0) {
            if (queryCount == queries.length) {
                queryCount--;
            }
            if (queryCount > 0) {
                System.arraycopy(queries, 0, queries, 1, queryCount);
            }
            queries[0] = text;
            queryCount++;
            literalsDirty = true;
        }
    }

    public static final void addPlace(String text) {
        // Same rules as addAddress, applied to places.
        if (text == null || text.length() <= 2) {
            return;
        }
        int index = -1;
        for (int i = 0; i < placeCount; i++) {
            if (places[i].equals(text)) {
                index = i;
                break;
            }
        }
        if (index > 0) {
            System.arraycopy(places, 0, places, 1, index);
            places[0] = text;
            literalsDirty = true;
        } else if (index < 0) {
            if (placeCount == places.length) {
                placeCount--;
            }
            if (placeCount > 0) {
                System.arraycopy(places, 0, places, 1, placeCount);
            }
            places[0] = text;
            placeCount++;
            literalsDirty = true;
        }
    }

    /**
     * Record 1 holds the version, the last search, the count, and then each item led by its type
     * byte. Type 13 is read as a PoiItem.
     */
    private static final boolean loadLocations(RecordStoreHandle store) {
        // The flag is cleared first, so a failed load leaves nothing marked for saving.
        locationsDirty = false;
        int version = -1;
        try {
            byte[] data = store.read(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            version = in.readInt();
            lastSearch = in.readUTF();
            locationCount = in.readInt();
            for (int i = 0; i < locationCount; i++) {
                byte type = in.readByte();
                MapItem item;
                if (type == 13) {
                    item = new PoiItem();
                } else {
                    item = new AddressItem(type);
                }
                item.readFrom(in, true);
                locations[i] = item;
            }
            in.close();
            return true;
        } catch (Exception e) {
            locationCount = 0;
            if (version >= 2) {
                Log.error(new StringBuffer().append("LocationHistory.rmsLoadLocations: ").append(e.toString()).toString());
            }
        }
        return false;
    }

    /**
     * Overwrites record 1 with version 2, the last search, the count and each item, in the layout
     * loadLocations reads. Returns the handle, which may have been opened here, for the caller to
     * reuse and flush; errors are logged, not thrown.
     */
    private static final RecordStoreHandle saveLocations(RecordStoreHandle store) {
        locationsDirty = false;
        try {
            if (store == null) {
                store = IncaMidlet.rmsStore.openRecord("polaris_history", false);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (lastSearch == null) {
                lastSearch = "";
            }
            out.writeInt(2);
            out.writeUTF(lastSearch);
            out.writeInt(locationCount);
            for (int i = 0; i < locationCount; i++) {
                locations[i].writeTo(out, true);
            }
            store.writeAt(1, bytes.toByteArray(), 0, bytes.size());
            out.close();
        } catch (Exception e) {
            Log.error(new StringBuffer().append("LocationHistory.rmsSaveLocations:").append(e.toString()).toString());
        }
        return store;
    }

    /**
     * Record 2 holds three count-prefixed lists of UTF strings, in the order queries, addresses,
     * places. On any error all three counts are reset to 0 and false is returned.
     */
    private static final boolean loadLiterals(RecordStoreHandle store) {
        literalsDirty = false;
        try {
            byte[] data = store.read(2);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            queryCount = in.readInt();
            for (int i = 0; i < queryCount; i++) {
                queries[i] = in.readUTF();
            }
            addressCount = in.readInt();
            for (int i = 0; i < addressCount; i++) {
                addresses[i] = in.readUTF();
            }
            placeCount = in.readInt();
            for (int i = 0; i < placeCount; i++) {
                places[i] = in.readUTF();
            }
            in.close();
            return true;
        } catch (Exception e) {
            placeCount = 0;
            addressCount = 0;
            queryCount = 0;
            return false;
        }
    }

    /**
     * Writes record 2 in the layout loadLiterals reads. Like saveLocations, it returns the handle
     * and only logs errors.
     */
    private static final RecordStoreHandle saveLiterals(RecordStoreHandle store) {
        literalsDirty = false;
        try {
            if (store == null) {
                store = IncaMidlet.rmsStore.openRecord("polaris_history", false);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(queryCount);
            for (int i = 0; i < queryCount; i++) {
                out.writeUTF(queries[i]);
            }
            out.writeInt(addressCount);
            for (int i = 0; i < addressCount; i++) {
                out.writeUTF(addresses[i]);
            }
            out.writeInt(placeCount);
            for (int i = 0; i < placeCount; i++) {
                out.writeUTF(places[i]);
            }
            store.writeAt(2, buffer.toByteArray(), 0, buffer.size());
            out.close();
        } catch (Exception e) {
            Log.error(new StringBuffer().append("LocationHistory.rmsSaveLiterals:").append(e.toString()).toString());
        }
        return store;
    }

    /**
     * Creates the store if needed and writes two records: an empty location header (version 2,
     * empty search, count 0) and three zero counts, matching the layouts of records 1 and 2. The
     * in-memory counts are zeroed along the way.
     */
    private static final void recreateStore() {
        try {
            RecordStoreHandle store = IncaMidlet.rmsStore.openRecord("polaris_history", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            out.writeInt(2);
            out.writeUTF("");
            locationCount = 0;
            out.writeInt(0);
            store.write(buffer.toByteArray(), 0, buffer.size());
            // The buffer is reset so the second record holds only the three counts.
            buffer.reset();

            addressCount = 0;
            out.writeInt(0);
            queryCount = 0;
            out.writeInt(0);
            placeCount = 0;
            out.writeInt(0);
            store.write(buffer.toByteArray(), 0, buffer.size());
            store.flush();
        } catch (Exception e) {
            // A partly built store is deleted so that no half-written store is left behind.
            Log.error("Unable to create :polaris_history");
            try {
                IncaMidlet.rmsStore.deleteRecord("polaris_history");
            } catch (Exception ignore) {}
        }
    }

    /**
     * Empties the in-memory lists and dirty flags, keeps lastSearch, and deletes the record store;
     * a failed delete is only logged. Callers follow it with recreateStore.
     */
    private static void clearStore() {
        placeCount = 0;
        addressCount = 0;
        queryCount = 0;
        locationCount = 0;
        locationsDirty = false;
        literalsDirty = false;
        try {
            IncaMidlet.rmsStore.deleteRecord("polaris_history");
        } catch (Exception e) {
            Log.error(new StringBuffer().append("LocationHistory.rmsClear: ").append(e.toString()).toString());
        }
    }
}
