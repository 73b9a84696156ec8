/*
 * Keeps the address book and five quick-navigation slots in static memory and mirrors them to one
 * record store. Record 1 holds the quick navs (a header int of 2, then five items, with a -1 byte
 * for an empty slot), and record 2 holds an entry count followed by the entries. loadAll reads
 * both records once and rebuilds an empty store when the store is missing or a record cannot be
 * parsed. The mutators only change memory and set a dirty flag, and saveAll writes back just the
 * dirty records through one shared handle. loadFromLegacyStores rebuilds the store from two older
 * record stores and then deletes them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AddressBook {
    private static final String RMSNAME_ADDRESS_BOOK = "polaris_abook";
    private static final String LEGACY_RMSNAME_ADDRESS_BOOK = "Inca_AddressBook";
    private static final String LEGACY_RMSNAME_QUICK_NAV = "Inca_QuickNav";
    /**
     * insertEntry's binary search relies on this being ordered by name with String.compareTo. It
     * stays null until loadAll or loadFromLegacyStores runs, so getEntry, containsName,
     * insertEntry and removeEntry need one of them to run first.
     */
    private static AddressBookEntry[] entries;
    private static boolean entriesDirty;
    private static MapItem[] quickNavs;
    private static boolean quickNavsDirty;
    /**
     * Set by the static block and cleared by the first loadAll, so later loadAll calls do nothing
     * and never overwrite unsaved in-memory changes.
     */
    private static boolean needsLoad;

    static {
        entries = null;
        entriesDirty = false;
        quickNavs = new MapItem[5];
        quickNavsDirty = false;
        needsLoad = true;
    }

    /**
     * Returns true when either part was dirty, whether or not the write then succeeded, because
     * both save methods catch and log their own errors. The handle opened by the first save is
     * passed to the second, so the store is opened once and flushed once here.
     */
    public static final boolean saveAll() {
        boolean result = false;
        RecordStoreHandle rms = null;
        if (quickNavsDirty) {
            rms = saveQuickNavs(rms);
            result = true;
        }
        if (entriesDirty) {
            rms = saveEntries(rms);
            result = true;
        }
        if (rms != null) {
            try {
                rms.flush();
            } catch (Exception x) {
                Log.error(new StringBuffer().append("AddressBook.rmsSave(close): ").append(x.toString()).toString());
            }
        }
        return result;
    }

    public static final void loadAll() {
        if (needsLoad) {
            needsLoad = false;
            quickNavsDirty = false;
            entriesDirty = false;
            try {
                // Opened without create, so a missing store surfaces as RecordNotFoundException
                // and is rebuilt empty below.
                RecordStoreHandle rms = IncaMidlet.rmsStore.openRecord(RMSNAME_ADDRESS_BOOK, false);
                boolean isOk = loadQuickNavs(rms);
                if (isOk) {
                    // Entries are read only if the quick navs parsed; either failure rebuilds the
                    // whole store and drops both records.
                    isOk = loadEntries(rms);
                }
                rms.flush();
                if (!isOk) {
                    recreateStore();
                }
            } catch (RecordNotFoundException x1) {
                recreateStore();
            } catch (Exception x) {
                // Any other error leaves entries as it was, which is null on a first load.
                Log.error("AddressBook: Unable to load RMS");
            }
        }
    }

    public static final AddressBookEntry[] getEntries() {
        return entries;
    }

    public static final AddressBookEntry getEntry(int index) {
        AddressBookEntry result = null;
        if (index >= 0 && index < entries.length) {
            result = entries[index];
        }
        return result;
    }

    public static boolean containsName(String contactName) {
        boolean found = false;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].name.equals(contactName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A blank name is replaced by the item's display text, cut to 64 chars. A name equal to an
     * existing one replaces that entry in place; otherwise the entry goes in at its sorted
     * position. Either way the index it ends up at is returned.
     */
    public static final int insertEntry(AddressBookEntry entry) {
        if (entry.name == null || entry.name.trim().length() == 0) {
            String text = entry.data.getDisplayText(true);
            if (text.length() > 64) {
                text = text.substring(0, 64);
            }
            entry.name = text;
        }
        boolean isNew = true;
        int newFoundIndex = 0;
        int low = 0;
        int high = entries.length - 1;
        // Leaves newFoundIndex at the insertion point when no name matches. With names b and d,
        // inserting c first compares with b (index 0, greater, so index becomes 1 and low 1), then
        // with d (index 1, smaller, so high becomes 0), and stops at 1. An empty array skips the
        // loop and gives 0.
        while (isNew && high >= low) {
            newFoundIndex = (low + high) / 2;
            AddressBookEntry test = entries[newFoundIndex];
            int diff = entry.name.compareTo(test.name);
            if (diff == 0) {
                isNew = false;
            } else if (diff < 0) {
                high = newFoundIndex - 1;
            } else if (diff > 0) {
                newFoundIndex++;
                low = newFoundIndex;
            }
        }
        if (isNew) {
            // Only a new entry gets a copy of its item; a replacement keeps the item it was
            // passed.
            entry.data = entry.data.copy();
            AddressBookEntry[] newentries = new AddressBookEntry[entries.length + 1];
            for (int i = 0; i < newFoundIndex; i++) {
                newentries[i] = entries[i];
            }
            // newentries[newFoundIndex] is left null here and filled by the assignment below.
            for (int i2 = newFoundIndex + 1; i2 < newentries.length; i2++) {
                newentries[i2] = entries[i2 - 1];
            }
            entries = newentries;
        }
        // The item's description is always reset to the entry name.
        entry.data.description = entry.name;
        entries[newFoundIndex] = entry;
        entriesDirty = true;
        return newFoundIndex;
    }

    public static final void removeEntry(int entryNum) {
        if (entryNum >= 0 && entryNum < entries.length) {
            // An out-of-range index changes nothing and leaves the dirty flag alone.
            AddressBookEntry[] newentries = new AddressBookEntry[(entries.length - 1)];
            for (int i = 0; i < entryNum; i++) {
                newentries[i] = entries[i];
            }
            for (int i2 = entryNum + 1; i2 < entries.length; i2++) {
                newentries[i2 - 1] = entries[i2];
            }
            entries = newentries;
            entriesDirty = true;
        }
    }

    private static final boolean loadEntries(RecordStoreHandle rms) {
        try {
            byte[] b = rms.read(2);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));

            int len = input.readInt();
            // At most 100 entries are read, and bytes for any beyond that are left unread. A
            // negative count throws in the array allocation and is reported as a failed load.
            if (len > 100) {
                len = 100;
            }
            entries = new AddressBookEntry[len];
            for (int i = 0; i < len; i++) {
                entries[i] = new AddressBookEntry();
                entries[i].readFrom(input);
            }
            input.close();
            return true;
        } catch (Exception x) {
            Log.error(new StringBuffer().append("AddressBook.rmsLoad: ").append(x.toString()).toString());
            return false;
        }
    }

    /**
     * Clears the dirty flag before writing, so a failed write is only logged. Opens the store when
     * given null and returns the handle for the caller to flush.
     */
    private static final RecordStoreHandle saveEntries(RecordStoreHandle rms) {
        entriesDirty = false;
        try {
            if (rms == null) {
                rms = IncaMidlet.rmsStore.openRecord(RMSNAME_ADDRESS_BOOK, false);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream outputData = new DataOutputStream(output);
            outputData.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                entries[i].writeTo(outputData);
            }
            rms.writeAt(2, output.toByteArray(), 0, output.size());
            outputData.close();
        } catch (Exception x) {
            Log.error(new StringBuffer().append("AddressBook.rmsSave:").append(x.toString()).toString());
        }
        return rms;
    }

    public static final MapItem[] getQuickNavs() {
        return quickNavs;
    }

    public static final MapItem getQuickNav(int slot) {
        MapItem result = null;
        // Slots run from 0 to 4, and any other slot reads as empty.
        if (slot >= 0 && slot < 5) {
            result = quickNavs[slot];
        }
        return result;
    }

    public static final void setQuickNav(int slot, MapItem item) {
        // A null item, or one of type -1, is ignored, since a type byte of -1 marks an empty slot
        // when record 1 is read back.
        if (slot >= 0 && slot < 5 && item != null && item.type != -1) {
            quickNavs[slot] = item;
            quickNavsDirty = true;
        }
    }

    public static final void clearQuickNav(int slot) {
        if (slot >= 0 && slot < 5) {
            quickNavs[slot] = null;
            quickNavsDirty = true;
        }
    }

    private static final boolean loadQuickNavs(RecordStoreHandle rms) {
        try {
            byte[] b = rms.read(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
            // Skips the header int that saveQuickNavs and recreateStore write as 2.
            input.readInt();
            for (int i = 0; i < 5; i++) {
                MapItem item = null;
                byte type = input.readByte();
                // The type byte chooses the class to read: 13 is a PoiItem, -1 is an empty
                // slot, any other value is an AddressItem.
                if (type == 13) {
                    item = new PoiItem();
                } else if (type != -1) {
                    item = new AddressItem(type);
                }
                if (item != null) {
                    item.readFrom(input, true);
                }
                quickNavs[i] = item;
            }
            input.close();
            return true;
        } catch (Exception x) {
            Log.error(new StringBuffer().append("LoadQnav failed: ").append(x.toString()).toString());
            return false;
        }
    }

    private static final RecordStoreHandle saveQuickNavs(RecordStoreHandle rms) {
        quickNavsDirty = false;
        try {
            if (rms == null) {
                rms = IncaMidlet.rmsStore.openRecord(RMSNAME_ADDRESS_BOOK, false);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream outputData = new DataOutputStream(output);
            // Uses the layout loadQuickNavs reads: the header int, then for each slot either the
            // item or a single -1 byte.
            outputData.writeInt(2);
            for (int i = 0; i < 5; i++) {
                if (quickNavs[i] == null) {
                    outputData.writeByte(-1);
                } else {
                    quickNavs[i].writeTo(outputData, true);
                }
            }
            rms.writeAt(1, output.toByteArray(), 0, output.size());
            outputData.close();
        } catch (Exception x) {
            Log.error(new StringBuffer().append("AddressBook.rmsSaveQnav:").append(x.toString()).toString());
        }
        return rms;
    }

    /**
     * Empties memory and deletes the store, then creates it again. The quick-nav layout with five
     * empty slots is written first and a zero entry count second, matching the records 1 and 2
     * that loadQuickNavs and loadEntries read. If creation fails, the store is deleted again.
     */
    private static final void recreateStore() {
        clearStore();
        try {
            RecordStoreHandle rms = IncaMidlet.rmsStore.openRecord(RMSNAME_ADDRESS_BOOK, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream outputData = new DataOutputStream(output);
            outputData.writeInt(2);
            for (int i = 0; i < 5; i++) {
                outputData.writeByte(-1);
            }
            rms.write(output.toByteArray(), 0, output.size());
            // Reuses the same buffer for the second record; outputData still writes into it.
            output.reset();
            outputData.writeInt(0);
            rms.write(output.toByteArray(), 0, output.size());
            rms.flush();
        } catch (Exception x) {
            Log.error("Unable to create :polaris_abook");
            try {
                IncaMidlet.rmsStore.deleteRecord(RMSNAME_ADDRESS_BOOK);
            } catch (Exception x2) {
            }
        }
    }

    private static void clearStore() {
        for (int i = 0; i < 5; i++) {
            quickNavs[i] = null;
        }
        entries = new AddressBookEntry[0];
        try {
            IncaMidlet.rmsStore.deleteRecord(RMSNAME_ADDRESS_BOOK);
        } catch (Exception x) {
            Log.error(new StringBuffer().append("AddressBook.rmsClear: ").append(x.toString()).toString());
        }
    }

    /**
     * Each legacy entry record holds a skipped int, then name, kind and path strings and an
     * AddressItem; up to 100 records are read. Records that fail to parse are skipped, and each
     * legacy store is deleted once it has been read. needsLoad is not changed here.
     */
    public static void loadFromLegacyStores() {
        // Starts from an empty store so that only legacy data ends up in it.
        recreateStore();

        int lastLoadedIndex = 0;
        int no = 0;
        RecordStoreHandle rms = null;
        try {
            rms = IncaMidlet.rmsStore.openRecord(LEGACY_RMSNAME_ADDRESS_BOOK, false);
            no = rms.size();
            if (no > 100) {
                no = 100;
            }
            entries = new AddressBookEntry[no];
            for (int i = 0; i < no; i++) {
                try {
                    byte[] b = rms.read(i + 1);
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
                    AddressBookEntry entry = new AddressBookEntry();
                    input.readInt();
                    entry.name = input.readUTF();
                    entry.kind = input.readUTF();
                    entry.path = input.readUTF();
                    entry.data = AddressItem.read(input);
                    // lastLoadedIndex counts only records that parsed, so failures leave nulls at
                    // the end of the array, which are trimmed below. For example, 5 records with
                    // the third failing give 4 entries.
                    entries[lastLoadedIndex++] = entry;
                } catch (Exception x) {
                }
            }
        } catch (Exception x2) {
        }
        // If the store opened but no record parsed, entries would hold only nulls. The empty store
        // written by recreateStore already matches this, so nothing is saved.
        if (lastLoadedIndex == 0) {
            entries = new AddressBookEntry[0];
        }
        if (lastLoadedIndex > 0) {
            if (lastLoadedIndex != entries.length) {
                AddressBookEntry[] newentries = entries;
                entries = new AddressBookEntry[lastLoadedIndex];
                System.arraycopy(newentries, 0, entries, 0, lastLoadedIndex);
            }
            try {
                saveEntries(null).flush();
            } catch (Exception x) {
            }
        }
        if (rms != null) {
            try {
                rms.flush();
                IncaMidlet.rmsStore.deleteRecord(LEGACY_RMSNAME_ADDRESS_BOOK);
            } catch (Exception x3) {
            }
            rms = null;
        }
        try {
            rms = IncaMidlet.rmsStore.openRecord(LEGACY_RMSNAME_QUICK_NAV, false);
            no = rms.size();
            if (no > 5) {
                no = 5;
            }
            // Legacy quick-nav records fill slots 0 to 4 in record order, and an empty record
            // leaves its slot null as clearStore set it.
            for (int i = 0; i < no; i++) {
                byte[] b = rms.read(i + 1);
                if (b != null) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
                    if (input.available() > 0) {
                        input.readInt();
                        quickNavs[i] = AddressItem.read(input);
                    }
                }
            }
            saveQuickNavs(null).flush();
        } catch (Exception x4) {
        }
        // rms is still null here if the legacy quick-nav store failed to open, so that store is
        // deleted only when it was opened.
        if (rms != null) {
            try {
                rms.flush();
                IncaMidlet.rmsStore.deleteRecord(LEGACY_RMSNAME_QUICK_NAV);
            } catch (Exception x5) {
            }
            rms = null;
        }
    }
}
