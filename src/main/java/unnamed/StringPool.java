package unnamed;

public class StringPool {
	/** Number of entries. */
	private static int count;

	/** Start position in data where the index starts. */
	private static int indexStart;

	/** Start position in data where the data begins. */
	private static int dataStart;

	/** Actual data. */
	private static byte[] data;

	/**
	 * Loads string data from the given array.
	 *
	 * Format is:
	 * An integer (4 bytes), not used here.
	 * Number of text entries (integer, 4 bytes).
	 * [Index into text] 4-byte offsets.
	 * [Text]
	 */
	public static final void load(byte d[]) {
		// Get the pool.
		data = d;
		int p = 0;

		// Header values.
		int length = ((data[p++] & 0xff) << 24) + ((data[p++] & 0xff) << 16) + ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);
		count = ((data[p++] & 0xff) << 24) + ((data[p++] & 0xff) << 16) + ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);

		// Figure out the appropriate positions.
		indexStart = p;
		// Each index entry is 4 bytes, so data begins count*4 bytes after the index.
		dataStart = indexStart + (count << 2);
	}

	public static final String getString(int index) {
		char c[] = getChars(index);
		return new String(c);
	}

	public final static String substitute(int index, String from, char c[]) {
		c = replaceCharsWith(index, from, c);
		return new String(c);
	}

	public final static String substituteString(int index, String from, String to) {
		return substitute(index, from, to.toCharArray());
	}

	public static final String getStringAppended(int index, String append) {
		char c[] = getCharsAppended(index, append);
		return new String(c);
	}

	public static final char[] replaceChars(int index, String from, String to) {
		char c[] = StringPool.getChars(index);

		// No replacement possible?
		if (from != null && to != null) {
			char fromArray[] = from.toCharArray();
			char toArray[] = to.toCharArray();
			c = replaceFirst(c, fromArray, toArray);
		}

		return c;
	}

	public static final char[] replaceCharsWith(int index, String from, char to[]) {
		char c[] = StringPool.getChars(index);
		char fromArray[] = from.toCharArray();
		c = replaceFirst(c, fromArray, to);
		return c;
	}

	/**
	 * Returns the String for the given index suffixed with the given string.
	 * Does not suffix words in the entry, only at the end.
	 *
	 * @param index Position of pool string to retrieve.
	 * @param append String to append onto string.
	 * @return the {@code String} for the given index.
	 */
	public static final char[] getCharsAppended(int index, String append) {
		int appendLength = append == null ? 0 : append.length();

		int n = count;
		byte d[] = data;

		// In range?
		char c[] = null;
		if (index >= 0 && index < n) {
			int p = indexStart + (index << 2);
			// Offsets in the index are relative to dataStart.
			p = dataStart + ((d[p++] & 0xff) << 24) + ((d[p++] & 0xff) << 16) + ((d[p++] & 0xff) << 8) + ((d[p++] & 0xff) << 0);

			// In need of decoding.
			c = decodeUtf8(d, p, appendLength);

			// Mark strings that failed to decode.
			if (c == null) {
				String s = "** " + index + " bad UTF";
				c = s.toCharArray();
			} else {
				// Copy the appended text into the space reserved at the end.
				int dst = c.length - appendLength;
				for (int i = 0; i < appendLength; i++) {
					c[dst++] = append.charAt(i);
				}
			}
		} else {
			String s = "** " + index + " out of range";
			c = s.toCharArray();
		}

		return c;
	}

	/**
	 * Retrieve the raw characters of the given index.
	 * @param index Index of text to retrieve.
	 * @return the {@code char} array for the given index, or 
	 *         a not available string.
	 */
	public static final char[] getChars(int index) {
		int n = count;
		byte d[] = data;

		// In range?
		char c[];
		if (index >= 0 && index < n) {
			int p = indexStart + (index << 2);
			p = dataStart + ((d[p++] & 0xff) << 24) + ((d[p++] & 0xff) << 16) + ((d[p++] & 0xff) << 8) + ((d[p++] & 0xff) << 0);

			// In need of decoding.
			c = decodeUtf8(d, p, 0);

			// Mark strings that failed to decode.
			if (c == null) {
				String s = "** " + index + " bad UTF";
				c = s.toCharArray();
			}
		} else {
			String s = "** " + index + " out of range";
			c = s.toCharArray();
		}

		return c;
	}

	/**
	 * Decodes an array of bytes from the given position.
	 * An additional integer gives how much space to leave at the end of the returned
	 * array. This is so that text can be appended without an arraycopy().
	 * @param p Position to begin decoding at.
	 * @param padding Number of elements to reserve at end of array.
	 * @return Decoded string, or null if failed.
	 */
	private static char[] decodeUtf8(byte data[], int p, int padding) {
		// Create header.
		char c[] = new char[((data[p++] & 0xff) << 8) + (data[p++] & 0xff) + padding];
		int d = 0;

		// Real length of UTF8.
		int length = ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);

		// Decode UTF-8 of up to three bytes per character.
		int i = 0;
		while (i < length) {
			int b = data[p + i] & 0xFF;
			switch (b >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 0xxxxxxx
					i++;
					c[d++] = (char)b;
					break;
				case 12:
				case 13:
					// 110x xxxx   10xx xxxx
					i += 2;
					if (i > length) {
						return null;
					}
					byte b1 = data[p + i - 1];
					if ((b1 & 0xC0) != 0x80) {
						return null;
					}
					c[d++] = (char)(((b & 0x1F) << 6) | (b1 & 0x3F));
					break;
				case 14:
					// 1110 xxxx  10xx xxxx  10xx xxxx
					i += 3;
					if (i > length) {
						return null;
					}
					byte b2 = data[p + i - 2];
					byte b3 = data[p + i - 1];
					if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
						return null;
					}
					c[d++] = (char)(((b & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
					break;
				default:
					return null;
			}
		}

		// Pad character.
		for (int i2 = length; i2 < c.length; i2++) {
			c[i2] = ' ';
		}

		return c;
	}

	/**
	 * Replaces the first occurrence of the pattern in the given character array.
	 *
	 * @return The array with the replacement made, or the given array if there was no match.
	 */
	private static char[] replaceFirst(char c[], char pattern[], char replace[]) {
		boolean matched = false;
		int start = -1;
		int end = -1;

		for (int i = 0; i < c.length && !matched; i++) {
			if (c[i] == pattern[0]) {
				int patternLength = pattern.length;
				start = i;
				end = i;

				// Check for match, overlong strings or failed comparison.
				for (int j = 0; j < pattern.length && end < c.length && c[end] == pattern[j]; j++, end++) {
					patternLength--;

					// Pattern is matched.
					if (patternLength == 0) {
						matched = true;
						break;
					}
				}
			}
		}

		if (matched) {
			// For example "abcde" with pattern "bc" and replacement "X" gives start 1, end 2,
			// length 1 + 1 + 2 = 4, "aXde".
			char c2[] = new char[start + replace.length + (c.length - end - 1)];
			int d = 0;
			for (int i = 0; i < start; i++) {
				c2[d++] = c[i];
			}
			for (int i = 0; i < replace.length; i++) {
				c2[d++] = replace[i];
			}
			for (int i = end + 1; i < c.length; i++) {
				c2[d++] = c[i];
			}
			c = c2;
		}

		return c;
	}
}
