package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One route segment read from a stream, with its image bytes and optional traffic labels.
 */
public class RouteIcon {

  // time the entry was read
  public long timestamp;

  // is image data downloaded and present
  public boolean loaded;

  // details of the tile 
  public int segmentId;

  // range within the response
  public int startOffset;
  public int endOffset;

  // extra data found with tile
  public int distance;
  public int width;
  public int height;
  public short flags;
 
  // image data
  public int dataLength;
  public byte[] imageData;

  // traffic events
  public TrafficEvent[] labels;

  /* constructor */
  public RouteIcon() {
    reset();
  }

  /* clean up fields */
  public void reset() {

    // reset fields
    loaded = false;

    // details of the tile 
    segmentId = -1;

    // range within the response
    startOffset = -1;
    // Unread ints use Integer.MIN_VALUE and ids use -1, so a real value is never mistaken for
    // unset.
    endOffset = Integer.MIN_VALUE;

    // extra data found with tile
    distance = Integer.MIN_VALUE;
    width = Integer.MIN_VALUE;
    height = Integer.MIN_VALUE;
    flags = -1;

    // image data
    dataLength = -1;
    imageData = null;
    labels=null;
  }

  /* read in next entry from input stream */
  public void read(DataInputStream dis, boolean isFirst) throws IOException {
    readFrom(dis, isFirst, false);
  }

  /* read in next entry from input stream */
  public void readFrom(DataInputStream dis, boolean isFirst, boolean preview) throws IOException {

    // set update time to current time
    timestamp = System.currentTimeMillis();

    // read tile id
    segmentId = dis.readInt();

    // read offsets and extra data
    startOffset = dis.readInt();
    endOffset = dis.readInt();
    distance = dis.readInt();
    width = dis.readInt();
    height = dis.readInt();

    // read the flags and data length
    flags = dis.readShort();
    dataLength = dis.readInt();

    // save image data
    imageData = readImageBytes(dis, imageData, dataLength);

    // are labels stored
    if (!preview){
      short labelCount= dis.readShort();
      labels=new TrafficEvent[labelCount];
      for (int i=0 ; i<labelCount ; i++){
        // instantiate event
        labels[i]=new TrafficEvent();
        labels[i].reset();
        labels[i].severity=dis.readByte();
        labels[i].iconPath = dis.readUTF();
      }
    } else {
      labels=null;
    }
    // image data is present and loaded
    loaded = true;
  }

  /* read image bytes, growing the buffer only as data arrives */
  private static byte[] readImageBytes(DataInputStream dis, byte[] buf, int length) throws IOException {
    if (buf != null && buf.length >= length) {
      dis.readFully(buf, 0, length);
      return buf;
    }
    // Grows from at most 4096 bytes, doubling up to the length, so a huge declared length only
    // costs memory as bytes arrive: 10000 goes 4096, 8192, 10000.
    byte[] out = new byte[Math.min(length, 4096)];
    int pos = 0;
    while (pos < length) {
      if (pos == out.length) {
        // Math on long keeps the doubled size from overflowing int.
        byte[] bigger = new byte[(int) Math.min((long) length, (long) out.length * 2)];
        System.arraycopy(out, 0, bigger, 0, pos);
        out = bigger;
      }
      int n = dis.read(out, pos, out.length - pos);
      // A stream ending before length bytes raises EOFException instead of keeping a short image.
      if (n < 0) {
        throw new EOFException();
      }
      pos += n;
    }
    return out;
  }

  /* create image from the local bytes */
  public Image createImage() {
    return Image.createImage(imageData, 0, dataLength);
  }

  public void copyFrom(RouteIcon other){

    loaded = other.loaded;

    // details of the tile 
    segmentId = other.segmentId;

    // range within the response
    startOffset = other.startOffset;
    endOffset = other.endOffset;

    // extra data found with tile
    distance = other.distance;
    width = other.width;
    height = other.height;
    flags = other.flags;

    // image data
    dataLength = other.dataLength;
    // Reuses the buffer when large enough; a null source image with positive dataLength throws
    // here.
    if (imageData == null || imageData.length < dataLength) {
      imageData = new byte[dataLength];
    }
    System.arraycopy(other.imageData, 0, imageData, 0, dataLength);

    // traffic events
    if (other.labels == null){
      labels=null;
    } else {
      labels = new TrafficEvent[other.labels.length];
      for (int i=0 ; i<other.labels.length ; i++){
        labels[i] = new TrafficEvent();
      }
      // Label references are shared with other, replacing the fresh instances made just above.
      System.arraycopy(other.labels,0,labels,0,other.labels.length);
    }
  }
}
