/*
 * Holds sync settings as a singleton and turns bundled sound clips into playback timings saved in
 * RMS. The constructor registers itself as the instance and reads the slope and intercept from
 * application properties, defaulting to 260 and 14500. saveTiming chooses a timing source by mode,
 * then writes the timings as ints into record 1 of the timing store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SyncManagerBase {
	public static SyncManagerBase instance = null;
	
	static public final SyncManagerBase getInstance() {
		return instance;
	}
	
	public void release() {
		return;
	}

	public boolean storeFull;
	public int slope;
	public int intercept;
	public int timingSource;

	public SyncManagerBase() {
		// getInstance returns the most recently constructed object, or null before any.
		instance = this;
		storeFull = false;
        timingSource = -1;
		String s = IncaMidlet.getAppPropertyStatic("SOUND_TIMING_SLOPE");
		String t = IncaMidlet.getAppPropertyStatic("SOUND_TIMING_INTERCEPT");
        // A non-numeric property makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        slope = s != null ? Integer.parseInt(s) : 260;
        intercept = t != null ? Integer.parseInt(t) : 14500;
	}
	
	public boolean hasStoredData(String[] folders) {
		return true;
	}
	
	public int syncWithServer(AppController app, NetManager net, String[] folders, boolean cleanup, String syncKey, boolean b, int mode) {
		return 0;
	}
	
	public boolean loadPacksFromJar(String[] syncFolders) {
		return false;
	}
	
	private int[] getTimingsForMode(int mode) {
        int[] timings = null;
    	// Modes 0 and 2 use fetchTimings, mode 1 reads the jar; any other mode gives null.
    	switch (mode) {
		case 0:
		case 2:
			timings = fetchTimings();
			break;
		case 1:
			timings =  getTimingFromJar();
	    	break;
    	}
    	return timings;
	}
	
	public int[] fetchTimings() {
		return null;
	}
	
	public int[] getTimingFromJar() {
		int[] timings = null;
        try {
        	// sound.bin is handed to NumberSpeller, which then supplies the entry count and each
        	// clip's resource name.
        	InputStream is = this.getClass().getResourceAsStream("/s/sound.bin");
        	if (is != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) > -1) baos.write(buffer, 0, read);
                baos.close();
                is.close();
                byte[] listData = baos.toByteArray();
                NumberSpeller.load(listData);
                // Read all the timings
                timings = new int[NumberSpeller.getEntryCount()];
                for (int i=0 ; i < timings.length ; ++i) {
                    String filename = NumberSpeller.getString(i);
                    InputStream soundStream = this.getClass().getResourceAsStream(filename);
                	if (soundStream != null) {
                        ByteArrayOutputStream ba = new ByteArrayOutputStream();
                        while ((read = soundStream.read(buffer)) > -1) ba.write(buffer, 0, read);
                        ba.close();
                        int n = ba.toByteArray().length;
                        // Time grows linearly with clip size: 10000 bytes with the defaults gives
                        // (2600000 + 14500) / 1000 = 2614. Missing clips stay 0.
                        timings[i] = (n * slope + intercept) / 1000;
                        soundStream.close();
                	}
                }
        	}
        } catch (IOException ie) {
        	Log.log("SyncManager.getTimingFromJar(): "+ie.getMessage());
        }
        return timings;
	}

	public void saveTiming(int mode) {
		try {
			int[] timings = getTimingsForMode(mode);
			RecordStoreHandle r = IncaMidlet.rmsStore.openRecord("timing", true);
	        // An empty first record is created so that writeAt(1) has a slot to replace.
	        if (r.size() < 1) r.write(null, 0, 0);
	        // Generate a data save table
	        ByteArrayOutputStream bao = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bao);
	        // Write the timings
	        for (int i=0 ; i < timings.length ; ++i) dos.writeInt(timings[i]);
	        dos.close();
	        // Write to store
	        byte[] data = bao.toByteArray();
	        r.writeAt(1, data, 0, data.length);
	        r.flush();
		} catch (Exception ex) {
			Log.log("SyncManager.saveTiming(): failed to save sound timing to RMS");
		}
	}

}
