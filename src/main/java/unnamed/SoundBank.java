package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sound data whose records may be stored or fall back to bundled resources.
 */
public class SoundBank extends DataLoader {

	private int[] timings = null;
	private boolean[] available = null;
	
	/**
	 * Returns the timing of a sound, read from the "timing" store
	 * (2000 for every sound when it cannot be read).
	 */
	public int getTiming(int idx) {
		// Valid only after load() has run loadTiming.
		return timings[idx];
	}

	public String getDataName() {
		return "sounds";
	}

	public InputStream openStream(String name) {
		return DataLoaders.getInstance().openResource(getDataName(), name);
	}
	
	public InputStream openIndexedStream(int idx) {
		// Come up with the desired record we'd like
		int desiredRecord = idx + 4 + 1;
		
		InputStream ret = null;

		// See where it lives
		if (available[idx]) {
			byte[] data = RecordStoreUtil.readRecord(getDataName(), desiredRecord);
			// Failover if it wasn't found correctly
			if (data != null) {
				ret = new ByteArrayInputStream(data);
			} else {
				// Mark it as unavailable
				available[idx] = false;
			}
		}

		if (ret == null) {
			// Fall back to the bundled resource
			String path = NumberSpeller.getString(idx);
			
			ret = getClass().getResourceAsStream(path);
		}

		return ret;
	}

	public boolean load() {
		boolean ret = super.load();
		
		SyncManagerBase sync = SyncManagerBase.getInstance();
		if (sync == null)
		{
			loadTiming();
			return ret;
		}
		
		// When no timing store exists yet and a timing source is known, it is saved and read again
		// once.
		if (!loadTiming() && (sync.timingSource != -1))
		{
			sync.saveTiming(sync.timingSource);
			loadTiming();
		}
		
		return ret;
	}
	
	private boolean loadTiming() {
		int numTimings = NumberSpeller.getEntryCount();
		timings = new int[numTimings];
		
		// Retrieve the timing from an appropriate source
		try {
			RecordStoreHandle gateway = IncaMidlet.rmsStore.openRecord("timing", false);
			byte[] timingData = gateway.read(1);
			gateway.flush();
			
			// Convert this retrieved data into our timings
			ByteArrayInputStream bais = new ByteArrayInputStream(timingData);
			DataInputStream dataIS = new DataInputStream(bais);
			
			for (int i = 0; i < numTimings; i++) {
				timings[i] = dataIS.readInt();
			}
			
			dataIS.close();
			
			return true;
		} catch (Exception e) {
			// Default timings
			for (int i = 0; i < timings.length; i++) {
				timings[i] = 2000;
			}
			Log.error("Sounds.loadTiming(): error while reading timing from rms "+e.getMessage());
		}
		
		return false;
	}
	
	public void readData(DataInputStream dais) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int num = -1;
		while((num = dais.read(buffer)) > 0) {
			baos.write(buffer, 0, num);
		}

		baos.close();

		// Load up the data
		NumberSpeller.load(baos.toByteArray());
		
		int numEntries = NumberSpeller.getEntryCount();
		available = new boolean[numEntries];
		for (int i = 0; i < numEntries; i++) {
			// All sounds start as read from records until a read fails.
			available[i] = true;
		}
	}

	public String getPath() {
		return "/s/sound.bin";
	}
}
