package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet that asks the server to verify or sync a set of stores.
 */
public class SyncRequest extends Packet
{
    /**
     * New instance.
     */
    public SyncRequest
        ( byte type, SyncResource[] liveNodes )
    {
        this.kind = type;
        // A null liveNodes throws NullPointerException here.
        this.entries = new SyncResource[liveNodes.length];
        for ( int i=0; i<liveNodes.length; ++i )
        {
            // Entries are copied so that changes to the live stores after construction do not
            // reach the request.
            this.entries[i] = liveNodes[i].copy();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo( DataOutputStream os ) throws IOException
    {
        // The field order is the wire format, and the reader must take the fields in the same
        // order.
        os.writeByte( kind );
        os.writeUTF( serverHost );
        os.writeUTF( languageCode );
        // writeUTF throws on null, so these four strings must be set before writeTo.
        os.writeUTF( sessionKey );
        os.writeUTF( deviceKey );

        // This value is read at write time, not when the request was built.
        os.writeInt( Config.minCacheBytes );
        // The entry count is written as a short, so only the low 16 bits are kept.
        os.writeShort( entries.length );

        for ( int i=0; i<entries.length; ++i )
        {
            os.writeUTF( entries[i].getStoreName() );
            os.writeUTF( entries[i].getExtra() );
            // Any kind other than 2 writes only the name and extra of each entry.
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

    /** 1 for a verify request, 2 for a sync; 2 also writes each entry's keys and values. */
    public byte kind;
    /** Host name of the server. */
    public String serverHost;
    /** Language code of the resources. */
    public String languageCode;
    /** The application's session key. */
    public String sessionKey;
    /** Key of this device. */
    public String deviceKey;
    /** The stores the request covers, copied at construction. */
    private SyncResource[] entries;
}
