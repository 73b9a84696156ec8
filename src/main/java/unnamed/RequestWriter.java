package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface RequestWriter {
    void writeTo(OutputStream stream, String charset) throws IOException, IllegalArgumentException, IllegalStateException;

    void setBooleanHeader(String name, Boolean value) throws IOException, IllegalArgumentException, IllegalStateException;

    void flush() throws IOException, IllegalArgumentException, IllegalStateException;

    RequestWriter addHeader(String name, String value) throws IOException, IllegalArgumentException, IllegalStateException;

    RequestWriter setHeader(String name, String value) throws IOException, IllegalArgumentException, IllegalStateException;

    RequestWriter setMethod(String method) throws IOException, IllegalArgumentException, IllegalStateException;

    void close() throws IOException;
}
