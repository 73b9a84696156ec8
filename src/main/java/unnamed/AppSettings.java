/*
 * Holds the application's settings as static fields and keeps them in a record store named
 * "Inca_settings" with two records. Record 1 holds a format version, the account key and the
 * account name, and record 2 holds every other setting in a fixed order. loadSettings branches on
 * the stored version: formats below 11 go through readLegacySettings and are rewritten in format
 * 15, and any read failure rebuilds the store through recoverStore. saveSettings writes record 2
 * and saveAccountKey writes record 1, so the write order in saveSettings must match the order
 * loadSettings reads for format 15. initRouteTypeNames swaps the built-in option labels for
 * strings from StringPool.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class AppSettings {
	public static String[] routeTypes = { "Fastest", "Shortest", "Pedestrian" };

	public static String[] mapModes = { "Sliding Maps", "Maneuver Maps" };

	public static String[] distanceUnits = { "Km, Meters", "Miles, Yards" };

	public static String[] transmissionTypes = { "Automatic", "Manual" };

	/**
	 * A negative value means no key is known; after a legacy load, a negative key skips
	 * saveAccountKey but still forces a save of record 2.
	 */
	public static long accountKey = -1L;

	public static long lastUpdateTime = -1L;

	public static String localeName = "";

	public static String userName = "";

	public static String accountName = "";

	public static String deviceModel = "";

	public static String gpsUrl = "";

	public static String serverUrl = "";

	/**
	 * Index into routeTypes; for formats before 14, loadSettings resets any value outside 0..2 to
	 * 0.
	 */
	public static byte routeType = 0;

	public static boolean showHints = true;

	public static boolean showWarnings = true;

	public static int alertDistance = 25;

	public static byte tripMode = 0;

	/**
	 * Index into distanceUnits; isMetric treats 0 as the metric option.
	 */
	public static byte distanceUnit = 0;

	public static int logMethod = Log.TARGET_CONSOLE;

	public static boolean demoDrive = false;

	public static boolean logGpsFixes = false;

	public static int logLevel = Log.LEVEL_DEBUG;

	public static GpsFix preferences = new GpsFix();

	/**
	 * Formats up to 14 stored this as a boolean, where true maps to 0 and false maps to 2.
	 */
	public static int avoidTolls = 0;

	public static boolean avoidFerries = false;

	public static boolean showTraffic = true;

	public static int colorScheme = Config.maxCacheBytes;

	public static boolean summerTime = false;

	public static String languageCode = "";

	public static String secondaryLanguageCode = "";

	public static byte backlightMode = 2;

	public static byte volumeLevel = 2;

	public static boolean pauseInBackground = true;

	public static boolean debugMode = false;

	public static boolean demoMode = false;

	public static boolean dayTheme = true;

	public static String profileName = "";

	public static String tokenValue = "";

	public static String sessionKey = "";

	public static String serverHost = "polaris";

	public static int maxResults = 40;

	public static byte mapMode = 0;

	/**
	 * saveSettings writes only while this is true and clears it before writing, so a failed write
	 * is not retried on the next call.
	 */
	public static boolean settingsDirty = false;

	/**
	 * String key/value pairs saved as a count followed by the pairs; loading adds entries to the
	 * table without clearing it first.
	 */
	private static Hashtable extraSettings = new Hashtable();

	private static IncaMidlet hostMidlet;

	/**
	 * settingsDirty is cleared first, so only changes made during this load (a reset route type or
	 * a legacy migration) lead to a save.
	 */
	public static final void loadSettings() {
		settingsDirty = false;
		RecordStoreHandle store = null;
		try {
			// Any exception from opening or reading falls into the catch, which rebuilds the store
			// from the account fields currently in memory.
			store = IncaMidlet.rmsStore.openRecord("Inca_settings", false);
			// Record 1 holds the format version and the account id, record 2 the other settings.
			byte idRecord[] = store.read(1);
			ByteArrayInputStream idBytes = new ByteArrayInputStream(idRecord);
			DataInputStream idInput = new DataInputStream(idBytes);
			int version = idInput.readInt();
			// After the legacy fields are read, recoverStore recreates the store in format 15 with
			// cause code 0, and saveSettings then fills record 2.
			if (version < 11) {
				readLegacySettings(store, idInput, version);
				recoverStore(store, 0);
				// The save runs when the key is negative (saveAccountKey is short-circuited), or
				// when record 1 was rewritten successfully; if that rewrite fails, record 2 is
				// left as recoverStore wrote it.
				if (accountKey < 0L || saveAccountKey()) {
					settingsDirty = true;
					saveSettings();
				}
				// Other legacy stores are converted only on this branch, that is, only when the
				// stored format is below 11.
				LocationHistory.migrateLegacy();
				AddressBook.loadFromLegacyStores();
			} else {
				accountKey = idInput.readLong();
				accountName = idInput.readUTF();
				byte settingsRecord[] = store.read(2);
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(settingsRecord));
				deviceModel = input.readUTF();
				gpsUrl = input.readUTF();
				serverUrl = input.readUTF();
				secondaryLanguageCode = input.readUTF();
				routeType = input.readByte();
				// Before format 14 the two hint flags did not exist, so an out-of-range route type
				// is reset to 0 and marked for saving.
				if (version >= 14) {
					showHints = input.readBoolean();
					showWarnings = input.readBoolean();
				} else if (routeType > 2 || routeType < 0) {
					routeType = 0;
					settingsDirty = true;
				}
				alertDistance = input.readInt();
				// This discarded byte matches the 0 that saveSettings writes in the same position.
				input.readByte();
				distanceUnit = input.readByte();
				demoDrive = input.readBoolean();
				logGpsFixes = input.readBoolean();
				logLevel = input.readInt();
				showTraffic = input.readBoolean();
				if (version > 14) {
					avoidTolls = input.readInt();
				} else {
					if (input.readBoolean()) {
						avoidTolls = 0;
					} else {
						avoidTolls = 2;
					}
				}
				summerTime = input.readBoolean();
				backlightMode = input.readByte();
				logMethod = input.readInt();
				avoidFerries = input.readBoolean();
				preferences.read(input);
				int extraCount = input.readInt();
				for (int index = 0; index < extraCount; index++) {
					String key = input.readUTF();
					String value = input.readUTF();
					extraSettings.put(key, value);
				}
				languageCode = input.readUTF();
				mapMode = input.readByte();
				// Fields added in later formats are read only when present, so older values stay
				// in place; for example, a format 12 record sets volume and pause but leaves
				// scalePercent and colorScheme unchanged.
				if (version > 11) {
					volumeLevel = input.readByte();
					pauseInBackground = input.readBoolean();
				}
				if (version > 12) {
					NavigationController.scalePercent = input.readInt();
				}
				if (version > 13) {
					colorScheme = input.readInt();
				}
				store.flush();
			}
		} catch (Exception exception) {
			// Cause code 1 marks a failed load in recoverStore's error log.
			recoverStore(store, 1);
		}
	}

	/**
	 * Rewrites record 1 as format 15 with the current key and name. Returns true once the write
	 * succeeds, even if the flush that follows fails.
	 */
	public static final boolean saveAccountKey() {
		boolean saved = false;
		RecordStoreHandle store = null;
		try {
			store = IncaMidlet.rmsStore.openRecord("Inca_settings", false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(15);
			output.writeLong(accountKey);
			output.writeUTF(accountName);
			store.writeAt(1, bytes.toByteArray(), 0, bytes.size());
			saved = true;
		} catch (Exception exception) {
			Log.warn("AppSettings.rmsSaveId:" + exception.toString());
		}
		if (store != null) {
			try {
				store.flush();
			} catch (Exception exception) {
				Log.warn("AppSettings.rmsSaveId(close): " + exception
						.toString());
			}
		}
		return saved;
	}

	/**
	 * Returns false without touching the store when nothing is dirty, and true otherwise,
	 * including when the write failed and the store was rebuilt.
	 */
	public static final boolean saveSettings() {
		if (!settingsDirty)
			return false;
		settingsDirty = false;
		RecordStoreHandle store = null;
		try {
			store = IncaMidlet.rmsStore.openRecord("Inca_settings", false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeUTF(deviceModel);
			output.writeUTF(gpsUrl);
			output.writeUTF(serverUrl);
			output.writeUTF(secondaryLanguageCode);
			output.writeByte(routeType);
			output.writeBoolean(showHints);
			output.writeBoolean(showWarnings);
			output.writeInt(alertDistance);
			output.writeByte(0);
			output.writeByte(distanceUnit);
			// demoDrive is always stored as false.
			output.writeBoolean(false);
			output.writeBoolean(logGpsFixes);
			output.writeInt(logLevel);
			output.writeBoolean(showTraffic);
			output.writeInt(avoidTolls);
			output.writeBoolean(summerTime);
			output.writeByte(backlightMode);
			output.writeInt(logMethod);
			output.writeBoolean(avoidFerries);
			preferences.write(output);
			// The count comes first because loadSettings reads it to know how many pairs follow;
			// Hashtable enumeration order is not fixed, so the order of pairs can differ between
			// saves.
			output.writeInt(extraSettings.size());
			Enumeration keys = extraSettings.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) extraSettings.get(key);
				output.writeUTF(key);
				output.writeUTF(value);
			}
			output.writeUTF(languageCode);
			output.writeByte(mapMode);
			// A volume level of 0 is stored as 2.
			if (volumeLevel != 0) {
				output.writeByte(volumeLevel);
			} else {
				output.writeByte(2);
			}
			output.writeBoolean(pauseInBackground);
			output.writeInt(NavigationController.scalePercent);
			output.writeInt(colorScheme);
			store.writeAt(2, bytes.toByteArray(), 0, bytes.size());
		} catch (Exception exception) {
			Log.warn("AppSettings.rmsSave:" + exception.toString()
					+ " (reInitializing)");
			// After a failed write the store is rebuilt with cause code 3, and the handle is set
			// to null so the flush below is skipped.
			recoverStore(store, 3);
			store = null;
		}
		if (store != null) {
			try {
				store.flush();
			} catch (Exception exception) {
				Log.warn("AppSettings.rmsSave(close): " + exception.toString());
			}
		}
		return true;
	}

	/**
	 * Deletes the settings store and creates a new one with a format 15 account record and a
	 * second record holding only an empty UTF string. A failed delete is ignored; a failed create
	 * is logged with cause (0 legacy migration, 1 failed load, 3 failed save).
	 */
	private static final void recoverStore(RecordStoreHandle store, int cause) {
		try {
			if (store != null)
				store.flush();
			IncaMidlet.rmsStore.deleteRecord("Inca_settings");
		} catch (Exception exception) {
		}
		try {
			RecordStoreHandle newStore = IncaMidlet.rmsStore.openRecord("Inca_settings", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(15);
			output.writeLong(accountKey);
			output.writeUTF(accountName);
			newStore.write(bytes.toByteArray(), 0, bytes.size());
			// Resetting the buffer makes the second write contain only the empty string, not the
			// account fields again.
			bytes.reset();
			output.writeUTF("");
			output.close();
			newStore.write(bytes.toByteArray(), 0, bytes.size());
			newStore.flush();
		} catch (Exception exception) {
			Log.error(new StringBuffer().append("AppSetting Unable to create RMS, CR=")
					.append(cause).toString());
		}
	}

	/**
	 * Reads settings stored in formats below 11. From format 4, preferences sit in record 2 and
	 * the remaining fields in record 3, so input is replaced; earlier formats keep everything in
	 * the stream after the version int. Any exception silently ends reading, keeping the fields
	 * read so far.
	 */
	private static final void readLegacySettings(RecordStoreHandle store,
			DataInputStream input, int version) {
		try {
			if (version >= 4) {
				byte record[] = store.read(2);
				ByteArrayInputStream recordBytes = new ByteArrayInputStream(record);
				DataInputStream preferencesInput = new DataInputStream(recordBytes);
				preferences.read(preferencesInput);
				record = store.read(3);
				recordBytes = new ByteArrayInputStream(record);
				input = new DataInputStream(recordBytes);
			}
			routeType = input.readByte();
			alertDistance = input.readInt();
			tripMode = input.readByte();
			gpsUrl = input.readUTF();
			distanceUnit = input.readByte();
			// Discarded reads here and below keep the stream aligned with the legacy layout.
			input.readInt();
			// A type byte of 13 marks a point of interest; any other value is an address item. Both are
			// read only to advance the stream.
			byte itemType = input.readByte();
			if (itemType == 13) {
				PoiItem poiEntry = new PoiItem();
				poiEntry.readFrom(input, true);
			} else {
				AddressItem addressItem = new AddressItem(itemType);
				addressItem.readFrom(input, true);
			}
			deviceModel = input.readUTF();
			demoDrive = input.readBoolean();
			serverUrl = input.readUTF();
			logGpsFixes = input.readBoolean();
			logLevel = input.readInt();
			showTraffic = input.readBoolean();
			input.readBoolean();
			if (version < 4)
				preferences.read(input);
			if (input.readBoolean()) {
				avoidTolls = 0;
			} else {
				avoidTolls = 2;
			}
			if (version > 1)
				avoidFerries = input.readBoolean();
			// Each later format appended fields; for example, format 6 reads ferries, the account
			// fields, summer time and a discarded string, but not backlight or anything after it.
			if (version > 2) {
				accountKey = input.readLong();
				accountName = input.readUTF();
			}
			if (version > 4)
				summerTime = input.readBoolean();
			if (version > 5)
				input.readUTF();
			if (version > 6)
				backlightMode = input.readByte();
			if (version > 7)
				logMethod = input.readInt();
			if (version > 8) {
				int extraCount = input.readInt();
				for (int index = 0; index < extraCount; index++) {
					String key = input.readUTF();
					String value = input.readUTF();
					extraSettings.put(key, value);
				}
			}
			if (version > 9)
				secondaryLanguageCode = input.readUTF();
			input.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Replaces all four label arrays, keeping the index order that the stored bytes routeType,
	 * distanceUnit and mapMode refer to.
	 */
	public static void initRouteTypeNames() {
		routeTypes = new String[3];
		routeTypes[0] = StringPool.getString(208);
		routeTypes[1] = StringPool.getString(209);
		routeTypes[2] = StringPool.getString(210);
		distanceUnits = new String[2];
		distanceUnits[0] = StringPool.getString(425);
		distanceUnits[1] = StringPool.getString(426);
		transmissionTypes = new String[2];
		transmissionTypes[0] = StringPool.getString(213);
		transmissionTypes[1] = StringPool.getString(214);
		mapModes = new String[2];
		mapModes[0] = StringPool.getString(211);
		mapModes[1] = StringPool.getString(212);
	}

	/**
	 * Index 0 is the km/metres option in the default labels.
	 */
	public static boolean isMetric() {
		return distanceUnit == 0;
	}

	public static void setHostMidlet(IncaMidlet midlet) {
		hostMidlet = midlet;
	}
}
