/*
 * Holds text characters and a table of line entries filled by layout code, and draws or skips
 * those lines one at a time through a cursor of line index and character position. hasLines
 * rewinds the cursor and must be called before a run of drawLine or skipLine calls. The setters
 * clear the lines and the cursor, so layout must run again after new text is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WrappedText {
    private static final short[] EMPTY_SHORT_ARRAY = new short[0];

    public short layoutWidth;
    public char[] chars;
    // per line: low 12 bits length, 0x1000 hyphenate, 0x2000 skip following char
    public short[] lineEntries;
    public short numLines;
    public short lineIndex;
    private short charPos;

    public WrappedText() {
        lineEntries = EMPTY_SHORT_ARRAY;
    }

    public WrappedText(char[] chars, int reservedLength) {
        this.chars = chars;
        // reservedLength sets the line slots only when it is between 1 and 8; any other value
        // gives 8.
        this.lineEntries = new short[(reservedLength > 0 && reservedLength <= 8) ? reservedLength : 8];
    }

    public void setChars(char[] chars) {
        numLines = 0;
        charPos = 0;
        lineIndex = 0;
        this.chars = chars;
    }

    public void setText(String text) {
        numLines = 0;
        charPos = 0;
        lineIndex = 0;
        if(text != null) {
            this.chars = text.toCharArray();
        } else {
            this.chars = null;
        }
    }

    public void setChars(char[] chars, boolean copyData) {
        numLines = 0;
        charPos = 0;
        lineIndex = 0;
        if(copyData) {
            this.chars = new char[chars.length];
            System.arraycopy(chars, 0, this.chars, 0, chars.length);
        } else {
            this.chars = chars;
        }
    }

    public boolean hasLines() {
        charPos = 0;
        lineIndex = 0;
        return (numLines > 0);
    }

    public int drawLine(Graphics g, TextStyle f, int x, int y, int align) {
        if(lineIndex >= numLines) {
            return -1;
        }

        // Example: entry 0x2005 draws 5 characters, then skips the one after them, so charPos goes
        // from 0 to 6.
        int len = lineEntries[lineIndex] & 0xfff;
        if(len > 0) {
            char hyphenated = 0;
            // For a hyphenated line, the character just past the line is swapped for '-', drawn as
            // one extra character, then put back. chars must therefore hold at least one character
            // past such a line, and it is briefly changed while drawing.
            if((lineEntries[lineIndex] & 0x1000) != 0) {
                hyphenated = chars[charPos + len];
                chars[charPos + len] = '-';
                len++;
            }

            f.drawChars(chars, g, charPos, len, x, y, align);
            if(hyphenated != 0) {
                len--;
                chars[charPos + len] = hyphenated;
            }
            charPos += len;
        }

        if((lineEntries[lineIndex] & 0x2000) != 0) {
            charPos++;
        }

        lineIndex++;
        // Returns the line length: 0 for an empty line, -1 past the last line.
        return len;
    }

    public int skipLine() {
        if(lineIndex >= numLines) {
            return -1;
        }

        int len = lineEntries[lineIndex] & 0xfff;
        if(len > 0) {
            charPos += len;
        }

        if((lineEntries[lineIndex] & 0x2000) != 0) {
            charPos++;
        }

        lineIndex++;
        return len;
    }

    /**
     * Grows by at most 8 entries per call and returns the new length, which can be short of the
     * request: asking for 20 with 8 slots gives 16.
     */
    public int ensureCapacity(int capacity) {
        int oldLen = lineEntries.length;
        if(capacity > oldLen) {
            if(capacity - oldLen > 8) {
                capacity = oldLen + 8;
            }

            short[] newArr = new short[capacity];
            for(int i = 0; i < oldLen; i++) {
                newArr[i] = lineEntries[i];
            }
            lineEntries = newArr;
        }

        return lineEntries.length;
    }
}
