/*
 * Holds one profile record read from a stream in a fixed order: a kind byte, then name, url and
 * value as UTF strings, then two booleans.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ProfileData {
    public boolean enabled;
    public String name;
    public String value;
    public String url;
    public byte kind;
    public boolean visible;

    public void read(DataInputStream stream) throws IOException {
        this.kind = stream.readByte();
        this.name = stream.readUTF();
        this.url = stream.readUTF();
        this.value = stream.readUTF();
        this.enabled = stream.readBoolean();
        this.visible = stream.readBoolean();
    }
}
