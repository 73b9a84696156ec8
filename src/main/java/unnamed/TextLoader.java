package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A text-based DataLoader that reads the whole stream and hands the bytes
 * to the string pool.
 */
public class TextLoader extends DataLoader {
	
	public String getDataName() {
		return "text";
	}
	
	public void readData(DataInputStream input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[1024];
		int count = -1;
		// Reads until read returns 0 or -1. The whole stream is held in memory before it goes to
		// the string pool.
		for (
				count = input.read(buffer); 
				count > 0; 
				count = input.read(buffer)) {
			baos.write(buffer, 0, count);
		}		
		
		baos.close();
		StringPool.load(baos.toByteArray());
	}
	
	public String getPath() {
		return "/text.bin";
	}
	
	public InputStream openStream(String path) {
		return DataLoaders.getInstance().openResource(getDataName(), path);
	}
	
	/**
	 * Callers must handle a null stream here.
	 */
	public InputStream openIndexedStream(int i) {
		// This DataLoader has no indexed resources
		return null;
	}
}
