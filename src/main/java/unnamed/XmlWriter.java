/*
 * Declares a streaming XML output: an output stream and encoding are set, a document is started,
 * elements are opened and closed by namespace and name with text written between, and the output
 * is flushed and closed.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface XmlWriter {
    void setOutput(OutputStream stream, String encoding) throws IOException, IllegalArgumentException, IllegalStateException;

    void startDocument(String encoding, Boolean standalone) throws IOException, IllegalArgumentException, IllegalStateException;

    void flush() throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * Returns an XmlWriter, so tag and text calls can be written as one chain.
     */
    XmlWriter startTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException;

    XmlWriter endTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException;

    XmlWriter writeText(String text) throws IOException, IllegalArgumentException, IllegalStateException;

    void close() throws IOException;
}
