/*
 * Keeps received SMS messages in a static cache of at most ten, newest first, stored as one RMS
 * record, and drives the screens that read, act on, compose and delete them. The cache is loaded
 * from the store lazily, and each add, delete or read-marking sets a dirty flag that saveToRms
 * checks before writing. An instance holds a snapshot taken by refreshMessages plus a selected
 * index. The per-message actions take an index, keep the current selection when it is negative,
 * and pass that message's place to the shared context for routing, mapping or forwarding.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;

public class SmsHandler extends Screen implements SmsListener, Callback, ToggleListener, ErrorListener {
	/**
	 * Slot 0 is the newest message; the array also serves as the lock for add, delete, take and
	 * save.
	 */
	private static SmsMessage[] cache = new SmsMessage[10];
	private static int messageCount = 0;
	/**
	 * Ids only grow; a load numbers stored messages just below the advanced counter.
	 */
	private static int nextId = 0;
	private static int unreadCount = 0;
	private static boolean needsLoad = true, dirty = false;

	/**
	 * Returns a copy of the messages, or null when there are none. With markRead, every message is
	 * marked read and the cache is flagged for saving.
	 */
	public static final SmsMessage[] takeMessages(boolean markRead) {
		// The first use of the cache loads it from RMS.
		if (needsLoad) loadFromRms();
		SmsMessage[] out = null;
		synchronized (cache) {
			if (messageCount > 0) {
				out = new SmsMessage[messageCount];
				// A new array, but it holds the same message objects as the cache, so the
				// read-marking below shows through it.
				System.arraycopy(cache, 0, out, 0, messageCount);
			}
			if (markRead) {
				for (int i = 0; i < messageCount; ++i) {
					SmsMessage m = cache[i];
					if (m.unread) {
						m.unread = false;
						dirty = true;
					}
				}
				// unreadCount is zeroed even when no message changed.
				unreadCount = 0;
			}
		}
		return out;
	}

	/**
	 * Finds the message by id, shifts later ones down one slot and nulls the freed last slot; an
	 * unknown id changes nothing. This one does not trigger the lazy load.
	 */
	public static final void deleteMessage(int id) {
		synchronized (cache) {
			int idx = -1;
			for (int i = 0; i < messageCount; ++i) {
				if (cache[i].id == id) {
					idx = i;
					break;
				}
			}
			if (idx >= 0) {
				if (cache[idx].unread) --unreadCount;
				for (int i = idx + 1; i < messageCount; ++i) {
					cache[i - 1] = cache[i];
				}
				cache[messageCount - 1] = null;
				--messageCount;
				dirty = true;
			}
		}
	}

	private static final void addMessage(SmsMessage m) {
		if (needsLoad) loadFromRms();
		synchronized (cache) {
			int n = messageCount;
			// A full cache drops its oldest entry: with ten messages only nine shift right, slot 9
			// is overwritten and the count stays at ten.
			if (n >= 10) --n;
			System.arraycopy(cache, 0, cache, 1, n);
			m.id = nextId++;
			cache[0] = m;
			++unreadCount;
			messageCount = ++n;
			dirty = true;
		}
	}

	private static final void loadFromRms() {
		// Both flags are cleared first, so a failed load is not tried again and freshly loaded
		// data is not counted as changed.
		dirty = false;
		needsLoad = false;
		RecordStoreHandle r = null;
		try {
			r = IncaMidlet.rmsStore.openRecord("polaris_sms", false);
			if (r.size() > 0) {
				// Record 1 holds a version int and a count, then for each message its text,
				// sender, unread flag, an item type byte and the item data.
				byte[] data = r.read(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				in.readInt(); // format version
				messageCount = in.readInt();
				unreadCount = 0;
				// Example: nextId 0 and three stored messages: nextId becomes 3 and slots 0, 1, 2
				// get ids 2, 1, 0, the newest highest.
				nextId += messageCount;
				int id = nextId;
				for (int i = 0; i < messageCount; ++i) {
					SmsMessage m = new SmsMessage();
					m.id = --id;
					m.text = in.readUTF();
					m.sender = in.readUTF();
					if ((m.unread = in.readBoolean())) ++unreadCount;
					byte type = in.readByte();
					// Type 13 marks a media entry
					if (type == 13) m.item = new PoiItem();
					else m.item = new AddressItem(type);
					m.item.readFrom(in, true);
					cache[i] = m;
				}
				in.close();
			}
			r.flush();
		} catch (RecordNotFoundException ex) {
			// No record yet: create one holding an empty list.
			resetRms();
		} catch (Exception ex) {
			// Any other read failure empties the cache count and tries to delete the record, so
			// the next save starts a fresh one.
			messageCount = unreadCount = 0;
			try {
				if (r != null) r.flush();
				IncaMidlet.rmsStore.deleteRecord("polaris_sms");
			} catch (Exception exx) {}
			Log.log("SMSHandler.rmsLoad: " + ex.toString());
		}
	}

	public static boolean saveToRms() {
		// Returns false only when nothing changed; otherwise true even if writing failed, because
		// dirty is cleared before the attempt.
		if (!dirty) return false;
		dirty = false;
		RecordStoreHandle r = null;
		try {
			r = IncaMidlet.rmsStore.openRecord("polaris_sms", true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			synchronized (cache) {
				// Header matches what loadFromRms reads: version 1, then the message count.
				dos.writeInt(1);
				dos.writeInt(messageCount);
				for (int i = 0; i < messageCount; ++i) {
					SmsMessage m = cache[i];
					dos.writeUTF(m.text);
					dos.writeUTF(m.sender);
					dos.writeBoolean(m.unread);
					// A message whose payload held no readable place is kept with an empty one.
					(m.item == null ? new AddressItem() : m.item).writeTo(dos, true);
				}
			}
			// Record 1 is replaced as a whole on every save.
			r.writeAt(1, out.toByteArray(), 0, out.size());
			dos.close();
		} catch (Exception ex) {
			Log.log("SMSHandler.saveMessagesToRMS: " + ex.toString());
		}
		if (r != null) {
			try {
				r.flush();
			} catch (Exception ex) {
				Log.log("LocationHistory.rmsSave(close): " + ex.toString());
			}
		}
		return true;
	}

	private static final void resetRms() {
		// Counters are cleared, then a header with version 1 and count 0 is written as a new
		// record.
		messageCount = unreadCount = nextId = 0;
		try {
			RecordStoreHandle r = IncaMidlet.rmsStore.openRecord("polaris_sms", true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeInt(1);
			dos.writeInt(messageCount);
			r.write(out.toByteArray(), 0, out.size());
			dos.close();
		} catch (Exception ex) {
			Log.log("SMSHandler: Unable to create RMS");
		}
	}

	public int selectedIndex;
	private SmsMessage[] currentMessages;
	/**
	 * The place that the compose screen sends; set by composeSms and read by sendSms.
	 */
	private MapItem placeToSend = null;
	private boolean sending;
	/**
	 * Chooses whether onClose passes 2 or 1 to dropScreensAndShow.
	 */
	private boolean composeMode;

	private ScreenNode menuScreen;

	public ScreenNode getMenuScreen() {
		// Screen 703 is built once and reused on later calls.
		if (menuScreen == null) menuScreen = context.getOrCreateScreen(703, this);
		return menuScreen;
	}

	public void openMessage(int x) {
		selectedIndex = x;
		if (menuScreen == null) menuScreen = context.getOrCreateScreen(703, this);
		context.pushScreen(menuScreen);
	}

	public SmsMessage getSelected() {
		// A null snapshot yields index -1 and null; an out-of-range index falls back to the first
		// message.
		if (currentMessages == null) selectedIndex = -1;
		else if (selectedIndex < 0 || selectedIndex >= currentMessages.length) selectedIndex = 0;
		return selectedIndex < 0 ? null : currentMessages[selectedIndex];
	}

	public SmsMessage[] refreshMessages() {
		// Taking the snapshot also marks every message read.
		currentMessages = takeMessages(true);
		if (currentMessages != null) {
			// Clamps the selection: negative becomes 0, too large becomes the last index.
			if (selectedIndex < 0) selectedIndex = 0;
			else if (selectedIndex >= currentMessages.length) selectedIndex = currentMessages.length - 1;
		}
		return currentMessages;
	}

	/**
	 * The message body defaults to the place's label, then to the address. A null place at
	 * that point throws.
	 */
	public void sendSms(String address, String text) {
		// While sending is set only an info alert shows; a null or empty address gives an error
		// alert instead.
		if (!sending) {
			if (address != null && address.length() > 0) {
				if (text == null || text.length() == 0) {
					text = placeToSend.getLabel(true);
					if (text == null || text.length() == 0) text = address;
				}
				sending = false;
				context.dropScreens(1);
				context.showText(this, StringPool.getChars(102));
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// SmsMessage.write encodes the place and text into bytes, which the host
					// storage sends with this handler as the callback.
					SmsMessage.write(out, placeToSend, text, true);
					byte[] data = out.toByteArray();
					out.close();
					context.host.getStorage().sendMessage(address, data, this);
				} catch (IOException ex) {
					context.showAlert(null, StringPool.getString(71), AlertType.ERROR, -2);
				}
			} else {
				context.showAlert(null, StringPool.getString(72), AlertType.ERROR, -2);
			}
		} else {
			context.showAlert(null, StringPool.getString(74), AlertType.INFO, 5000);
		}
	}

	public SmsHandler(int id, AppController controller) {
		super(id, controller);
	}

	public void navigateToPlace(int x) {
		if (x >= 0) selectedIndex = x;
		// A negative x keeps the current selection; the actions below follow the same pattern.
		MapItem target = currentMessages[selectedIndex].item;
		// Route runs from the current location to the message's place.
		context.session.endPoint = target;
		context.session.startPoint = context.session.currentLocation;
		context.confirmRoute(true);
	}

	public void saveToAddressBook(int x) {
		if (x >= 0) selectedIndex = x;
		MapItem target = currentMessages[selectedIndex].item;
		context.showListAt(target, 702);
	}

	public void routeFrom(int x) {
		if (x >= 0) selectedIndex = x;
		MapItem target = currentMessages[selectedIndex].item;
		context.session.startPoint = target;
		context.showScreen(300);
	}

	public void routeTo(int x) {
		if (x >= 0) selectedIndex = x;
		MapItem target = currentMessages[selectedIndex].item;
		context.session.endPoint = target;
		context.showScreen(300);
	}

	public void showPlaceOnMap(int x) {
		if (x >= 0) selectedIndex = x;
		MapItem target = currentMessages[selectedIndex].item;
		context.showNearby(target);
	}

	public void forwardPlace(int x) {
		if (x >= 0) selectedIndex = x;
		MapItem target = currentMessages[selectedIndex].item;
		composeSms(target);
	}

	public void dialText(int x) {
		if (x >= 0) selectedIndex = x;
		String link = currentMessages[selectedIndex].text;
		if (link != null && link.length() > 0) {
			context.showTitle(link);
		} else {
			context.showAlert(null, StringPool.getString(73), AlertType.ERROR, -2);
		}
	}

	public void confirmDelete(int x) {
		// A non-negative x selects that message and later returns with 1; a negative x keeps the
		// current selection and returns with 2.
		if (x >= 0) {
			selectedIndex = x;
			composeMode = false;
		} else {
			composeMode = true;
		}
		context.showNotice(StringPool.getChars(41), this);
	}

	public void onClose() {
		if (currentMessages != null && selectedIndex >= 0 && selectedIndex < currentMessages.length) {
			// Deletes by id, not position, so a cache shifted by new arrivals since the snapshot
			// still loses the right message.
			deleteMessage(currentMessages[selectedIndex].id);
		}
		context.dropScreensAndShow(composeMode ? 2 : 1);
	}

	public void onUpdate() {
		leaveScreen();
	}

	public void composeSms(MapItem place) {
		placeToSend = place;
		context.showNewScreen(701, this);
	}

	public void onMessage(SmsMessage m) {
		// The message is cached before any screen change.
		addMessage(m);
		context.showAbout();
	}

	public void onToggle(boolean isCancel) {
		sending = true;
		context.dropScreensAndShow(1);
	}

	public void onError(Exception ex) {
		// Alerts only when sending is not set, picking the text by exception: null,
		// SecurityException, or anything else; sending is cleared in every case.
		if (!sending) {
			context.confirmDialog(false);
			String msg;
			if (ex == null) msg = StringPool.getString(69);
			else if (ex instanceof SecurityException) msg = StringPool.getString(70);
			else msg = StringPool.getString(71);
			context.showAlert(null, msg, AlertType.INFO, -2);
		}
		sending = false;
	}
}
