package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet that saves a set of stores.
 */
public class SaveFile extends Packet
{
    /**
     * New instance.
     */
    public SaveFile
        ( byte type, SyncResource[] liveNodes )
    {
        this.kind = type;
        this.entries = new SyncResource[liveNodes.length];
        for ( int i=0; i<liveNodes.length; ++i )
        {
            // Entries are copied so that changes to the live stores after construction do not
            // reach the saved packet.
            this.entries[i] = liveNodes[i].copy();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo( DataOutputStream os ) throws IOException
    {
        os.writeByte( kind );
        os.writeUTF( title );
        os.writeUTF( subtitle );
        os.writeUTF( author );
        os.writeUTF( notes );

        os.writeInt( Config.minCacheBytes );
        // The entry count is written as a short, so only the low 16 bits are kept.
        os.writeShort( entries.length );

        for ( int i=0; i<entries.length; ++i )
        {
            os.writeUTF( entries[i].getStoreName() );
            os.writeUTF( entries[i].getExtra() );
            if ( kind == 2 )
            {
                String[] attrKeys = entries[i].getNames();
                String[] attrValues = entries[i].getValues();
                // Writes getCount() pairs, so both arrays must hold at least that many elements.
                int numAttr = entries[i].getCount();
                os.writeShort( numAttr );
                for ( int j=0; j<numAttr; ++j )
                {
                    // keys are written without their first character
                    os.writeUTF( attrKeys[j].substring(1) );
                    os.writeUTF( attrValues[j] );
                }
            }
        }
    }

    public byte getType()
    {
        // The packet type is always 11, whatever the kind is.
        return 11;
    }

    public byte getVersion()
    {
        return 3;
    }

    /** Type of this save archive; type 2 also writes each entry's keys and values. */
    public byte kind;
    /** User-set name of the archive. */
    public String title;
    /** User-set subject description of the archive. */
    public String subtitle;
    /** User-set name of the archive author. */
    public String author;
    /** Additional information relating to archive content. */
    public String notes;
    /** List of save nodes in the archive. */
    private SyncResource[] entries;
}
