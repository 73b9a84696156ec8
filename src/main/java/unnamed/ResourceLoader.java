package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads resources from the "images" RecordStore, falling back to
 * jar resources.
 */
public class ResourceLoader extends DataLoader
{
    public String getDataName()
    {
        return "images";
    }

    /**
     * Reads the index table of the resources RecordStore.
     */
    public boolean load()
    {
        // load resources index table
        resourceIndex = RecordStoreUtil.readIndexTable( getDataName() );
        // An empty table lets lookups fall through to jar resources when no store exists.
        if ( resourceIndex == null )
            resourceIndex = new Hashtable( 0 );
        ImageCache.setLoader( this );

        return true;
    }

    /**
     * Open a InputStream to a resource. Loads the index first if needed.
     *
     * @param name The name of the resource to be requested.
     * @return The stream read from the RecordStore or from the jar, or
     * null if neither has it.
     */
    public InputStream openStream( String name )
    {
        // The index is loaded lazily after unload() or on first use.
        if ( this.resourceIndex == null ) load();

        InputStream is = null;
        byte[] bytes = null;

        // see if file is in resources
        Integer index = (Integer)resourceIndex.get(name);
        if ( index != null )
        {
            bytes = RecordStoreUtil.readRecord( getDataName(), index.intValue() );
            if ( bytes != null )
                is = new ByteArrayInputStream(bytes);
        }

        // backup is load from jar resources
        if ( bytes == null )
            is = getClass().getResourceAsStream( name );

        return is;
    }

    public InputStream openIndexedStream( int recordId )
    {
        return null;
    }

    public void readData( DataInputStream di ) throws IOException
    {
    }

    public void unload()
    {
        // clear internal data
        this.resourceIndex = null;
        ImageCache.clearCache();
    }

    /**
     * This loader has no path.
     */
    public String getPath()
    {
        return null;
    }

    /** Table of all resources. */
    private Hashtable resourceIndex;
}
