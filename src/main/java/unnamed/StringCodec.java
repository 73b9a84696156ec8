package unnamed;

public class StringCodec {

	/**
	 * Reads a fixed-point number with decimalPlaces implied digits. "12.5" with 2 places gives
	 * 1250, and "-3.14159" with 2 places gives -314. Extra fraction digits are dropped; reading
	 * stops at ',' or end.
	 */
	public static int parseDecimal(char[] s, short end, int i, int decimalPlaces) {

		int value = 0;
		boolean negative = s[i] == '-';
		if (negative) {
			i++;
		}
		// Parse integral part
		while (i < end && s[i] != '.' && s[i] != ',') {
			value = value * 10 + (s[i++] - '0');
		}
		// Scale the integral part by 10^decimalPlaces.
		if (value > 0 && decimalPlaces > 0) {
			value *= FixedMath.intPow(10, decimalPlaces);
		}
		// Look for the split character.
		if (i < end && s[i++] == '.') {
			// Parse decimal part.
			int fraction = 0;
			for (int j = 0; j < decimalPlaces; j++) {
				fraction *= 10;
				// Missing digits count as zero, so ".5" with 3 places adds 500.
				if (i < end && s[i] != ',') {
					fraction += s[i++] - '0';
				}
			}
			value += fraction;
		}
		if (negative) {
			value = -value;
		}
		return value;
	}

	/**
	 * Decode a modified UTF-8 string, given n extra space to print into 
	 * @param bytes An array of bytes representing a modified UTF-8 string.
	 * @param offset The offset to start decoding from.
	 * @param extra End with n spaces
	 * @return A character array consisting of the decoded string, with the 
	 * additional end spaces.
	 */
	public static char[] decodeUtf8(byte[] bytes, int offset, int extra) {
		// The first two big-endian bytes give the char count before padding; the next two give the
		// encoded byte length.
		int length = (((bytes[offset++] & 0xFF) << 8)
				| (bytes[offset++] & 0xFF)) + extra;
		char[] string = new char[length];

		int count = 0;
		int pos = 0;
		int utfEnd = (((bytes[offset++] & 0xFF) << 8) | (bytes[offset++] & 0xFF));

		while (pos < utfEnd) {
			int c = (int) bytes[offset + pos] & 0xFF;
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				pos++;
				string[count++] = (char) c;
				break;
			case 12:
			case 13:
				pos += 2;
				// Returns null on truncated or malformed sequences. Four-byte lead bytes (0xF0 and
				// above) and stray continuation bytes also give null.
				if (pos > utfEnd)
					return null;
				byte c2 = bytes[offset + pos - 1];
				if ((c2 & 0xC0) != 0x80)
					return null;
				string[count++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
				break;
			case 14:
				pos += 3;
				if (pos > utfEnd)
					return null;
				byte c3 = bytes[offset + pos - 2];
				byte c4 = bytes[offset + pos - 1];
				if (((c3 & 0xC0) != 0x80) || ((c4 & 0xC0) != 0x80))
					return null;
				string[count++] = (char) (((c & 0x0F) << 12)
						| ((c3 & 0x3F) << 6) | ((c4 & 0x3F) << 0));
				break;
			default:
				return null;
			}
		}
		// Padding starts after the decoded chars.
		for (int n = count; n < string.length; n++) {
			string[n] = ' ';
		}

		return string;
	}

	/**
	 * Return the number of bytes this string will take up in a pure byte array.
	 * @return The byte-length of the string, plus the four header bytes.
	 */
	public static int getUtf8Size(byte[] bytes, int offset) {
		// Two length headers plus the encoded byte length from the second header.
		return 2 + (((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF)) + 2;
	}

}
