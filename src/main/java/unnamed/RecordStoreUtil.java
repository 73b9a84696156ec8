package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads and writes data from RecordStore.
 * Record 1 holds a UTF description, record 2 the UTF keys and
 * record 3 the UTF values. Data records start at index 4.
 */
public class RecordStoreUtil
{
    /**
     * Loads RecordStore for reading/writing using saved meta-data.
     *
     * @param syncResource The store that receives the opened record store,
     * its description, keys and values.
     */
    public static void loadRecords(SyncResource syncResource )
    {
        // Any failure while opening or reading leaves the loader with empty key and value tables.
        try
        {
            // open record store
            syncResource.store = IncaMidlet.rmsStore.openRecord( syncResource.getStoreName(), true );

            RecordStoreHandle store = syncResource.store;
            // A store whose first record lacks a non-empty UTF description is treated as unusable
            // and rebuilt.
            if ( !hasValidHeader( store ) )
            {
                // not a valid record store, reset it
                store.flush();
                IncaMidlet.rmsStore.deleteRecord( syncResource.getStoreName() );
                syncResource.store = IncaMidlet.rmsStore.openRecord( syncResource.getStoreName(), true );

                store = syncResource.store;
                // Adds the three empty meta-data records (description, keys, values), so data
                // records keep starting at index 4.
                store.write( null, 0, 0 );
                store.write( null, 0, 0 );
                store.write( null, 0, 0 );
            }

            // read auxiliary store data
            String description = null;
            byte[] bytes = store.read( 1 );
            if ( bytes != null )
            {
                DataInputStream di =
                    new DataInputStream( new ByteArrayInputStream(bytes) );
                description = di.readUTF();
                di.close();
            }

            // One key and one value per data record. For example, 10 records gives 7 strings,
            // stored at record ids 4 to 10. A freshly rebuilt store has 3 records and so 0
            // strings.
            int numStrings = (store.size()-4) + 1;
            String[] keys = new String[numStrings];
            String[] values = new String[numStrings];
            // With no data records the loader's description, keys and count stay unchanged.
            if ( numStrings > 0 )
            {
                // read key strings
                bytes = store.read( 2 );
                // A null key or value record throws here, and the catch below then empties the
                // tables.
                DataInputStream di = new DataInputStream(new ByteArrayInputStream(bytes) );
                for ( int i = 0; i < numStrings; ++i )
                    keys[i] = di.readUTF();
                di.close();

                // read value strings
                bytes = store.read( 3 );
                di = new DataInputStream( new ByteArrayInputStream(bytes) );
                for ( int i = 0; i < numStrings; ++i )
                    values[i] = di.readUTF();
                di.close();

                // set data
                syncResource.setExtra(description);
                syncResource.names = keys;
                syncResource.values = values;
                syncResource.count = keys.length;
            }
        }
        catch ( Exception e )
        {
            // leave with empty tables
            syncResource.names = new String[0];
            syncResource.values = new String[0];
            syncResource.count = 0;

            Log.error( "failed to open record store " + syncResource.getStoreName() + e.getMessage() );
        }
    }

    /**
     * Deserializes the index entries for a saved record store.
     * @return the key->record index, or null if not found.
     */
    public static Hashtable readIndexTable( String name )
    {
        // Stays null when the store does not exist or the index cannot be read.
        Hashtable table = null;
        RecordStoreHandle store = null;

        try
        {
            // open record store
            store = IncaMidlet.rmsStore.openRecord( name, false );
            if ( store != null )
            {
                table = buildIndex( store );
                // Closes the store here; the index holds only record ids, so it can be used
                // without the store open.
                store.flush();
            }
        }
        catch ( Exception e )
        {
            try { if ( store != null ) store.flush(); } catch ( StorageException ex ) {}
        }

        return table;
    }

    /**
     * Retrieves field data serialized to a RecordStore.
     *
     * @return the associated field data, or null when not found.
     */
    public static byte[] readRecordByName( String name, String key )
    {
        byte[] bytes = null;
        RecordStoreHandle store = null;

        try
        {
            // open record store
            store = IncaMidlet.rmsStore.openRecord( name, false );
            if ( store != null )
            {
                // Rebuilds the whole key index on every call just to look up one key.
                Integer recordId = (Integer)buildIndex( store ).get( key );
                if ( recordId != null )
                {
                    // read
                    bytes = store.read(recordId.intValue());
                }
                store.flush();
            }
        }
        catch ( Exception e )
        {
            // Still closes the store when the lookup fails, so the handle is not left open.
            try
            {
                if ( store != null )
                {
                    store.flush();
                }
            }
            catch ( StorageException ex ) {}
        }

        return bytes;
    }

    /**
     * Read record from Record Store.
     * @param recordId Index of record to read.
     * @return The raw bytes in the record, or null if no data was found.
     */
    public static byte[] readRecord( String name, int recordId )
    {
        RecordStoreHandle store = null;
        byte[] bytes = null;

        try
        {
            store = IncaMidlet.rmsStore.openRecord( name, false );
            if ( store != null )
            {
                bytes = store.read( recordId );
                store.flush();
            }
        }
        catch ( Exception e )
        {
            try { if ( store != null ) store.flush(); } catch ( StorageException ex ) {}
        }

        return bytes;
    }

    /**
     * Build a key to record id index.
     */
    private static Hashtable buildIndex( RecordStoreHandle store )
        throws StorageException, IOException
    {
        int numStrings = (store.size()-4) + 1;
        // Sized for a 0.7 load factor. For example, 7 keys gives a capacity of 10.
        Hashtable table = new Hashtable( (numStrings * 10) / 7 );

        // read keys so we can generate the id to record lookup
        byte[] bytes = store.read( 2 );
        if ( bytes != null )
        {
            DataInputStream di = new DataInputStream( new ByteArrayInputStream(bytes) );
            for ( int i = 0; i < numStrings; ++i )
            {
                String key = di.readUTF();
                // The i-th key maps to record id i+4, just after the three meta-data records.
                table.put( key, new Integer((i+4)) );
            }
            di.close();
        }

        return table;
    }

    /**
     * Write record to Record Store.
     * @param bytes The raw bytes to write to RecordStore.
     * @param recordId where to save the record (offset by four, after the
     * meta-data records)
     */
    public static void writeRecord( RecordStoreHandle store, byte[] bytes, int recordId )
    {
        // Fill in empty records up to required index.
        recordId += 4;

        // The caller's recordId is shifted past the meta-data records. Empty records are appended
        // until the store reaches that id. For example, recordId 2 becomes 6; a 4-record store
        // gets records 5 and 6 added, and record 6 is then overwritten. This relies on record ids
        // being handed out one after another.
        try
        {
            int numEntries = store.size();
            for ( int i=numEntries; i<recordId; ++i )
                store.write( null, 0, 0 );
            store.writeAt( recordId, bytes, 0, bytes.length );
        }
        catch ( StoreFullException e )
        {
            Log.error( "RMSManager failed to setFile - RMS full" );
            // A full store also sets the sync manager's storeFull flag.
            SyncManagerBase.getInstance().storeFull = true;
        }
        catch ( StorageException e )
        {
            Log.error( "RMSManager failed to setFile" );
        }
    }

    /**
     * Checks whether the named record store contains any data
     * @param name The name of the record store
     * @return true If there is a valid header
     */
    public static boolean hasRecordData( String name )
    {
        boolean isOk = false;
        RecordStoreHandle store = null;

        try
        {
            store = IncaMidlet.rmsStore.openRecord( name, false );
            if ( store != null )
            {
                isOk = hasValidHeader( store );
                store.flush();
            }
        }
        catch ( Exception e )
        {
            try
            {
                if ( store != null )
                    store.flush();
            }
            catch ( StorageException ex ) {}
        }

        return isOk;
    }

    /**
     * Tries to read file description text out of store.
     */
    private static boolean hasValidHeader( RecordStoreHandle store )
    {
        boolean contentOk = false;

        try
        {
            byte[] bytes = store.read( 1 );
            if ( bytes != null )
            {
                DataInputStream di =
                    new DataInputStream( new ByteArrayInputStream(bytes) );
                String description = di.readUTF();
                di.close();
                // An empty description counts as an invalid header, just like a missing or
                // unreadable one.
                contentOk = (description.length() > 0);
            }
        }
        catch ( StorageException ex ) {}
        catch ( IOException ex ) {}

        return contentOk;
    }
}
