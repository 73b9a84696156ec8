/*
 * Loads one data set through subclass hooks: load opens the stream named by getPath, lets readData
 * parse it, and returns false when no stream exists or an IOException occurs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DataLoader {
  public boolean load() {
    boolean ok = true;
    InputStream is = openStream(getPath());
    try {
      if (is == null) { 
        ok = false;          // no such data
      } else {
        DataInputStream in = new DataInputStream(is);
        try {
          readData(in);
        } finally {
          // Closing in finally runs even when readData throws, and an IOException from close is
          // caught below too.
          in.close();
        }
      }
    } catch(IOException e) {
      Log.error("failed to load " + getDataName() + " data: " + e.getMessage());
      ok = false;
    }
    return ok;
  }
  
  public abstract InputStream openStream(String file);

  public abstract InputStream openIndexedStream(int item);
  
  public abstract String getPath();

  public abstract String getDataName();
  
  public abstract void readData(DataInputStream in) throws IOException;
}
