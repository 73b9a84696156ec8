/*
 * Loads named resource groups from a server or from packs in the jar and stores them.
 * syncWithServer records the callbacks and queue, then runSync builds a SyncRequest over fresh
 * SyncResource slots and queues it. The NetManager calls onData for each packet, and
 * dispatchPacket routes id 15 to parseManifest and id 16 to parseResource. In onEnd, a kind-1
 * request whose manifest listed keys is followed by a kind-2 request for those keys, and the end
 * of a kind-2 request runs finishSync to save and reload. A caller waiting in sendAndWait blocks
 * on lock until onEnd, onError or onStart calls notify; status 0 means success and 1 means
 * failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SyncManager extends SyncManagerBase implements ServerResponseListener {
	private SyncResource[] resources;
	private String[] resourceNames;
	private NetManager requestQueue;
	private String deviceKey;
	private boolean[] resourceUpdated;
	private Object lock;
	private String[] syncKeys;
	private AppController listener;
	private SyncRequest pendingRequest;
	private boolean waitForResult;
	private int status;

	public SyncManager() {
		// Publishes this object as the shared SyncManagerBase.instance.
		SyncManagerBase.instance = this;
		this.lock = new Object();
		this.status = 0;
	}

	public int syncWithServer(AppController handler, NetManager netManager, String[] resArray, boolean asyncMode, String sessionId, boolean isAuthorized, int syncSource) {
		this.listener = handler;
		this.requestQueue = netManager;
		this.deviceKey = sessionId;
		// When true, the caller blocks in sendAndWait and the kind-2 onEnd calls notify instead of
		// listener.resetState.
		this.waitForResult = asyncMode;
		this.timingSource = syncSource;
		this.status = 0;
		
		return this.runSync(resArray, asyncMode, isAuthorized);
	}

	private int runSync(String[] resArray, boolean asyncMode, boolean isAuthorized) {
		DataLoaders.getInstance().loadSound();

		this.setResourceNames(resArray);

		// Authorized syncs start with a kind-1 manifest request; others go straight to a kind-2
		// resource request.
		byte kind = isAuthorized ? (byte)1 : (byte)2;
		this.pendingRequest = new SyncRequest(kind, this.resources);
		this.pendingRequest.serverHost = AppSettings.serverHost;
		this.pendingRequest.languageCode = AppSettings.languageCode;
		this.pendingRequest.sessionKey = AppSettings.sessionKey;
		this.pendingRequest.deviceKey = this.deviceKey;
		
		// The follow-up from onEnd passes false, so it returns at once and the first caller keeps
		// waiting until the kind-2 end.
		return this.sendAndWait(requestQueue, pendingRequest, asyncMode);
	}

	private void setResourceNames(String[] resArray) {
		int resCount = resArray.length;
		this.resourceNames = resArray;
		// resources, resourceNames and resourceUpdated are replaced together and share indexes.
		this.resources = new SyncResource[resCount];
		this.resourceUpdated = new boolean[resCount];

		for (int i = 0; i < resCount; i++) {
			this.resources[i] = new SyncResource(this.resourceNames[i]);
		}
	}

	private int sendAndWait(NetManager requestQueue, SyncRequest pendingRequest, boolean asyncMode) {
		// The request is issued while lock is held, so a callback's notify cannot run before wait
		// releases the lock, and no wake-up is lost. An interrupt just returns the current status.
		synchronized(this.lock) {
			for (int i = 0; i < this.resourceUpdated.length; i++) {
				this.resourceUpdated[i] = false;
			}
			requestQueue.request(pendingRequest, this, null);
			if (asyncMode) {
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return this.status;
	}

	private void parseManifest(byte[] packetData) {
		String key = null;
		String version = null;
		short manifestEntryCount = 0;

		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packetData));
			// Format: short key count, then per key a UTF key, a UTF version and an ignored short;
			// then a short entry count, then per entry a UTF, an int and a UTF. Negative counts
			// are rejected.
			short keys = in.readShort();
			if (keys < 0) {
				throw new IOException("invalid key count " + keys);
			}

			this.syncKeys = new String[keys];
			for (short index = 0; index < keys; index++) {
				key = in.readUTF();
				version = in.readUTF();
				in.readShort();

				// Keys with no local slot still go into syncKeys, so the follow-up request asks
				// for every listed key.
				int resIndex = this.indexOfResource(key);
				if (resIndex >= 0) {
					this.resources[resIndex].setExtra(version);
				}
				this.syncKeys[index] = key;
			}

			manifestEntryCount = in.readShort();
			if (manifestEntryCount < 0) {
				throw new IOException("invalid entry count " + manifestEntryCount);
			}
			String[] manifestEntries = new String[manifestEntryCount];
			for (short i = 0; i < manifestEntryCount; i++) {
				manifestEntries[i] = in.readUTF();
				in.readInt();
				in.readUTF();
			}
		} catch (IOException ex) {
			Log.error("failed to parse verify response");
			this.status = 1;
		}
	}

	private int indexOfResource(String keyValue) {
		int resIndex = -1;
		int resCount = this.resources.length;
		// Linear search by name; returns -1 when the key is absent.
		for (int i = 0; i < resCount; i++) {
			if (keyValue.equals(this.resourceNames[i])) {
				resIndex = i;
				break;
			}
		}
		return resIndex;
	}

	private void parseResource(byte[] packetData) {
		String key = null;
		String filePath = null;
		String type = null;
		int resLength = 0;
		byte[] resData = null;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packetData));
			key = in.readUTF();
			filePath = in.readUTF();
			// Markers 1 and 3 carry a UTF type, an int length and the bytes. Marker -1 carries an
			// int and a UTF that are read and dropped. Other markers read nothing more.
			byte marker = in.readByte();

			if (marker == 1 || marker == 3) {
				type = in.readUTF();
				resLength = in.readInt();
				// Checking against available() rejects negative lengths and lengths longer than
				// the remaining packet before any allocation.
				if (resLength < 0 || resLength > in.available()) {
					throw new IOException("invalid resource length " + resLength);
				}
				resData = new byte[resLength];
				in.readFully(resData);

				int resIndex = this.indexOfResource(key);
				if (resIndex >= 0) {
					// The path gets a leading slash, so "s/a.amr" becomes "/s/a.amr".
					filePath = new StringBuffer().append("/").append(filePath).toString();

					if (key.equals("sounds")) {

						// the sounds index file resets the sound table
						if ("/s/sound.bin".equals(filePath)) {
							// The index file reloads NumberSpeller and is kept in slot 0, with one
							// slot per entry plus that one.
							NumberSpeller.load(resData);
							int soundSlotCount = NumberSpeller.getEntryCount() + 1;
							this.resources[resIndex].ensureCapacity(soundSlotCount);
							this.resources[resIndex].setFile(filePath, type, resData, 0);
						} else {
							// Other sound files go one past their NumberSpeller index (index 4
							// goes to slot 5), so they depend on the index table already loaded.
							int seg = NumberSpeller.findIndex(filePath);

							if (seg > -1) {
								this.resources[resIndex].setFile(filePath, type, resData, seg+1);
							} else {
								Log.error("Invalid sound file "+ filePath);
							}
						}

					} else {

						this.resources[resIndex].addFile(filePath, type, resData);

					}

					// Only known keys are flagged, and finishSync saves only flagged resources.
					this.resourceUpdated[resIndex] = true;
				}
			} else if (marker == -1) {
				resLength = in.readInt();
				type = in.readUTF();
			}

		} catch (IOException ex) {
			Log.error("failed to parse sync response");
			this.status = 1;
		}
	}

	private void finishSync() {
		if (this.resourceUpdated != null && this.resources != null) {
			boolean hasUpdates = false;
			for (int i = 0; i < this.resources.length; i++) {
				if (this.resourceUpdated[i]) {
					// saveTiming runs for sounds even if the save failed, and the first failed
					// save sets status 1 and leaves later resources unsaved.
					boolean saved = this.resources[i].save();

					if(this.resourceNames[i].equals("sounds")) {
						this.saveTiming(this.timingSource);
					}

					if (!saved) {
						this.status = 1;
						break;
					}
					hasUpdates = true;
				}
			}

			if(this.timingSource == 2) {
				try{
			 		IncaMidlet.rmsStore.setValues(new String[]{"sounds"});
			 		IncaMidlet.rmsStore.setValues(new String[]{"timing"});
			  	} catch (RecordNotFoundException e) {
					Log.error("SyncManager.saveModifiedResources() Store Not Found Exception");
				} catch (StorageException e) {
			  		Log.error("SyncManager.saveModifiedResources() Close Store Exception");
			  	}
			}

			// Data is reloaded only after at least one successful save and while the store is not
			// full.
			if (hasUpdates && !SyncManagerBase.getInstance().storeFull) {
				try {
					if (!DataLoaders.getInstance().loadAll()) {
						this.status = 1;
					}
				} catch (IOException ex) {
					this.status = 1;
				}
			}
			// Clearing the arrays makes a repeat call do nothing until setResourceNames runs
			// again.
			this.resources = null;
			this.resourceNames = null;
			this.resourceUpdated = null;
		}
	}

	/**
	 * Read timings from the sound store and return array of them.
	 */

	public int[] fetchTimings()
	{
		// One timing per NumberSpeller entry, read from records i+4 with integer arithmetic: slope
		// 2, size 8000 and intercept 1000 give (16000+1000)/1000 = 17. Any exception is logged and
		// the unfilled entries stay 0.
		int[] timings = new int[NumberSpeller.getEntryCount()];

		// From RMS
		try
		{
			RecordStoreHandle v = IncaMidlet.rmsStore.openRecord("sounds", false);
			for(int i = 0; i < timings.length; i++) {
				timings[i] = (this.slope*v.recordSize(i+4) + intercept)/1000;
			}
			v.flush();
		}
		catch(Exception e) {
			Log.error("SyncManager.getTimingFromRMS(): " + e.getMessage());
		}
		return timings;
	}


	public void onData(Packet pckt, byte interNum, byte[] packetData) {
		// The packet is unpaused before anything else, and only type-11 packets are parsed.
		this.requestQueue.setPaused(pckt, false);
		if (pckt.getType() == 11) {
			boolean notFull = !this.storeFull;
			// Failure is flagged only when storeFull became true during dispatch.
			if (notFull && !this.dispatchPacket(interNum, packetData) && this.storeFull) {
				this.status = 1;
				synchronized(this.lock) {
					this.lock.notify();
				}
			}
		}
	}

	public boolean dispatchPacket(byte inter, byte[] packetData) {
		boolean result = false;

		// The result tells readPackets whether to continue: id 15 continues, id 16 continues
		// unless the store filled, and any other id stops. Parse errors set status but still
		// continue.
		switch (inter) {
			case (byte) 15:
				this.parseManifest(packetData);
				result = true;
				break;
			case (byte) 16:
				this.parseResource(packetData);
				if (!this.storeFull) {
					result = true;
				}
				break;
		}
		return result;
	}

	public void onEnd(Packet pckt) {
		switch (((SyncRequest)pckt).kind) {
			case (byte) 1:
				// The follow-up runs only when keys were listed and nothing has failed; otherwise
				// the waiter is woken.
				if (this.syncKeys != null && this.syncKeys.length > 0 && this.status == 0) {
					this.runSync(this.syncKeys, false, false);
				} else {
					synchronized(this.lock) {
						this.lock.notify();
					}
				}
				break;
			case (byte) 2:
				this.finishSync();
				if (this.waitForResult) {
					synchronized(this.lock) {
						this.lock.notify();
					}
				} else {
					this.listener.resetState();
				}
				break;
		}
		// After a kind-1 follow-up, pendingRequest already holds the new request, so this identity
		// check keeps it.
		if (this.pendingRequest == pckt) {
			this.pendingRequest = null;
		}
	}

	/**
	 * Errors set the failure status and wake any waiter.
	 */
	public void onError(Packet pckt, byte packetId, String error) {
		this.status = 1;
		synchronized(this.lock) {
			this.lock.notify();
		}
	}

	public void onStart(Packet pckt) {
		// Starting is treated the same as an error: status 1 and a notify.
		this.status = 1;
		synchronized(this.lock) {
			this.lock.notify();
		}
	}

	public boolean hasStoredData(String[] names) {
		String[] folders = Config.dataFolders;
		boolean result = true;

		// Only configured folders that appear in names are checked, and checking stops at the
		// first without data; an empty names array gives true.
		for (int i = 0; i < folders.length && result; ++i) {
			for (int j = 0; j < names.length; ++j) {
				if (folders[i].equals(names[j])) {
					result = RecordStoreUtil.hasRecordData(folders[i]);
					break;
				}
			}
		}

		return result;
	}

	public boolean loadPacksFromJar(String[] names) {
		boolean loaded = false;
		boolean more = false;
		String suffix = ".pak";
		StringBuffer path = new StringBuffer();
		int part = 0;
		this.setResourceNames(names);

		for (int i = 0; i < names.length && !this.storeFull; ++i) {
			part = 0;

			// load numbered packs until one is missing or fails
			do {
				more = false;
				path.setLength(0);
				path.append('/');
				path.append(names[i]);
				path.append(part++);
				path.append(suffix);
				InputStream stream = this.getClass().getResourceAsStream(path.toString());
				if (stream != null) {
					try {
						this.readPackets(stream);
						if (!this.storeFull) {
							more = true;
							loaded = true;
						}
					} catch (IOException ex) {
						Log.error("Exception while loading resource (" + path.toString() + ") from jar");
						ex.printStackTrace();
					} finally {
						try {
							stream.close();
						} catch (IOException ex) {
							;
						}

					}
				}
			} while (more);
		}

		// A full store skips saving, and the method returns false.
		if (!this.storeFull) {
			this.finishSync();
		}

		// Returns true only when some pack loaded and the store is still not full.
		return this.storeFull?false:loaded;
	}

	public void readPackets(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		int offset = 0;
		int id;
		byte[] packet;

		// Each packet is a byte id, an int length and that many bytes; end of stream at the id
		// byte ends reading quietly.
		do {
			packet = null;
			id = in.read();
			if (id < 0) {
				break;
			}

			int length = in.readInt();
			packet = new byte[length];
			in.readFully(packet, offset, length);
		} while (this.dispatchPacket((byte)id, packet));

	}

	public void release() {
		// Nothing happens unless a request is still pending; then it is cancelled and partly
		// filled resources are reset.
		if (this.pendingRequest != null) {
			this.requestQueue.cancel(this.pendingRequest);
			this.pendingRequest = null;

			if (this.resources != null) {
				for (int index = 0; index < this.resources.length; ++index) {
					if (this.resources[index] != null) {
						this.resources[index].reset();
					}
				}
			}
		}

	}

}
