/*
 * Holds one point of interest as a MapItem of type 13, and writes and reads it through data
 * streams in two layouts chosen by a flag. With the body flag set, writeTo and readFrom put the
 * base item first, then this item's fields, the category id and the stored version. Without it,
 * writeTo writes only the base item, with storedVersion in place of the type. readFrom instead
 * reads the item's strings and a type byte before the base data, and a stored hash after it. The
 * category id links the item to the shared category set, which supplies its icon and thumbnail.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A point of interest from a category search (type 13).
 */
public class PoiItem extends MapItem
{
    public PoiItem()
    {
        super( (byte)13 );

        clear();
        this.storedVersion = (byte)12;
    }

    /**
     * {@inheritDoc}
     */
    public void clear()
    {
        super.clear();

        // Integer.MIN_VALUE marks timestamp and storedHash as unset. The strings are set to empty
        // rather than null, so after a clear the equals calls in isSameAs and the writeUTF calls
        // in writeTo do not meet null.
        timestamp = Integer.MIN_VALUE;
        storedHash = Integer.MIN_VALUE;
        sortKey = "";
        name = "";
        author = "";
        placeAddress = "";
        placeName = "";
        subtitle = "";
        extra2 = "";
    }

    public boolean isSameAs( MapItem other )
    {
        try
        {
            // Any MapItem that is not a PoiItem throws ClassCastException here, which is caught
            // below, so the result is false.
            PoiItem is = (PoiItem)other;
            if ( is.type != super.type )
                return false;
            // categoryId, storedHash and storedVersion are not part of this comparison.
            return ((timestamp == is.timestamp)
                    && sortKey.equals( is.sortKey )
                    && name.equals( is.name)
                    && author.equals( is.author )
                    && placeAddress.equals( is.placeAddress )
                    && placeName.equals( is.placeName )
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
        // The type is swapped only for the base write. The finally block restores it even if that
        // write throws, so the item's own type is unchanged afterwards.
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
            os.writeUTF( placeName );
            os.writeUTF( subtitle );
            os.writeUTF( placeAddress );
            os.writeUTF( extra2 );
            os.writeInt( categoryId );
            os.writeByte(storedVersion);
        }
    }

    public void readFrom( DataInputStream is, boolean readBody )
        throws IOException
    {
        // Without the body flag, the order is timestamp, then six strings, then a type byte. That
        // byte replaces super.type before super.readFrom runs, and the stored hash is read after
        // the base data.
        if ( readBody == false )
        {
            timestamp = is.readLong();
            name = is.readUTF();
            author = is.readUTF();
            placeName = is.readUTF();
            subtitle = is.readUTF();
            placeAddress = is.readUTF();
            extra2 = is.readUTF();
            super.type = is.readByte();
        }

        super.readFrom( is, readBody );

        if ( readBody )
        {
            // The order matches the body written by writeTo: timestamp, name, author, placeName,
            // subtitle, placeAddress, extra2, categoryId, then storedVersion.
            timestamp = is.readLong();
            name = is.readUTF();
            author = is.readUTF();
            placeName = is.readUTF();
            subtitle = is.readUTF();
            placeAddress = is.readUTF();
            extra2 = is.readUTF();
            this.categoryId = is.readInt();
            storedVersion = is.readByte();
        }
        else storedHash = is.readInt();
    }

    /**
     * {@inheritDoc}
     */
    public MapItem copy()
    {
        PoiItem m = new PoiItem();
        // copyTo fills the base fields. Each PoiItem field is then assigned, so the copy shares
        // the same String objects.
        super.copyTo( m );

        m.storedHash = storedHash;
        m.timestamp = timestamp;
        m.sortKey = sortKey;
        m.name = name;
        m.author = author;
        m.placeName = placeName;
        m.subtitle = subtitle;
        m.extra2 = extra2;
        m.placeAddress = placeAddress;
        m.categoryId = categoryId;
        m.storedVersion = storedVersion;

        return m;
    }

    /**
     * Return formatted label for the point of interest.
     */
    public String getLabel( boolean shortcut )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( placeName );
        // Appends the subtitle only when it is non-empty. For example, placeName "Cafe" with
        // subtitle "Main St" gives "Cafe, Main St", while an empty subtitle gives just "Cafe".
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
        // The address is the subtitle reported for this item, while getLabel draws on the separate
        // subtitle field.
        return placeAddress;
    }

    /**
     * {@inheritDoc}
     */
    public String getDetail()
    {
        return extra;
    }

    /**
     * Returns the icon of the category.
     */
    public Image getIcon( boolean loadImages )
    {
        // Looks up the category by categoryId in the shared category set. An unknown id gives
        // null, and for the icon a null cache is passed to loadImage.
        PoiCategorySet s = DataLoaders.getInstance().getCategories();
        CategoryNode embedded = s.getItem(categoryId);
        return (embedded == null) ? null : embedded.loadImage(null);
    }

    public Image loadThumbnail( Hashtable imageCache )
    {
        PoiCategorySet s = DataLoaders.getInstance().getCategories();
        CategoryNode embedded = s.getItem(categoryId);
        return (embedded == null) ? null : embedded.loadImage(imageCache);
    }

    public int categoryId;
    public long timestamp;
    public int storedHash;

    public String sortKey;
    public String name;
    /** Author of content. */
    public String author;
    public String placeName;
    public String subtitle;
    public String extra2;
    public String placeAddress;
    public byte storedVersion;
}
