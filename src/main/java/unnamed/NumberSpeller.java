package unnamed;

/**
 * Holds tables loaded from a data array that map text entries, digits, numbers
 * and letters to codes, and spells out numbers for several languages.
 */
public class NumberSpeller {

	/**
	 * Format version from which the special table is present.
	 */
	private static final int specialTableVersion = 2;

	/** Empty arrays to prevent null pointer exceptions. */
	private static final int[] EMPTY_INT_ARRAY = new int[0];
	private static final short[] EMPTY_SHORT_ARRAY = new short[0];
	private static final char[] EMPTY_CHAR_ARRAY = new char[0];

	/** Input array of data. */
	private static byte[] data;

	/** Current position within array of data. */
	private static int readPos;

	/** Version of the data format read in. */
	private static int formatVersion;

	/** Keys for the index lookup. */
	private static int[] indexKeys = EMPTY_INT_ARRAY;

	/** Packed values for the index lookup. */
	private static long[] indexValues;

	/** The main table of values. */
	private static short[] phraseCodes = EMPTY_SHORT_ARRAY;

	/** The codes for digits, tens, hundreds and letters. */
	private static short[] digitCodes = EMPTY_SHORT_ARRAY;

	/** Special-case numbers and their codes. */
	private static short[] specialKeys = EMPTY_SHORT_ARRAY;
	private static short[] specialValues = EMPTY_SHORT_ARRAY;

	/** Offsets and lengths of the text entries. */
	private static short[] entryOffsets = EMPTY_SHORT_ARRAY;
	private static short[] entryLengths = EMPTY_SHORT_ARRAY;

	/** Decoded text of all entries. */
	private static char[] textChars = EMPTY_CHAR_ARRAY;

	/** Temporary space for decoded strings. */
	private static char[] decodeBuffer = new char[128];

	/** Prefix and suffix added to every entry string. */
	private static char[] prefixChars = EMPTY_CHAR_ARRAY;
	private static char[] suffixChars = EMPTY_CHAR_ARRAY;

	/** The encoded language being used, e.g. "enus" */
	public static String language;

	/**
	 * Loads the tables from the given array.
	 *
	 * Format is:
	 * integer; format version
	 * short; number of entries in phraseCodes
	 * short; number of entries in digitCodes
	 * short; number of entries in special (only present from version 2)
	 * short; number of entries in the index
	 * short; number of text entries
	 * short; total length of decoded text
	 * [phraseCodes] 2-byte entries
	 * [digitCodes] 2-byte entries
	 * [special] 2-byte keys, then 2-byte values
	 * [index] 4-byte keys, 8-byte packed values
	 * [text] for each entry a 2-byte byte length followed by UTF-8 bytes
	 */
	public static final void load(byte data[]) {
		// Format version.
		int p = 0;
		// The version is read first because it decides whether the special-table size field
		// follows; every later field is read by advancing p, so the read order must match the
		// header layout exactly.
		formatVersion = ((data[p++] & 0xff) << 24) + ((data[p++] & 0xff) << 16) + ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);

		// Sizes of various lists and packed strings.
		int phraseCount = ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);
		int digitCodeSize = ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);

		// Special table is only present from version 2.
		int specialSize = 0;
		// Version 1 data has no special size field, so reading it unconditionally would shift
		// every later field by two bytes.
		if (formatVersion >= specialTableVersion) {
			specialSize = ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);
		}

		int indexSize = ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);
		int entryCount = ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);
		int textSize = ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);

		// Tables of shorts.
		phraseCodes = new short[phraseCount];
		for (int i = 0; i < phraseCount; i++) {
			int h = data[p++] & 0xff;
			int l = data[p++] & 0xff;
			phraseCodes[i] = (short)((h << 8) + l);
		}
		digitCodes = new short[digitCodeSize];
		for (int i = 0; i < digitCodeSize; i++) {
			int h = data[p++] & 0xff;
			int l = data[p++] & 0xff;
			digitCodes[i] = (short)((h << 8) + l);
		}
		specialKeys = new short[specialSize];
		specialValues = new short[specialSize];

		// Special keys first, then values.
		for (int i = 0; i < specialSize; i++) {
			int h = data[p++] & 0xff;
			int l = data[p++] & 0xff;
			specialKeys[i] = (short)((h << 8) + l);
		}
		for (int i = 0; i < specialSize; i++) {
			int h = data[p++] & 0xff;
			int l = data[p++] & 0xff;
			specialValues[i] = (short)((h << 8) + l);
		}

		// Index lookup.
		indexKeys = new int[indexSize];
		indexValues = new long[indexSize];
		for (int i = 0; i < indexSize; i++) {
			// Uncoded integer.
			int b1 = data[p++] & 0xff;
			int b2 = data[p++] & 0xff;
			int b3 = data[p++] & 0xff;
			int b4 = data[p++] & 0xff;
			indexKeys[i] = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
			
			// Packed long, low 4 bits give the count, then 8 bits per code.
			int h1 = ((data[p++] & 0xff) << 24) + ((data[p++] & 0xff) << 16) + ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);
			int h2 = ((data[p++] & 0xff) << 24) + ((data[p++] & 0xff) << 16) + ((data[p++] & 0xff) << 8) + (data[p++] & 0xff);
			// The low word is masked so its sign bit is not carried into the high 32 bits when it
			// is widened to long.
			indexValues[i] = ((long)h1 << 32) + (h2 & 0xffffffffl);
		}

		// Entry tables and decoded text.
		entryOffsets = new short[entryCount];
		entryLengths = new short[entryCount];
		textChars = new char[textSize];

		// Decode all entries.
		NumberSpeller.data = data;
		readPos = p;
		int offset = 0;
		// Entries are laid end to end in textChars: with lengths 3 and 5, offsets are 0 and 3 and
		// the next free slot is 8.
		for (int i = 0; i < entryCount; i++) {
			// Current offset.
			entryOffsets[i] = (short)offset;

			// Decoded length.
			entryLengths[i] = (short)decodeInto(textChars, offset);

			// Step on.
			offset += entryLengths[i];
		}

		// No more to decode.
		NumberSpeller.data = null;
		readPos = -1;
	}

	/**
	 * Sets the prefix to always add to strings.
	 */
	public static void setPrefix(String value) {
		if (value != null) {
			prefixChars = value.toCharArray();
		}
	}

	/**
	 * Sets the suffix to always add to strings.
	 */
	public static void setSuffix(String value) {
		if (value != null) {
			suffixChars = value.toCharArray();
		}
	}

	/**
	 * Decodes a segment of data.  Assumes the current read position is at the start.
	 * @param dest Array to place decoded string into.
	 * @param destPos Position in array to begin placing data.
	 * @return Number of characters decoded.
	 */
	private static int decodeInto(char[] dest, int destPos) {
		// The length prefix counts bytes, not characters, so the decoded length can be shorter
		// than l.
		int l = ((data[readPos++] & 0xff) << 8) + (data[readPos++] & 0xff);
		int d = destPos;

		// Decode UTF-8 of up to three bytes per character, stopping on malformed input.
		int i = 0;
		abort:
		while (i < l) {
			int b = data[readPos + i] & 0xFF;
			// Lead bytes 8-11 and 15 in the high nibble (a continuation byte or a four-byte lead)
			// end decoding, as malformed input does.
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
					dest[d++] = (char)b;
					break;
				case 12:
				case 13:
					// 110x xxxx   10xx xxxx
					i += 2;
					// On a truncated or malformed sequence, decoding stops but readPos still skips
					// the full l bytes below, so later entries stay aligned.
					if (i > l) {
						break abort;
					}
					byte b1 = data[readPos + i - 1];
					if ((b1 & 0xC0) != 0x80) {
						break abort;
					}
					dest[d++] = (char)(((b & 0x1F) << 6) | (b1 & 0x3F));
					break;
				case 14:
					// 1110 xxxx  10xx xxxx  10xx xxxx
					i += 3;
					if (i > l) {
						break abort;
					}
					byte b2 = data[readPos + i - 2];
					byte b3 = data[readPos + i - 1];
					if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
						break abort;
					}
					dest[d++] = (char)(((b & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
					break;
				default:
					break abort;
			}
		}
		// readPos moves by the declared byte length whether or not decoding finished early.
		readPos += l;
		return d - destPos;
	}

	/**
	 * Returns the phraseCodes value at the given position.
	 *
	 * @param number Position to look up.
	 * @return value, or -1 if out of range.
	 */
	public static final int getPhraseCode(int number) {
		if (number >= 0 && number < phraseCodes.length) {
			return phraseCodes[number];
		} else {
			return -1;
		}
	}

	/**
	 * Looks up the packed list of codes for the given key, using a binary search.
	 *
	 * @param number Key to get list for.
	 * @return List of codes, or null if not found.
	 */
	public static final int[] findIndexList(int number) {
		// Inclusive search range.
		boolean found = false;
		int k = -1;
		int i = 0;
		int j = indexKeys.length - 1;

		// Seek a match.
		if (j >= 0) {
			// Seek anything left.
			while (!found && j >= i) {
				// Halfway point.
				k = (i + j) / 2;
				int key = indexKeys[k];

				// This was it.
				if (number == key) {
					found = true;
				} else if (number < key) {
					// Before or after.
					j = k - 1;
				} else if (number > key) {
					// Pre-incrementing k also moves the lower bound past the midpoint.
					i = ++k;
				}
			}
		}

		int[] codes = null;
		if (found) {
			long packed = indexValues[k];

			// 4 right bits data length.
			int l = (int)(packed & 0x0F);
			codes = new int[l];

			// 8 bits per code.
			long right = (packed >> 4);
			for (int n = 0; n < l; n++) {
				codes[n] = (int)(right & 0xff);
				right >>= 8;
			}
		}

		return codes;
	}

	/**
	 * @return Current number of text entries.
	 */
	public static final int getEntryCount() {
		return entryOffsets.length;
	}

	/**
	 * Retreive the string with the given index, if it exists.
	 * @param index Index of entry to return.
	 * @return String for that index, or null.
	 */
	public static final String getString(int index) {
		String s = null;
		int d = 0;

		// Shared buffer.
		synchronized (decodeBuffer) {
			// Does it exist?
			if (index >= 0 && index < entryOffsets.length) {
				// Add prefix.
				int l = prefixChars.length;
				for (int i = 0; i < l; i++) {
					decodeBuffer[d++] = prefixChars[i];
				}

				// Start and end.
				int a = entryOffsets[index];
				int b = a + entryLengths[index];
				for (int i = a; i < b; i++) {
					decodeBuffer[d++] = textChars[i];
				}

				// Add suffix.
				l = suffixChars.length;
				for (int i = 0; i < l; i++) {
					decodeBuffer[d++] = suffixChars[i];
				}

				// Return.
				s = new String(decodeBuffer, 0, d);
			}
		}

		return s;
	}

	/**
	 * Finds the index position of the string which matches the non-prefix and
	 * suffix portion of the given string.
	 *
	 * @param text Text to match.
	 * @return Index that matches the complex string, or -1.
	 */
	public static final int findIndex(String text) {
		boolean found = false;
		int i = 0;
		int j = entryOffsets.length - 1;
		int k = -1;

		int pl = prefixChars.length;
		// text must be at least as long as prefix plus suffix, otherwise getChars is given an
		// invalid range.
		int sl = text.length() - suffixChars.length;
		int textLength = sl - pl;

		// Seek a match.
		while (!found && j >= i) {
			// Halfway point.
			k = (i + j) / 2;
			int entryStart = entryOffsets[k];

			int cmp = 0;
			synchronized (decodeBuffer) {
				// The middle part of text is copied once per probe so the comparison reads from
				// the shared buffer under the lock.
				text.getChars(pl, sl, decodeBuffer, 0);

				int entryPos = entryStart;
				int entryLength = entryLengths[k];
				// Only the common length is compared here; a shorter string that matches so far is
				// ordered before the longer one by the length difference below.
				int limit = entryLength < textLength ? entryLength : textLength;
				for (int m = 0; m < limit && cmp == 0; m++) {
					// Characters are compared by raw code value, so entries must be sorted in that
					// order for the binary search to work.
					cmp = decodeBuffer[m] - textChars[entryPos++];
				}
			}

			// Shorter string sorts first in case of a common prefix.
			if (cmp == 0) {
				// For example "ab" against entry "abc" gives 2 - 3 = -1, so the search moves left.
				cmp += textLength - entryLengths[k];
			}

			// This was it.
			if (cmp == 0) {
				found = true;
			} else if (cmp < 0) {
				// Before or after.
				j = k - 1;
			} else if (cmp > 0) {
				i = ++k;
			}
		}

		if (!found) {
			k = -1;
		}
		return k;
	}

	/**
	 * Encodes a string to indexes in the data tables.
	 *
	 * Does not validate text, but will ignore any left-over characters.
	 * Returns null for a null or empty string, or when no digit codes are loaded.
	 * Supports digits and letters A-Z and a-z (case-ignored); other characters
	 * are skipped.
	 *
	 * @param text String to encode.
	 * @return List of indexes, or null.
	 */
	public static int[] encodeText(String text) {
		// Need digits setup.
		if (text == null || text.length() == 0 || digitCodes.length <= 0) {
			return null;
		}

		// Setup space for copying.
		char[] chars = text.toCharArray();
		// One code per input character is the largest size needed when spelt numbers are not used;
		// a spelt number of up to three digits yields at most three codes.
		int[] codes = new int[chars.length];

		// Start up.
		int p = 0;
		int c = 0;
		while (p < chars.length) {
			// Is this character a letter?
			if ((chars[p] >= 'A' && chars[p] <= 'Z') || (chars[p] >= 'a' && chars[p] <= 'z')) {
				codes[c++] = letterCode(chars[p]);
				p++;
			} else if (chars[p] >= '0' && chars[p] <= '9') {
				int a = p;
				while (p < chars.length && (chars[p] >= '0' && chars[p] <= '9')) {
					p++;
				}
				int b = p;

				// Turn text into number; only runs of up to three digits are spelt, so longer ones are
				// not parsed.
				int l = b - a;
				int number = l < 4 ? Integer.parseInt(new String(chars, a, l)) : -1;
				int[] spelt = null;
				// Only short numbers are spelt, with language-specific digit limits; English
				// spells three-digit numbers only when the last two digits are 00 or 10-99, e.g.
				// 120 but not 105.
				if (language != null &&
				(	(language.equals("fr") && l < 4
					|| language.equals("he") && l < 3
					|| language.equals("de") && l < 4
					|| language.equals("es") && l < 4
					|| language.startsWith("en") && (l < 3 || l < 4 && (number % 100 >= 10 || number % 100 == 0))))) {
					// Replace with number properly spelled.
					spelt = numberToCodes(number);
				}

				if (spelt != null) {
					l = spelt.length;
					if (spelt != null) {
						System.arraycopy(spelt, 0, codes, c, l);
						c += l;
					}
				} else {
					for (int m = a; m < chars.length && m < b; m++) {
						// Only the final character of the whole text gets the final-position code,
						// not the last digit of each run.
						codes[c++] = digitCode(chars[m] - '0', (m == chars.length - 1));
					}
				}
			} else {
				// Skip any other character.
				p++;
			}
		}

		// Trim to the codes produced.
		if (c != codes.length) {
			int[] shorter = new int[c];
			System.arraycopy(codes, 0, shorter, 0, c);
			codes = shorter;
		}

		return codes;
	}

	/**
	 * Converts a number in range 0-999 into code digits. Produces hundreds, tens and units
	 * codes based on the basic digit codes and the special table.
	 *
	 * @param number Value from 0 to 999.
	 * @return Code digit list
	 */
	private static int[] numberToCodes(int number) {
		// Precreate.
		int hundredCode = -1;
		int tenCode = -1;
		int unitCode = -1;

		// Examine digits.
		int m = -1;
		int c = 0;

		// Hundreds digit.
		if (number >= 100) {
			m = specialCode(number);
			if (m >= 0) {
				hundredCode = m;
				c++;
				number = -1;
			} else {
				// Major digit.
				int n = number / 100;
				int h = n * 100;

				// Full hundred?
				int t = number - h;

				// Language-specific encoding.
				if (language.equals("enus") && t >= 0) {
					hundredCode = digitCode(h / 100, t <= 0);
					c++;
				} else {
					// Standard, just spell out hundreds with no digit appended.
					hundredCode = digitCode(h, t <= 0);
					c++;
				}

				// Run over tens/unit digits.
				number = (t == 0 ? -1 : t);
			}
		}

		// Tens digit.
		if (number >= 10) {
			m = specialCode(number);
			if (m >= 0) {
				tenCode = m;
				c++;
				number = -1;
			} else {
				// Round down to nearest 10.
				int h = (number / 10) * 10;

				// French handles 70-79 with sixty+, and 90-99 with eighty+.
				if (language.equals("fr")) {
					if (number >= 70 && number < 80) {
						h = 60;
					} else if (number >= 90 && number < 100) {
						h = 80;
					}
				}

				// Full ten?
				int u = number - h;
				tenCode = digitCode(h, u <= 0);
				c++;

				// Run over unit digit.
				number = (u == 0 ? -1 : u);
			}
		}

		// Units digit.
		if (number >= 0) {
			// German uses a special code for a unit of one following a ten, French for a remainder
			// of 11-19 after sixty or eighty.
			if (language.equals("de") && tenCode >= 0 && number == 1 || number >= 10) {
				m = specialCode(number);
			}

			if (m >= 0) {
				unitCode = m;
				c++;
				m = -1;
			} else {
				unitCode = digitCode(number, true);
				c++;
			}
		}

		// Lay them out.
		int[] list = null;
		if (c > 0) {
			list = new int[c];
			int p = 0;
			if (hundredCode >= 0) {
				list[p++] = hundredCode;
			}

			// German puts the unit before the ten.
			if (language.equals("de")) {
				if (unitCode >= 0) {
					list[p++] = unitCode;
				}

				if (tenCode >= 0) {
					list[p++] = tenCode;
				}
			} else {
				if (tenCode >= 0) {
					list[p++] = tenCode;
				}

				if (unitCode >= 0) {
					list[p++] = unitCode;
				}
			}
		}

		return list;
	}

	/**
	 * Returns the short digit code that represents a given digit.
	 * @param digit Number from 0 to 9, a multiple of ten up to 90, or a multiple of a hundred up to 900.
	 * @param isLastDigit Whether this digit is at the unit position.
	 * @return Code representing the digit, or -1.
	 */
	private static int digitCode(int digit, boolean isLastDigit) {
		short code = -1;
		int i = -1;

		// Figure out a position.
		if (digit >= 0 && digit <= 9) {
			// 0-9
			i = digit;
		} else if (digit >= 10 && digit <= 90) {
			// 10-90
			i = 9 + (digit / 10);
		} else if (digit >= 100 && digit <= 900) {
			// 100-900 (not 999)
			i = 18 + (digit / 100);
		}

		// In range?
		if (i >= 0) {
			// Use the codes for the final position.
			if (isLastDigit) {
				// digitCodes holds two sets of 0-9, tens and hundreds (28 each) followed by 26
				// letters; final-position codes are the second set, half of the non-letter length
				// further on.
				i += (digitCodes.length - 26) / 2;
			}

			code = digitCodes[i];
		}

		return code;
	}

	/**
	 * Returns the short digit code that represents a given letter.
	 * If either 'a' or 'A' is passed, the same code is returned.
	 * @param letter Character from mostly A-Z (after lower-case is detected).
	 * @return Code representing the letter, or -1.
	 */
	private static int letterCode(char letter) {
		short code = -1;
		int c = letter;
		// Lower-case?
		if (c >= 97 && c <= 122) {
			// Shift to upper-case.
			c -= 32;
		}

		// Upper-case A-Z.
		if (c >= 65 && c <= 90) {
			// Letters occupy the last 26 slots of digitCodes.
			int i = c - 65 + (digitCodes.length - 26);
			code = digitCodes[i];
		}

		return code;
	}

	/**
	 * Looks up the given number in the special table.
	 *
	 * @param number Number to look up.
	 * @return Short code for that number, or -1.
	 */
	private static int specialCode(int number) {
		short code = -1;

		// Search for this value in special table.
		for (int i = 0; i < specialKeys.length; i++) {
			if (specialKeys[i] == number) {
				code = specialValues[i];
				break;
			}
		}

		return code;
	}
}
