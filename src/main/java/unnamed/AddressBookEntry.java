package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A named entry with a kind, a path and a MapItem payload, serialized behind a leading int.
 */
public class AddressBookEntry
{
    public MapItem data = new AddressItem();
    public String  name = "";
    public String  kind = "";
    public String  path = "";
    
    public void writeTo(DataOutputStream dos)
    throws IOException
    {
        // Leading int 1. readFrom reads this value and ignores it.
        dos.writeInt(1);
        
        dos.writeUTF(this.name);
        dos.writeUTF(this.kind);
        dos.writeUTF(this.path);
        
        this.data.writeTo(dos, true);
    }
    
    public void readFrom(DataInputStream dis)
    throws IOException
    {
        dis.readInt();
        
        this.name = dis.readUTF();
        this.kind = dis.readUTF();
        this.path = dis.readUTF();
        
        // The byte after path picks the payload class: 13 makes a PoiItem, and any other value
        // is passed to AddressItem.
        byte type = dis.readByte();
        if (type == 13) {
            this.data = new PoiItem();
        } else {
            this.data = new AddressItem(type);
        }
        this.data.readFrom(dis, true);
    }
    
    /**
     * Sets the name, kind and path together. A name that another stored entry already uses is
     * refused: the entry is left as it is and false is returned. Null kind or path counts as "".
     */
    public boolean setAddress(String name, String kind, String path) {
        if (!name.equals(this.name) && AddressBook.containsName(name)) {
            return false;
        }
        this.name = name;
        this.kind = (kind == null) ? "" : kind;
        this.path = (path == null) ? "" : path;
        return true;
    }
    
    public String toString() {
        return this.name;
    }
    
    /**
     * An argument of another class returns false through the caught cast.
     */
    public boolean equals(Object other) {
        boolean equals = false;
        try {
            AddressBookEntry e = (AddressBookEntry) other;
            equals = this.name.equals(e.name)
                    && this.kind.equals(e.kind)
                    && this.path.equals(e.path)
                    && (this.data.isSameAs(e.data));
        } catch (ClassCastException ce) {
        }
        return equals;
    }
    
    /**
     * A null argument counts as "", so it matches entries whose field is empty.
     */
    public boolean matches(String name, String kind, String path) {
        if (name == null) {
            name = "";
        }
        if (kind == null) {
            kind = "";
        }
        if (path == null) {
            path = "";
        }
        try {
            return name.equals(this.name)
                    && kind.equals(this.kind)
                    && path.equals(this.path);
        } catch (Exception e) {
        }
        return false;
    }
}
