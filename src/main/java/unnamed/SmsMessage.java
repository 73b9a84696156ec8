package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One place sent or received by SMS. The binary payload mirrors a message in the SMS store: the
 * text as UTF, then the item as MapItem.writeTo writes it (type byte first).
 */
public class SmsMessage {

	/** Set by the handler's cache; ids are unique while the program runs. */
	public int id;

	public String text = "";

	/** The sender's number, without the "sms://" prefix and the port. */
	public String sender = "";

	/** A message starts unread; the inbox clears the flag once it has been listed. */
	public boolean unread = true;

	/** The place carried by the message. */
	public MapItem item;

	/**
	 * Writes the payload for a message: the text, then the item with the given field set. The
	 * same flag must be used with readFrom.
	 */
	public static void write(OutputStream out, MapItem item, String text, boolean fullFields)
			throws IOException {
		// flush pushes the payload through to out; out itself is left open.
		DataOutputStream dos = new DataOutputStream(out);
		// writeUTF throws for a null text and throws UTFDataFormatException past 65535 encoded
		// bytes.
		dos.writeUTF(text);
		item.writeTo(dos, fullFields);
		dos.flush();
	}

	/**
	 * Reads a payload written by write. Returns {String text, MapItem item}; type 13 gives a
	 * PoiItem, any other type an AddressItem.
	 */
	public static Object[] readFrom(InputStream in, boolean fullFields) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		String text = dis.readUTF();
		// The type byte is consumed here, so item.readFrom starts just after it.
		byte type = dis.readByte();
		MapItem item;
		if (type == 13) item = new PoiItem();
		else item = new AddressItem(type);
		item.readFrom(dis, fullFields);
		return new Object[] { text, item };
	}
}
