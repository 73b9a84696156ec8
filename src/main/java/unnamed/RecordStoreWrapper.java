package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * RMS wrapper for a J2ME RecordStore.
 */
public class RecordStoreWrapper implements RecordStoreHandle
{
    /**
     * Wraps the given recordStore.
     */
    public RecordStoreWrapper( RecordStore recordStore )
    {
        // Every RecordStoreHandle call below goes through this store.
        this.store = recordStore;
    }

    /**
     * Update an existing record.
     *
     * @param index The record id.
     * @param bytes Raw bytes to store for the record.
     * @exception StorageException Thrown if an error occurred in the
     * storage method.
     * @exception StoreFullException Thrown if the record store is full.
     */
    public void writeAt( int index, byte[] bytes, int offset, int length )
        throws StorageException, StoreFullException
    {
        // A full store is reported as StoreFullException, and every other error as StorageException.
        try
        {
            store.setRecord(
                index,
                bytes,
                offset,
                length );
        }
        catch ( RecordStoreFullException ex )
        {
            throw new StoreFullException();
        }
        catch ( Exception ex )
        {
            throw new StorageException();
        }
    }

    /**
     * Closes the record store.
     *
     * @exception StorageException Thrown if an error occurred in the
     * storage method.
     */
    public void flush() throws StorageException
    {
        try
        {
            // Closes the store; the name flush does not mean a write.
            store.closeRecordStore();
        }
        catch ( Exception ex )
        {
            throw new StorageException();
        }
    }

    /**
     * Writes raw bytes to the next record.
     */
    public void write( byte[] bytes, int offset, int length )
        throws StorageException, StoreFullException
    {
        try
        {
            // Appends a new record; the record store assigns its id.
            store.addRecord( bytes, offset, length );
        }
        catch ( RecordStoreFullException ex )
        {
            throw new StoreFullException();
        }
        catch ( Exception ex )
        {
            throw new StorageException();
        }
    }

    /**
     * Read all data for a given record.
     *
     * @param index The record id to read.
     * @return The raw bytes read.
     * @exception StorageException Thrown if the record could not be read.
     */
    public byte[] read( int index ) throws StorageException
    {
        try
        {
            // Passes through whatever getRecord returns, which can be null for an empty record.
            // Callers check for null.
            return store.getRecord( index );
        }
        catch ( Exception ex )
        {
            throw new StorageException();
        }
    }

    /**
     * Returns the number of records in this store.
     *
     * @return The number of records.
     * @exception StorageException Thrown if the method implemented
     * used to store did not complete.
     */
    public int size() throws StorageException
    {
        try
        {
            return store.getNumRecords();
        }
        catch ( Exception ex )
        {
            throw new StorageException();
        }
    }

    /**
     * Returns the size of a record.
     *
     * @param index The record id to check.
     * @return The size of the record in bytes.
     * @exception StorageException Thrown if the method implemented
     * used to store did not complete.
     */
    public int recordSize( int index ) throws StorageException
    {
        try
        {
            // Returns the size of one record in bytes, not a status code.
            return store.getRecordSize(index);
        }
        catch ( Exception ex )
        {
            throw new StorageException();
        }
    }

    private RecordStore store;
}
