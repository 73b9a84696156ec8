/*
 * Serializes a profile packet: a timestamp, six UTF strings, an int from Config, up to nine
 * id/name pairs, a version byte, the notes and a length-prefixed byte block. getType and
 * getVersion return the fixed values 8 and 10.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class ProfileRecord
extends Packet
{
    public long timestamp;
    
    public String title;
    public String author;
    public String genre;
    public String source;
    public String url;
    public String tag;
    
    public byte[] ids = new byte[9];
    public String[] names = new String[9];
    public int count = 0;
    
    public byte recordVersion = 1;
    public String notes = "";
    
    public byte[] extra;
    
    public void writeTo(DataOutputStream dos)
    throws IOException
    {
        dos.writeLong(this.timestamp);
        
        // writeUTF throws NullPointerException on null, so title through url must be set; only tag
        // falls back to "".
        dos.writeUTF(this.title);
        dos.writeUTF(this.author);
        dos.writeUTF(this.genre);
        dos.writeUTF(this.source);
        dos.writeUTF(this.url);
        dos.writeUTF((null == this.tag) ? "" : this.tag);
        
        dos.writeInt(Config.minCacheBytes);
        // count must not exceed 9, the size of ids and names; each pair is written as a byte id,
        // then a UTF name.
        dos.writeByte(this.count);
        for (int i = 0; i < this.count; i++) {
            dos.writeByte(this.ids[i]);
            dos.writeUTF(this.names[i]);
        }
        
        dos.writeByte(this.recordVersion);
        dos.writeUTF(notes);
        if (this.extra != null) {
            int l = this.extra.length;
            dos.writeByte(l);
            for (int i = 0; i < l; i++) {
                dos.writeByte(this.extra[i]);
            }
        } else {
            dos.writeByte(0);
        }
    }
    
    public byte getType() {
        return 8;
    }
    
    public byte getVersion() {
        return 10;
    }
}
