/*
 * read replaces the key and data arrays from a stream, and get scans the keys in order, returning
 * the bytes of the first equal key, or null when none matches or nothing has been read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table from string keys to byte arrays, read from a stream. It holds a reference to its
 * SyncResource.
 */
public class SyncResourceTable
{
    private byte[][] data;
    private String[] keys;
    private final SyncResource ownerResource;
    
    public SyncResourceTable(SyncResource ownerResource) {
        this.ownerResource = ownerResource;
    }
    
    public byte[] get(String key) {
        byte[] result = null;
        
        for (int i = 0; this.keys != null && i < this.keys.length; i++) {
            if (this.keys[i].equals(key)) {
                result = this.data[i];
                break;
            }
        }
        
        return result;
    }
    
    public void read(DataInputStream in)
    throws IOException
    {
        // Each entry is a UTF key, a short length and that many bytes. A count of 0 or less leaves
        // any earlier keys and data in place, and a negative entry length throws
        // NegativeArraySizeException.
        int n = in.readShort();
        
        if (n > 0) {
            this.keys = new String[n];
            this.data = new byte[n][];
            
            for (int i = 0; i < n; i++) {
                this.keys[i] = in.readUTF();
                
                int m = in.readShort();
                this.data[i] = new byte[m];
                in.readFully(this.data[i]);
            }
        }
    }
}
