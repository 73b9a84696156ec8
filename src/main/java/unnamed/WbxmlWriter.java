/*
 * Writes a stream of XML events as WBXML bytes. startDocument writes the header straight to out.
 * Tags, attributes and text go into tagBuffer, and literal names go into a string table in
 * stringBuffer. flush then writes the table's length, the table and the body, in that order. A
 * started tag stays pending until the next startTag, writeText or endTag shows whether it has
 * content, since that flag lives in the tag's own byte. Names registered with the add*Codes
 * methods become tokens on code pages.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class WbxmlWriter implements XmlWriter
{
    /**
     * Maps each literal string to its byte offset in stringBuffer, so a repeated name is stored
     * only once.
     */
    public Hashtable stringTable;
    public OutputStream out;
    public ByteArrayOutputStream tagBuffer;
    public ByteArrayOutputStream stringBuffer;
    public String currentTag;
    public int depth;
    public Vector attributes;
    public Hashtable attrCodes;
    public Hashtable attrValueCodes;
    public Hashtable tagCodes;
    /**
     * The pages last switched to in the body, both starting at 0; a switch (0, then the page) is
     * written only when a token's page differs.
     */
    private int attrPage;
    private int tagPage;
    private String encoding;
    
    public WbxmlWriter() {
        this.stringTable = new Hashtable();
        this.tagBuffer = new ByteArrayOutputStream();
        this.stringBuffer = new ByteArrayOutputStream();
        this.attributes = new Vector();
        this.attrCodes = new Hashtable();
        this.attrValueCodes = new Hashtable();
        this.tagCodes = new Hashtable();
    }
    
    @Override
    public void flush() throws IOException {
        writeMultiByte(this.out, this.stringBuffer.size());
        this.out.write(this.stringBuffer.toByteArray());
        this.out.write(this.tagBuffer.toByteArray());
        this.out.flush();
    }
    
    @Override
    public void close() {
    }
    
    public void emitTag(final boolean empty) throws IOException {
        if (this.currentTag == null) {
            return;
        }
        final int size = this.attributes.size();
        final int[] array = (int[]) this.tagCodes.get(this.currentTag);
        if (array == null) {
            // An unknown tag is written as literal token 4, with 0x40 set for content and 0x80 for
            // attributes (4, 68, 132 or 196), followed by its string table offset.
            this.tagBuffer.write((size == 0) ? (empty ? 4 : 68) : (empty ? 132 : 196));
            this.writeStringRef(this.currentTag);
        }
        else {
            if (array[0] != this.tagPage) {
                this.tagPage = array[0];
                this.tagBuffer.write(0);
                this.tagBuffer.write(this.tagPage);
            }
            // A known token gets the same flags: token 7 with both attributes and content becomes
            // 7 | 0xC0 = 199.
            this.tagBuffer.write((size == 0) ? (empty ? array[1] : (array[1] | 0x40)) : (empty ? (array[1] | 0x80) : (array[1] | 0xC0)));
        }
        // attributes are stored as name/value pairs
        for (int i = 0; i < size; ++i) {
            final int[] array2 = (int[]) this.attrCodes.get(this.attributes.elementAt(i));
            if (array2 == null) {
                this.tagBuffer.write(4);
                this.writeStringRef((String)this.attributes.elementAt(i));
            }
            else {
                if (array2[0] != this.attrPage) {
                    this.attrPage = array2[0];
                    this.tagBuffer.write(0);
                    this.tagBuffer.write(this.attrPage);
                }
                this.tagBuffer.write(array2[1]);
            }
            final int[] valueCode = (int[]) this.attrValueCodes.get(this.attributes.elementAt(++i));
            // An unknown value is written inline after token 3 and ends with a zero byte; value
            // tokens share the attribute page.
            if (valueCode == null) {
                this.tagBuffer.write(3);
                writeString(this.tagBuffer, (String)this.attributes.elementAt(i), this.encoding);
            }
            else {
                if (valueCode[0] != this.attrPage) {
                    this.attrPage = valueCode[0];
                    this.tagBuffer.write(0);
                    this.tagBuffer.write(this.attrPage);
                }
                this.tagBuffer.write(valueCode[1]);
            }
        }
        if (size > 0) {
            // Byte 1 closes the attribute list; a tag without attributes needs none.
            this.tagBuffer.write(1);
        }
        this.currentTag = null;
        this.attributes.removeAllElements();
    }
    
    @Override
    public void setOutput(final OutputStream out, final String encoding) throws IOException {
        // The string encoding comes from startDocument, so the one passed here must be null.
        if (encoding != null) {
            throw new IllegalArgumentException("encoding not yet supported for WBXML");
        }
        this.out = out;
        this.tagBuffer = new ByteArrayOutputStream();
        this.stringBuffer = new ByteArrayOutputStream();
    }
    
    @Override
    public void startDocument(final String encoding, final Boolean standalone) throws IOException {
        this.encoding = encoding;
        // The header is version, public identifier and then charset: 106 for UTF-8 and 4 for any
        // other name. A null encoding throws at equals.
        this.out.write(1);
        this.out.write(1);
        if (this.encoding.equals("UTF-8")) {
            this.out.write(106);
        }
        else {
            this.out.write(4);
        }
    }
    
    @Override
    public XmlWriter startTag(final String namespace, final String currentTag) throws IOException {
        if (namespace != null && !"".equals(namespace)) {
            throw new RuntimeException("NSP NYI");
        }
        // The new tag is content of the pending tag, so the pending one is written with its
        // content flag.
        this.emitTag(false);
        this.currentTag = currentTag;
        ++this.depth;
        return this;
    }
    
    @Override
    public XmlWriter writeText(final String text) throws IOException {
        this.emitTag(false);
        this.tagBuffer.write(3);
        writeString(this.tagBuffer, text, this.encoding);
        return this;
    }
    
    @Override
    public XmlWriter endTag(final String namespace, final String name) throws IOException {
        // A tag still pending had no content, so it is written without the content flag and needs
        // no end byte; otherwise byte 1 closes the open element.
        if (this.currentTag != null) {
            this.emitTag(true);
        }
        else {
            this.tagBuffer.write(1);
        }
        --this.depth;
        return this;
    }
    
    /**
     * Writes a non-negative value 7 bits per byte, most significant group first, with the high bit
     * set on every byte but the last; 300 gives 0x82, 0x2C.
     */
    public static void writeMultiByte(OutputStream out, int i) throws IOException {
        final byte[] array = new byte[5];
        int n = 0;
        do {
            array[n++] = (byte)(i & 0x7F);
            i >>= 7;
        } while (i != 0);
        while (n > 1) {
            --n;
            out.write(array[n] | 0x80);
        }
        out.write(array[0]);
    }
    
    public static void writeString(final OutputStream outputStream, final String s, final String s2) throws IOException {
        final byte[] bytes = s.getBytes(s2);
        for (int i = 0; i < bytes.length; ++i) {
            outputStream.write(bytes[i]);
        }
        outputStream.write(0);
    }
    
    /**
     * A new string is appended at the current table size. For example, "foo" at offset 0 takes 4
     * bytes in UTF-8 with its terminator, so the next new string gets offset 4.
     */
    public void writeStringRef(final String key) throws IOException {
        Integer n = (Integer) this.stringTable.get(key);
        if (n == null) {
            n = new Integer(this.stringBuffer.size());
            this.stringTable.put(key, n);
            writeString(this.stringBuffer, key, this.encoding);
            this.stringBuffer.flush();
        }
        writeMultiByte(this.tagBuffer, n.intValue());
    }
    
    public void addTagCodes(final int p, final String[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                // Tokens start at 5, above the WBXML global tokens, so index 0 gets 5 and index 2
                // gets 7; null entries leave gaps.
                this.tagCodes.put(array[i], new int[] { p, i + 5 });
            }
        }
    }
    
    public void addAttrCodes(final int p, final String[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                this.attrCodes.put(array[i], new int[] { p, i + 5 });
            }
        }
    }
    
    public void addAttrValueCodes(final int p, final String[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                // Value tokens add 128 as well, so index 0 gets 133.
                this.attrValueCodes.put(array[i], new int[] { p, i + 128 + 5 });
            }
        }
    }
}
