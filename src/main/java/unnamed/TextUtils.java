/*
 * Lays text out into width-limited lines, reorders Hebrew and Latin character runs, and formats
 * numbers, times, distances, speeds, headings and coordinates as char arrays or strings. The wrap
 * methods build or reuse a WrappedText and all run layoutText. layoutText measures with TextStyle,
 * stores one length-plus-flags entry per line, and passes each finished line to reorderRun when
 * UiSettings.lastScreen is nonzero. Layout and reordering change the char arrays they are given in
 * place. The formatters clear and refill one shared static StringBuffer, so two of them must not
 * run at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextUtils {
	/**
	 * Measured once per layout and copied into the last line when the text does not fit.
	 */
	private static final char[] ELLIPSIS = new char[] { '.', '.', '.' };
	/**
	 * Break characters above ' ' are strong breaks and stay on the line they end; the blank is a
	 * soft break and is dropped from the line.
	 */
	public static final char[] BREAK_CHARS = new char[] { ' ', ',', ':', ';',
			'/', '\\' };
	/**
	 * These end the line at once and are dropped, like a blank.
	 */
	public static final char[] NEWLINE_CHARS = new char[] { '\n', '\r' };

	/**
	 * formatDistance and getScaledUnit both compute value * 10000 / UNIT_SCALE; an input of 9144
	 * gives 10000.
	 */
	private static final int UNIT_SCALE;
	/**
	 * On that scaled value, formatDistance prints tens below LOW_THRESHOLD, one decimal of value /
	 * MID_THRESHOLD below HIGH_THRESHOLD, and whole multiples of MID_THRESHOLD above that.
	 */
	private static final int LOW_THRESHOLD;
	private static final int MID_THRESHOLD;
	private static final int HIGH_THRESHOLD;
	/**
	 * These pooled string ids are chosen when the scaled value is below LOW_THRESHOLD.
	 */
	private static final short UNIT_TEXT_ID_SHORT;
	private static final short UNIT_TEXT_ID_SHORT_ALT;

	static {
		LOW_THRESHOLD = 176;
		MID_THRESHOLD = 1760;
		HIGH_THRESHOLD = 176000;
		UNIT_SCALE = 9144;
		UNIT_TEXT_ID_SHORT = 417;
		UNIT_TEXT_ID_SHORT_ALT = 418;
	}

	/**
	 * These shared arrays are returned as they are for negative or rejected input, so callers must
	 * not write into them.
	 */
	public static final char[] EMPTY_COORD = new char[] { '-', '-' };
	public static final char[] EMPTY_TIME = new char[] { '-', '-', ':', '-',
			'-' };

	private static StringBuffer formatBuffer = new StringBuffer();

	/**
	 * layoutText writes into the array returned by StringPool.getChars (tabs, ellipsis,
	 * reordering).
	 */
	public static final WrappedText wrapResource(int id, TextStyle style,
			int height, int width) {
		char[] text = StringPool.getChars(id);
		WrappedText wrapped = new WrappedText(text, height);
		layoutText(wrapped, style, BREAK_CHARS, NEWLINE_CHARS, height, width);
		return wrapped;
	}

	public static final WrappedText wrapText(String text, TextStyle style,
			int height, int width) {
		// toCharArray gives a separate array, so layout edits never reach the string; a null text
		// throws NullPointerException here.
		char[] src = text.toCharArray();
		WrappedText result = new WrappedText(src, height);
		layoutText(result, style, BREAK_CHARS, NEWLINE_CHARS, height, width);
		return result;
	}

	public static final int layoutLines(WrappedText wrapped, TextStyle style,
			int height, int width) {
		// Clamping means a zero or negative height still yields one line, as long as the style and
		// width are valid.
		if (height <= 0)
			height = 1;
		layoutText(wrapped, style, BREAK_CHARS, NEWLINE_CHARS, height, width);
		return wrapped.numLines;
	}

	/*
	 * Splits the text into at most "height" lines of at most "width" pixels.
	 * Line entries are flagged with 0x2000 when broken at a blank and with
	 * 0x1000 when a word had to be cut; the last line gets an ellipsis.
	 */
	private static final void layoutText(WrappedText wrapped, TextStyle style,
			char[] breakChars, char[] newlineChars, int height, int width) {
		// Reset before the early returns, so null, empty or unmeasurable input leaves zero lines.
		wrapped.numLines = 0;
		wrapped.layoutWidth = 0;
		if (wrapped.chars == null)
			return;
		if (wrapped.chars.length == 0)
			return;

		if (style == null || height <= 0 || width <= 0)
			return;

		int ellipsisLen = style.charsWidth(ELLIPSIS, 0, ELLIPSIS.length);
		int hyphenLen = style.charWidth('-');

		int i = 0;
		int lineStartOffset = 0;
		// lastBreak is the index just before the latest break character. softBreak stays set from
		// that character until a line is emitted, so the last break seen on a line is the one
		// used.
		int lastBreak = 0;
		boolean softBreak = false;
		boolean strongBreak = false;
		boolean foundNewline = false;
		int lineLen = 0;
		int lineLenPixels = 0;
		char ch;

		char[] src = wrapped.chars;
		// Stops once height lines exist; any remaining text is not laid out.
		for (int p = 0; p < src.length && i < height; p++) {
			if (i >= wrapped.lineEntries.length)
				wrapped.ensureCapacity(height);

			// Tabs are rewritten as blanks in the source, so they also act as soft breaks.
			if (src[p] == '\t')
				src[p] = ' ';

			ch = src[p];

			for (int z = 0; z < breakChars.length; ++z) {
				if (ch == breakChars[z]) {
					lastBreak = p - 1;
					softBreak = true;

					if (breakChars[z] > ' ')
						strongBreak = true;
					else
						strongBreak = false;
					break;
				}
			}

			for (int z = 0; z < newlineChars.length; ++z) {
				if (ch == newlineChars[z]) {
					lastBreak = p - 1;

					softBreak = true;
					foundNewline = true;
					strongBreak = false;
					break;
				}
			}
			// Code 26 becomes a blank only after break matching, so it is measured like a blank
			// but never marks a break.
			if (src[p] == 26) {
				src[p] = ' ';
			}
			lineLenPixels += style.charWidth(src[p]);
			// The line keeps growing until a character pushes it past width or a newline is seen.
			if (lineLenPixels <= width && !foundNewline)
				continue;
			// This is the last allowed line: it is cut to fit with room for the ellipsis, and i
			// then reaches height, which ends the loop and skips the trailing block.
			if (i == height - 1) {
				// shorten the last line until it fits together with the ellipsis
				for (; p - lineStartOffset >= -1
						&& style.charsWidth(src, lineStartOffset, p
								- lineStartOffset + 1) > width - ellipsisLen; p--) {
				}
				lineLen = p - lineStartOffset + 1;

				if (lineLenPixels > width) {
					// The three dots are written from p but kept inside the array: with 10 chars
					// and p = 9, end shrinks from 12 to 10, so p becomes 7 and positions 7 to 9
					// get dots.
					int end = p + ELLIPSIS.length;
					for (; end > src.length; end--) {
					}
					p = end - ELLIPSIS.length;
					for (int j = 0; j < ELLIPSIS.length && p < src.length; j++, p++)
						src[p] = ELLIPSIS[j];

					lineLen = p - lineStartOffset;
				}

				// layoutWidth holds the widest line in pixels.
				if (lineLenPixels > wrapped.layoutWidth)
					wrapped.layoutWidth = (short) lineLenPixels;

				if (UiSettings.lastScreen != 0) {
					reorderRun(src, lineStartOffset, lineLen,
							UiSettings.lastScreen);
				}
				wrapped.lineEntries[i] = (short) lineLen;
				wrapped.numLines++;
			} else if (softBreak) {
				lineLen = lastBreak - lineStartOffset + 1;
				if (strongBreak) {
					// A strong break keeps its punctuation on this line, with no flag.
					wrapped.lineEntries[i] = (short) (++lineLen);
				} else
					wrapped.lineEntries[i] = (short) (lineLen | 0x2000);

				int lineWidth = style.charsWidth(src, lineStartOffset, lineLen);
				if (lineWidth > (int) wrapped.layoutWidth)
					wrapped.layoutWidth = (short) lineWidth;

				if (UiSettings.lastScreen != 0) {
					reorderRun(src, lineStartOffset, lineLen,
							UiSettings.lastScreen);
				}
				wrapped.numLines++;
				// The next line starts just after the break character, and its width is measured
				// again from there through p, so the current character counts.
				lineStartOffset = lastBreak + 2;
				lineLenPixels = style.charsWidth(src, lineStartOffset, p
						- lineStartOffset + 1);

			} else {
				// With no break on the line, the word is cut. p is moved back until chars
				// [lineStartOffset, p) fit within width less a hyphen's width.
				for (; (p - lineStartOffset) >= 0; p--) {
					if (style.charsWidth(src, lineStartOffset, p
							- lineStartOffset) <= width - hyphenLen) {
						break;
					}
				}

				wrapped.layoutWidth = (short) width;
				lineLen = p - lineStartOffset;
				if (UiSettings.lastScreen != 0) {
					reorderRun(src, lineStartOffset, lineLen,
							UiSettings.lastScreen);
				}
				wrapped.lineEntries[i] = (short) lineLen;
				wrapped.lineEntries[i] |= 0x1000;
				wrapped.numLines++;
				// The char at p begins the next line; the loop's p++ then moves past it, so only
				// its width is carried over.
				lineStartOffset = p;
				lineLenPixels = style.charWidth(src[p]);
			}
			i++;

			// Entering the last line early adds the ellipsis width when the rest of the text will
			// not fit, so layoutWidth leaves room for it.
			if (i == (height - 1)) {
				if (style.charsWidth(src, lineStartOffset, src.length
						- lineStartOffset) > width) {
					lineLenPixels += ellipsisLen;
				}

				if (lineLenPixels > wrapped.layoutWidth)
					wrapped.layoutWidth = (short) lineLenPixels;
			}
			// Break flags are cleared only after a line is emitted, never per character.
			softBreak = false;
			foundNewline = false;
			strongBreak = false;
		}
		// Whatever text remains becomes the final line, unflagged; ensureCapacity(i + 1)
		// guarantees it has a slot.
		if (i < height) {
			wrapped.ensureCapacity(i + 1);
			lineLen = src.length - lineStartOffset;
			int lineL = style.charsWidth(src, lineStartOffset, lineLen);

			if (lineL > wrapped.layoutWidth)
				wrapped.layoutWidth = (short) lineL;

			if (UiSettings.lastScreen != 0) {
				reorderRun(src, lineStartOffset, lineLen, UiSettings.lastScreen);
			}
			wrapped.lineEntries[i] = (short) lineLen;
			wrapped.numLines++;
		}
	}

	public static final char[] loadBidiResource(int id) {
		char[] result = StringPool.getChars(id);

		if (result != null && result.length >= 2) {
			if (UiSettings.lastScreen != 0) {
				reorderRun(result, 0, result.length, UiSettings.lastScreen);
			}
		}

		return result;
	}

	public static final char[] applyBidi(char[] result) {
		if (result != null && result.length >= 2) {
			if (UiSettings.lastScreen != 0) {
				reorderRun(result, 0, result.length, UiSettings.lastScreen);
			}
		}
		return result;
	}

	public static final String applyBidiString(String text) {
		if (text == null || text.length() <= 0) {
			return text;
		}

		// This variant is keyed on UiSettings.retryCount, unlike the others, which use
		// UiSettings.lastScreen.
		if (UiSettings.retryCount != 0) {
			char[] tmp = text.toCharArray();
			reorderRun(tmp, 0, text.length(), UiSettings.retryCount);
			return new String(tmp);
		} else {
			return text;
		}
	}

	public static final String applyBidiOutput(String text) {
		if (text == null || text.length() <= 0) {
			return text;
		}

		if (UiSettings.lastScreen != 0) {
			char[] tmp = text.toCharArray();
			reorderRun(tmp, 0, text.length(), UiSettings.lastScreen);
			return new String(tmp);
		} else {
			return text;
		}
	}

	/*
	 * Reverses alternating Hebrew and Latin runs for right-to-left display;
	 * cmd selects bracket mirroring (1), Latin run reversal (3) or full
	 * reversal with mirroring (2).
	 */
	private static final void reorderRun(char[] line, int start, int count,
			int cmd) {
		int end = start + count;
		int pos = start;

		// leadIn stays true if a Latin letter appears before any char at or above 1424. It turns
		// false if such a char comes first; pos then drops to start - 1, so the forward searches,
		// which begin at pos + 1, can match index start.
		boolean leadIn = line[pos] < 1424;
		if (leadIn) {
			for (int j = pos; j < end; j++) {
				if (line[j] >= 1424) {
					leadIn = false;
					pos--;
					break;
				}

				if (Character.isLowerCase(line[j]) || Character
						.isUpperCase(line[j]))
					break;
			}
		}
		// leadIn never changes inside this loop. Each pass reverses one run and continues after
		// it, and the loop stops when a search returns -1 or pos reaches end.
		while (pos < end) {
			if (leadIn) {
				int i;
				// In leadIn mode, each span is reversed from the first Hebrew char after pos to
				// just past the last Hebrew char before the next letter or digit.
				if ((i = findHebrewEnd(line, pos, end, false)) < 0)
					break;

				int start2 = i;
				int m = findLatinEnd(line, start2, end, true);
				int runEnd = m;

				for (i = start2, m = m - 1; i < m; m--) {
					int t = line[i];
					line[i++] = line[m];
					line[m] = (char) t;
				}
				pos = runEnd;
			} else {
				// Otherwise each Latin span is reversed, from the first letter or digit after pos
				// to just past the last one before the next Hebrew char.
				int i;
				if ((i = findLatinEnd(line, pos, end, false)) < 0)
					break;

				int start2 = i;
				int m = findHebrewEnd(line, start2, end, true);
				int runEnd = m;

				for (i = start2, m = m - 1; i < m; m--) {
					int t = line[i];
					line[i++] = line[m];
					line[m] = (char) t;
				}

				pos = runEnd;
			}
		}

		// Mirroring and the cmd 2 and cmd 3 passes run only when the range began with Hebrew.
		if (!leadIn) {
			if (cmd == 1) {
				for (int i = start; i < end; ++i) {
					switch (line[i]) {
					case '(': {
						line[i] = ')';
					}
						break;
					case ')': {
						line[i] = '(';
					}
						break;
					case '[': {
						line[i] = ']';
					}
						break;
					case ']': {
						line[i] = '[';
					}
						break;
					case '{': {
						line[i] = '}';
					}
						break;
					case '}': {
						line[i] = '{';
					}
						break;
					}
				}
			}

			// For [H, ' ', 'a', 'b', ' '], where H is Hebrew, the loop above turned "ab" into
			// "ba"; this pass collects the letter run and writes it back reversed, giving "ab"
			// again. Digits do not join runs here.
			if (cmd == 3) {
				boolean latinMode = false;
				char[] swap = new char[line.length];
				int swapLength = 0;
				int i = start;
				for (i = start; i < end; i++) {
					if (line[i] < 1424
							&& (Character.isLowerCase(line[i]) || Character
									.isUpperCase(line[i]))) {
						latinMode = true;
						swap[swapLength++] = line[i];
					} else if (latinMode) {
						latinMode = false;
						int t = swapLength;
						int k = i;
						for (int j = 0; j < t; j++)
							line[--k] = swap[j];

						swapLength = 0;
					}
				}

				if (latinMode) {
					int k = i;
					for (int j = 0; j < swapLength; j++) {
						line[--k] = swap[j];
					}
				}
			} else if (cmd == 2) {
				// Swaps pairs from both ends inward over the inclusive range and mirrors brackets
				// in both chars of each swapped pair.
				end = end - 1;
				for (int i = start; i < end; i++, end--) {
					char tmp = line[i];
					line[i] = line[end];
					line[end] = tmp;

					switch (line[i]) {
					case '(': {
						line[i] = ')';
					}
						break;
					case ')': {
						line[i] = '(';
					}
						break;
					case '[': {
						line[i] = ']';
					}
						break;
					case ']': {
						line[i] = '[';
					}
						break;
					case '{': {
						line[i] = '}';
					}
						break;
					case '}': {
						line[i] = '{';
					}
						break;
					}
					switch (line[end]) {
					case '(': {
						line[end] = ')';
					}
						break;
					case ')': {
						line[end] = '(';
					}
						break;
					case '[': {
						line[end] = ']';
					}
						break;
					case ']': {
						line[end] = '[';
					}
						break;
					case '{': {
						line[end] = '}';
					}
						break;
					case '}': {
						line[end] = '{';
					}
						break;
					}
				}
			}
		}
	}

	/**
	 * Searches forward from start + 1 for the first letter or digit, giving its index, or -1 (end
	 * when back is set). With back, the result is then pulled in to just past the last Hebrew char
	 * at or after start that lies before that index.
	 */
	private static final int findLatinEnd(char[] src, int start, int end,
			boolean back) {
		int i;
		int result = back ? end : -1;

		for (i = start + 1; i < end; i++) {
			if (!(Character.isLowerCase(src[i]) || Character
					.isUpperCase(src[i]) || Character.isDigit(src[i]))) {
				continue;

			}
			result = i;
			break;
		}
		if (back) {
			for (i = result - 1; i >= start; i--) {
				if (src[i] < 1424 || src[i] > 1535) {
					continue;

				}
				result = i + 1;
				break;
			}
		}

		return result;
	}

	/**
	 * Searches forward from start + 1 for the first char in 1424 to 1535, or -1 (end when back is
	 * set). With back, it returns one past the last letter or digit found scanning down to start.
	 */
	private static final int findHebrewEnd(char[] src, int start, int end,
			boolean back) {
		int i;
		int result = back ? end : -1;

		for (i = start + 1; i < end; i++) {
			if (src[i] < 1424 || src[i] > 1535) {
				continue;

			}
			result = i;
			break;
		}

		if (back) {
			for (i = result - 1; i >= start; i--) {
				if ((Character.isLowerCase(src[i]) || Character
						.isUpperCase(src[i]) || Character.isDigit(src[i])))
					return i + 1;
			}
		}
		return result;
	}

	/**
	 * val100 is scaled by 100, so 123456 gives "123", 1234 gives "1.2", and 994 gives "990" after
	 * rounding to tens.
	 */
	public static char[] formatDecimal(int val100, byte unitStyle,
			char sep, boolean allowNegative) {
		formatBuffer.setLength(0);
		if (val100 < 0) {
			if (allowNegative) {
				formatBuffer.append('-');
				val100 *= -1;
			} else {
				return EMPTY_COORD;
			}
		}

		if (val100 >= 100000) {
			int thousands = val100 / 1000;
			formatBuffer.append(thousands);
		} else if (val100 >= 1000) {
			val100 += 50;
			int num1 = val100 / 100;
			int num2 = num1 / 10;
			formatBuffer.append(num2);
			formatBuffer.append('.');
			formatBuffer.append(num1 - num2 * 10);
		} else if (val100 >= 0) {
			// Values of 995 and above are not rounded up, so 998 gives 990 rather than 1000.
			val100 = val100 < 995 ? val100 + 5 : val100;
			int tens = val100 / 10;
			formatBuffer.append(tens * 10);
		} else {
			// This is reached only when negating Integer.MIN_VALUE overflows and the value stays
			// negative.
			formatBuffer.append('0');
		}

		if (unitStyle != 0) {
			if (sep != 0)
				formatBuffer.append(sep);
			// The suffix is chosen from the value after rounding, so 996 becomes 1046 and takes
			// the long-form id.
			formatBuffer.append(getUnitSuffix(val100, unitStyle));
		}

		int len = formatBuffer.length();
		char[] result = new char[len];
		formatBuffer.getChars(0, len, result, 0);

		return result;
	}

	/**
	 * Values below 1000 take the short id (413 or 414), larger ones take 415 or 416; metricUnits
	 * other than 1 selects the second id of each pair.
	 */
	public static char[] getUnitSuffix(int val100, byte metricUnits) {
		char[] result;
		if (metricUnits == 1) {
			if (val100 < 1000)
				result = StringPool.getChars(413);

			else
				result = StringPool.getChars(415);

		} else {
			if (val100 < 1000)
				result = StringPool.getChars(414);
			else
				result = StringPool.getChars(416);
		}
		return result;
	}

	public static char[] getScaledUnit(int valueM, byte metricUnits) {
		int yards = (int) ((valueM * 10000L) / UNIT_SCALE);

		char[] result;
		if (metricUnits == 1) {
			if (yards < LOW_THRESHOLD) {
				result = StringPool.getChars(UNIT_TEXT_ID_SHORT);
			} else {
				result = StringPool.getChars(419);
			}
		} else {
			if (yards < LOW_THRESHOLD) {
				result = StringPool.getChars(UNIT_TEXT_ID_SHORT_ALT);
			} else {
				result = StringPool.getChars(420);
			}
		}

		return result;
	}

	public static char[] formatDistance(int mValue, byte metricUnits,
			char sep, boolean allowNegative) {
		formatBuffer.setLength(0);
		if (mValue < 0) {
			if (allowNegative) {
				formatBuffer.append('-');
				mValue *= -1;
			} else {
				return EMPTY_COORD;
			}
		}

		// With mValue 100, value is 109, which prints "110"; 1000 gives 1093 and (1093 + 88) / 176
		// = 6, printing "0.6"; 200000 gives 218722 and prints "124".
		int value = (int) ((mValue * 10000L) / UNIT_SCALE);

		if (value >= HIGH_THRESHOLD) {
			int num = value / MID_THRESHOLD;
			formatBuffer.append(num);
		} else if (value >= LOW_THRESHOLD) {
			int tens = (value + (LOW_THRESHOLD >> 1)) / LOW_THRESHOLD;

			int num1 = tens / 10;
			formatBuffer.append(num1);
			formatBuffer.append('.');
			formatBuffer.append(tens - num1 * 10);
		} else if (value >= 0) {
			value += 5;
			int tens = value / 10;
			formatBuffer.append(tens * 10);
		} else {
			formatBuffer.append('0');
		}

		if (metricUnits != 0) {
			if (sep != 0)
				formatBuffer.append(sep);
			// The unit is chosen from the unsigned input, recomputing the same scaled value.
			formatBuffer.append(getScaledUnit(mValue, metricUnits));
		}
		int len = formatBuffer.length();
		char[] result = new char[len];
		formatBuffer.getChars(0, len, result, 0);

		return result;
	}

	public static char[] formatKmh(int val10, char sep) {
		if (val10 < 0) {
			return EMPTY_COORD;
		}

		formatBuffer.setLength(0);

		// For example, 25 gives 90; the integer division truncates.
		int kph = val10 * 36 / 10;
		formatBuffer.append(kph);
		formatBuffer.append(sep);
		formatBuffer.append(StringPool.getChars(424));

		int len = formatBuffer.length();
		char[] result = new char[len];
		formatBuffer.getChars(0, len, result, 0);

		return result;
	}

	public static char[] formatMph(int val100, char sep) {
		if (val100 < 0) {
			return EMPTY_COORD;
		}

		formatBuffer.setLength(0);

		// For example, 1000 gives 2230; the integer division truncates.
		int mph = val100 * 223 / 100;
		formatBuffer.append(mph);
		formatBuffer.append(sep);
		formatBuffer.append(StringPool.getChars(423));

		int len = formatBuffer.length();
		char[] result = new char[len];
		formatBuffer.getChars(0, len, result, 0);

		return result;
	}

	/**
	 * There are eight 45-degree sectors with inclusive upper bounds, so 68 gives id 402 and 69
	 * gives 403. Anything above 338, at or below 23, or negative gives 401.
	 */
	public static char[] getCompassPoint(int degrees) {
		char[] result = EMPTY_COORD;

		if (degrees > 23 && degrees <= 68) {
			result = StringPool.getChars(402);
		}

		if (degrees > 68 && degrees <= 113) {
			result = StringPool.getChars(403);
		}

		if (degrees > 113 && degrees <= 158) {
			result = StringPool.getChars(404);
		}

		if (degrees > 158 && degrees <= 203) {
			result = StringPool.getChars(405);
		}

		if (degrees > 203 && degrees <= 248) {
			result = StringPool.getChars(406);
		}

		if (degrees > 248 && degrees <= 293) {
			result = StringPool.getChars(407);
		}

		if (degrees > 293 && degrees <= 338) {
			result = StringPool.getChars(408);
		}

		if (degrees > 338 || degrees <= 23) {
			result = StringPool.getChars(401);
		}

		return result;
	}

	public static char[] formatDuration(long seconds, boolean use24H,
			byte showLongForm) {
		if (seconds < 0L) {
			return EMPTY_TIME;
		}

		formatBuffer.setLength(0);

		int hours = (int) (seconds / 3600L);
		// Only the displayed hours wrap; minutes come from the full hour count. For example, 90000
		// s in 24-hour mode prints "01:00", and 3725 s prints "01:02", or "01:02:05" when
		// showLongForm is 1.
		int shownHours = use24H ? hours % 24 : hours;

		if (shownHours < 10) {
			formatBuffer.append('0');
		}
		formatBuffer.append(shownHours);
		formatBuffer.append(':');
		int minutes = (int) ((seconds - hours * 3600) / 60L);

		if (minutes < 10) {
			formatBuffer.append('0');
		}
		formatBuffer.append(minutes);
		if (showLongForm == 1) {
			formatBuffer.append(':');
			int secs = (int) (seconds - hours * 3600 - minutes * 60);
			if (secs < 10) {
				formatBuffer.append('0');
			}
			formatBuffer.append(secs);
		}
		int len = formatBuffer.length();
		char[] result = new char[len];
		formatBuffer.getChars(0, len, result, 0);

		return result;
	}

	/**
	 * Hours are not padded and the seconds argument is not printed, so (9, 5, x) gives "9:05".
	 */
	public static char[] formatClock(int hours, int minutes, int seconds) {
		formatBuffer.setLength(0);

		formatBuffer.append(hours);
		formatBuffer.append(':');

		if (minutes < 10) {
			formatBuffer.append('0');
		}
		formatBuffer.append(minutes);

		int len = formatBuffer.length();
		char[] result = new char[len];
		formatBuffer.getChars(0, len, result, 0);

		return result;
	}

	public static char[] formatDegreesMinutes(int positionInt, byte coordFormat) {
		formatBuffer.setLength(0);
		int position = positionInt;

		if (position < 0) {
			position *= -1;
		}

		// For 12500000 the degrees are 12, the remainder 500000 * 60 gives 30 minutes, and nothing
		// is left for the seconds, so the result reads 12 30'00".
		int degrees = position / 1000000;
		position = (position - degrees * 1000000) * 60;
		int minutes = position / 1000000;
		position = (position - minutes * 1000000) * 60 / 1000000;
		formatBuffer.append(degrees);
		formatBuffer.append(' ');

		if (minutes < 10) {
			formatBuffer.append('0');
		}
		formatBuffer.append(minutes);
		formatBuffer.append('\'');
		if (position < 10) {
			formatBuffer.append('0');
		}
		formatBuffer.append(position);
		formatBuffer.append('"');

		// A coordFormat other than 0 or 1 leaves templateId at -1 for replaceChars.
		int templateId = -1;

		if (coordFormat == 0) {
			// Zero counts as the negative side for template choice.
			if (positionInt > 0) {
				templateId = 409;
			} else {
				templateId = 410;
			}
		} else if (coordFormat == 1) {
			if (positionInt > 0) {
				templateId = 411;
			} else {
				templateId = 412;
			}

		}

		return StringPool.replaceChars(templateId, "<coord>", formatBuffer.toString());
	}

	public static String formatCoordinate(int positionInt, byte coordFormat) {
		int position = Math.abs(positionInt);

		formatBuffer.setLength(0);

		if (coordFormat == 0) {
			if (positionInt > 0) {
				formatBuffer.append(StringPool.getString(401));
			} else {
				formatBuffer.append(StringPool.getString(405));
			}
			formatBuffer.append(' ');
		} else if (coordFormat == 1) {
			if (positionInt > 0) {
				formatBuffer.append(StringPool.getString(403));
			} else {
				formatBuffer.append(StringPool.getString(407));
			}
			formatBuffer.append(' ');
		} else if (coordFormat == 2) {
			if (positionInt < 0) {
				formatBuffer.append('-');
			}
		}

		formatBuffer.append((position / 1000000));
		formatBuffer.append('.');
		// Adding 1000000 and dropping the leading digit pads the fraction to six places: -1500
		// with coordFormat 2 gives "-0.001500".
		String frac = Integer.toString(position % 1000000 + 1000000);
		formatBuffer.append(frac.substring(1));

		return formatBuffer.toString();
	}

	/**
	 * Keeps only ASCII digits and '+', so "+1 (23) 4-5" gives "+12345"; a null argument throws
	 * NullPointerException.
	 */
	public static String digitsOnly(String data) {
		char[] original = data.toCharArray();

		StringBuffer result = new StringBuffer(original.length);

		for (int i = 0; i < original.length; ++i) {
			char ch = original[i];

			if ((ch >= '0' && ch <= '9') || ch == '+') {
				result.append(ch);
			}
		}

		return result.toString();
	}

	/**
	 * Draws width rows, each one pixel shorter at both ends: width 3 gives spans of 5, 3 and 1
	 * pixels, going down or up from y. A width of 0 or less draws nothing.
	 */
	public static void drawTriangle(Graphics g, int x, int y, int width,
			boolean down) {
		int yOffs = y;
		int count = width;

		if (down) {
			for (int i = 0; i < count; ++i, yOffs += 1) {
				width -= 1;
				g.drawLine(x - width, yOffs, x + width, yOffs);
			}
		} else {
			for (int i = 0; i < count; ++i, yOffs -= 1) {
				width -= 1;
				g.drawLine(x - width, yOffs, x + width, yOffs);
			}
		}
	}
}
