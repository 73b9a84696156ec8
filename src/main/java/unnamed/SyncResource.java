/*
 * Keeps resource names and values in parallel arrays with a count, mirrored in a
 * RecordStoreHandle. save writes all names to record 2, all values to record 3 and the extra
 * string to record 1, while each resource's own bytes go through RecordStoreUtil.writeRecord at
 * the entry's index. The public constructor resets to 20 empty slots and loads records, while copy
 * uses the private constructor to skip loading. The arrays may be longer than count, and only the
 * first count slots are saved.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class SyncResource {
    public String[] names;
    public String[] values;
    public int count;
    private String extra = "";
    /**
     * save, close, addFile and setFile use this handle; copy does not carry it over, so a copy
     * holds null here.
     */
    public RecordStoreHandle store;
    private final String storeName;
    
    public SyncResource(String storeName) {
        this(storeName, true);
    }
    
    /**
     * Passing false skips both reset and loading, leaving names and values null until the caller
     * fills them, as copy does.
     */
    private SyncResource(String storeName, boolean load) {
        this.storeName = storeName;
        
        if (load) {
            reset();
            RecordStoreUtil.loadRecords(this);
        }
    }
    
    /**
     * All three blobs are written before a single flush. A StoreFullException sets the sync
     * manager's storeFull flag and returns false. Other exceptions are logged and return false.
     */
    public boolean save() {
        boolean success = true;
        try {
            ByteArrayOutputStream namesBytes = new ByteArrayOutputStream();
            DataOutputStream namesDataOut = new DataOutputStream(namesBytes);
            for (int i = 0; i < count; i++) {
                // A null name is printed by index and then makes writeUTF throw, which lands in
                // the generic catch, so save returns false.
                if (names[i] == null) {
                    System.out.println(i);
                }
                namesDataOut.writeUTF(names[i]);
            }
            namesDataOut.close();
            byte[] namesData = namesBytes.toByteArray();
            store.writeAt(2, namesData, 0, namesData.length);
            ByteArrayOutputStream valuesByte = new ByteArrayOutputStream();
            DataOutputStream valuesDataOut = new DataOutputStream(valuesByte);
            for (int i = 0; i < count; i++) {
                valuesDataOut.writeUTF(values[i]);
            }
            valuesDataOut.close();
            byte[] valuesData = valuesByte.toByteArray();
            store.writeAt(3, valuesData, 0, valuesData.length);
            ByteArrayOutputStream extraByte = new ByteArrayOutputStream();
            DataOutputStream extraDataOut = new DataOutputStream(extraByte);
            extraDataOut.writeUTF(extra);
            extraDataOut.close();
            byte[] extraData = extraByte.toByteArray();
            store.writeAt(1, extraData, 0, extraData.length);
            store.flush();
        }
        catch (StoreFullException rse) {
            Log.error(new StringBuffer().append("SyncResource.save(): failed to save record store - Recordstore full").append(storeName).append(" ").append(rse.getMessage()).toString());
            SyncManagerBase.getInstance().storeFull = true;
            success = false;
        }
        catch (Exception e) {
            Log.error(new StringBuffer().append("SyncResource.save(): failed to save record store ").append(storeName).append(" ").append(e.getMessage()).toString());
            success = false;
        }
        return success;
    }
    
    /**
     * Clears the entries in memory only; records already in the store are not touched here.
     */
    public void reset() {
        count = 0;
        names = new String[20];
        values = new String[20];
    }
    
    /**
     * Matches name with equals across the first count slots. A match overwrites the value and
     * rewrites the data at that index; otherwise the entry is appended, and the arrays grow by 20
     * when full. For example, with count 20 and length 20 the arrays become 40 long, the entry
     * goes to slot 20 and count becomes 21. A null name throws NullPointerException.
     */
    public void addFile(String name, String value, byte[] data) {
        int index = -1;
        
        // first, check existing entries
        for (int i = 0; i < this.count; i++) {
            if (name.equals(this.names[i])) {
                index = i;
                break;
            }
        }
        
        if (index != -1) {
            // name is pre-existing; replace data in store
            this.values[index] = value;
            RecordStoreUtil.writeRecord(this.store, data, index);
        } else {
            // name not found in store
            if (this.count == this.names.length) {
                // no space for new entry; expand arrays
                this.growArrays();
            }
            
            // and insert the new name and value
            this.names[this.count] = name;
            this.values[this.count] = value;
            RecordStoreUtil.writeRecord(this.store, data, this.count);
            // and increment the counter
            this.count++;
        }
    }
    
    /**
     * Writes at a fixed index without looking for the name elsewhere, so the same name can end up
     * in two slots. count grows only when the slot was empty, so it counts filled slots rather
     * than tracking the highest index. Only the upper bound is checked; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setFile(String name, String value, byte[] data, int index) {
        // inserts resource at given index
        if (index < this.names.length) { // don't accept out of range index
            // set name and value
            if (this.names[index] == null) {
                // increment the counter
                this.count++;
            }
            this.names[index] = name;
            this.values[index] = value;
            // replace data in store
            RecordStoreUtil.writeRecord(this.store, data, index);
        } else {
            Log.error("SyncResource.setFile() invalid file index");
        }
    }
    
    /**
     * Returns the live arrays, not copies, so caller changes affect this object; the arrays may
     * also be longer than count.
     */
    public String[] getNames() {
        return names;
    }
    
    public String[] getValues() {
        return values;
    }
    
    private void growArrays() {
        int length = this.names.length;
        String[] old = this.names;
        this.names = new String[length + 20];
        System.arraycopy(old, 0, this.names, 0, length);
        old = this.values;
        this.values = new String[length + 20];
        System.arraycopy(old, 0, this.values, 0, length);
    }
    
    /**
     * When n exceeds count, the arrays are replaced by arrays of exactly length n holding only the
     * first count entries, so they can also shrink. For example, length 40, count 5 and n 10 give
     * 10 slots holding entries 0 to 4. An n at or below count changes nothing.
     */
    public void ensureCapacity(int n) {
        // guarantee store size at least <n>
        if (n > this.count) {
            String[] old = this.names;
            this.names = new String[n];
            System.arraycopy(old, 0, this.names, 0, this.count);
            old = this.values;
            this.values = new String[n];
            System.arraycopy(old, 0, this.values, 0, this.count);
        }
    }
    
    public String getExtra() {
        return extra;
    }
    
    public void setExtra(String value) {
        extra = value;
    }
    
    public String getStoreName() {
        return storeName;
    }
    
    public int getCount() {
        return this.count;
    }
    
    /**
     * Only flushes the store; the handle stays referenced, and a failure is logged rather than
     * thrown.
     */
    public void close() {
        try {
            this.store.flush();
        }
        catch (StorageException re) {
            Log.error((new StringBuffer()).append("failed to close record store ").append(this.storeName).toString());
        }
    }
    
    /**
     * Copies the arrays at full length so indices line up; the string references are shared, and
     * store stays null because the private constructor is used.
     */
    public SyncResource copy() {
        SyncResource data = new SyncResource(storeName, false);
        
        data.extra = extra;
        
        // arrays
        data.names = new String[names.length];
        System.arraycopy(names, 0, data.names, 0, names.length);
        
        data.values = new String[values.length];
        System.arraycopy(values, 0, data.values, 0, values.length);
        
        data.count = count;
        
        return data;
    }
    
}
