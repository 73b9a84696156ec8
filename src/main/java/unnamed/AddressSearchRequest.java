/*
 * A search request packet, type 2 and version 2, carrying contact and address text, a byte kind
 * and an int range; writeTo serializes it. The constructor calls reset, so a new request starts
 * with empty strings, zero version and flags, and both range bounds at Integer.MIN_VALUE.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class AddressSearchRequest extends Packet {
    public byte kind;
    public int version;
    public int flags;

    public String label;
    public String note;

    public String email;
    public String phone;

    public String street;
    public String city;
    public String country;

    public int minValue;
    public int maxValue;
    
    public AddressSearchRequest() {
        reset();
    }

    public byte getType() {
        return 2;
    }

    public byte getVersion() {
        return 2;
    }

    /**
     * Fields go out in a fixed order that the reader must match: two ints, seven UTF strings, then
     * kind as one byte and the two bounds. A null string field makes writeUTF throw.
     */
    public void writeTo(DataOutputStream os) throws IOException {
        os.writeInt(version);
        os.writeInt(flags);

        os.writeUTF(label);
        os.writeUTF(note);

        os.writeUTF(email);
        os.writeUTF(phone);

        os.writeUTF(street);
        os.writeUTF(city);
        os.writeUTF(country);
        
        os.writeByte(kind);
        os.writeInt(minValue);
        os.writeInt(maxValue);
    }

    public void reset() {
        version = 0;
        flags = 0;
        
        label = "";
        note = "";

        email = "";
        phone = "";

        street = "";
        city = "";
        country = "";

        maxValue = Integer.MIN_VALUE;
        minValue = Integer.MIN_VALUE;
    }
}
