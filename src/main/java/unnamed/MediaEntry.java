package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Index entry that includes author and title fields.
 */
public class MediaEntry extends MapItem
{
    public MediaEntry()
    {
        super( (byte)13 );

        clear();
        // The stored version (12) is kept separately from the type passed to the superclass (13).
        this.storedVersion = (byte)12;
    }

    /**
     * {@inheritDoc}
     */
    public void clear()
    {
        super.clear();

        timestamp = Integer.MIN_VALUE;
        storedHash = Integer.MIN_VALUE;
        sortKey = "";
        name = "";
        author = "";
        key2 = "";
        title2 = "";
        subtitle = "";
        extra2 = "";
    }

    public boolean isSameAs( MapItem other )
    {
        try
        {
            MediaEntry is = (MediaEntry)other;
            // Entries of another class are never equal: the cast failure is caught below.
            if ( is.type != super.type )
                return false;
            // imageIndex, storedHash and storedVersion are not part of this comparison.
            return ((timestamp == is.timestamp)
                    && sortKey.equals( is.sortKey )
                    && name.equals( is.name)
                    && author.equals( is.author )
                    && key2.equals( is.key2 )
                    && title2.equals( is.title2 )
                    && subtitle.equals( is.subtitle )
                    && extra2.equals( is.extra2 ));
        }
        catch ( ClassCastException ex ) {}
        return false;
    }

    public void writeTo( DataOutputStream os, boolean writeBody )
        throws IOException
    {
        // without the body the stored version is written as the type
        byte restore = super.type;
        // For a header-only write the superclass writes storedVersion in place of the type. The
        // real type is restored after the write.
        if ( writeBody == false ) super.type = storedVersion;

        try
        {
            super.writeTo( os, writeBody );
        }
        finally
        {
            super.type = restore;
        }

        if ( writeBody )
        {
            // record body as well
            os.writeLong( timestamp );
            os.writeUTF( name );
            os.writeUTF( author );
            os.writeUTF( title2 );
            os.writeUTF( subtitle );
            os.writeUTF( key2 );
            os.writeUTF( extra2 );
            os.writeInt( imageIndex );
            os.writeByte(storedVersion);
        }
    }

    public void readFrom( DataInputStream is, boolean readBody )
        throws IOException
    {
        // A header-only read expects the entry fields, then the type byte, before the superclass
        // header, and a hash int after it.
        if ( readBody == false )
        {
            timestamp = is.readLong();
            name = is.readUTF();
            author = is.readUTF();
            title2 = is.readUTF();
            subtitle = is.readUTF();
            key2 = is.readUTF();
            extra2 = is.readUTF();
            super.type = is.readByte();
        }

        super.readFrom( is, readBody );

        if ( readBody )
        {
            timestamp = is.readLong();
            name = is.readUTF();
            author = is.readUTF();
            title2 = is.readUTF();
            subtitle = is.readUTF();
            key2 = is.readUTF();
            extra2 = is.readUTF();
            this.imageIndex = is.readInt();
            storedVersion = is.readByte();
        }
        else storedHash = is.readInt();
    }

    /**
     * {@inheritDoc}
     */
    public MapItem copy()
    {
        MediaEntry m = new MediaEntry();
        super.copyTo( m );

        m.storedHash = storedHash;
        m.timestamp = timestamp;
        m.sortKey = sortKey;
        m.name = name;
        m.author = author;
        m.title2 = title2;
        m.subtitle = subtitle;
        m.extra2 = extra2;
        m.key2 = key2;
        m.imageIndex = imageIndex;
        m.storedVersion = storedVersion;

        return m;
    }

    /**
     * Return formatted label for media entry.
     */
    public String getLabel( boolean shortcut )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( title2 );
        if ( (subtitle != null) && (subtitle.length() > 0) )
        {
            sb.append( ", " );
            sb.append( subtitle );
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public String getSubtitle()
    {
        return key2;
    }

    /**
     * {@inheritDoc}
     */
    public String getDetail()
    {
        // Returns the inherited extra field, not extra2.
        return extra;
    }

    /**
     * Returns the image for the image index.
     */
    public Image getIcon( boolean loadImages )
    {
        SpecSet s = DataLoaders.getInstance().getCategories();
        CategoryNode embedded = s.getItem(imageIndex);
        return (embedded == null) ? null : embedded.loadImage(null);
    }

    public Image loadThumbnail( Hashtable imageCache )
    {
        SpecSet s = DataLoaders.getInstance().getCategories();
        CategoryNode embedded = s.getItem(imageIndex);
        return (embedded == null) ? null : embedded.loadImage(imageCache);
    }

    public int imageIndex;
    public long timestamp;
    public int storedHash;

    public String sortKey;
    public String name;
    /** Author of content. */
    public String author;
    public String title2;
    public String subtitle;
    public String extra2;
    public String key2;
    public byte storedVersion;
}
