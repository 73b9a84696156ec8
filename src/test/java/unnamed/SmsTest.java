/*
 * Drives the running MIDlet end to end: a place is sent from this phone to itself, read from the
 * inbox and navigated to from its detail, then another connection sends eleven places, messages
 * are deleted, and damaged or placeless data is read back. The tests run in name order and share
 * one controller and SmsHandler's static message store, so each starts from what the one before
 * left: c counts on the ten messages from b, e empties the store, and f expects only its own
 * message. The helpers poll the display in 100 ms steps because screens change on other threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Places sent and received by SMS through the SMS network stand-in, the inbox and its detail. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /**
     * Set once in start and used by every test; the state it carries is what links one test to the
     * next.
     */
    static AppController controller;

    @BeforeClass
    public static void start() throws Exception {
        // Polls up to 100 times at 100 ms until getConnection on the host's storage is non-null;
        // no assertion follows the loop.
        controller = Phone.startAtHome();
        SmsManager sms = (SmsManager) controller.host.getStorage();
        for (int i = 0; i < 100 && SmsManager.getConnection(sms) == null; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Only the latitude varies, so tests tell places apart by it; for example, place(32000000 + i)
     * in b gives each of the eleven a different latitude.
     */
    static MapItem place(int lat) {
        MapItem place = new AddressItem((byte) 11);
        place.lat = lat;
        place.lon = 34780000;
        return place;
    }

    /** Waits up to 5 s for a displayable of that class on the display. */
    static <T> T shown(Class<T> type) throws InterruptedException {
        // After 50 tries the cast is made anyway: a displayable of another class makes cast throw
        // ClassCastException, and no displayable at all gives null.
        for (int i = 0; i < 50 && !type.isInstance(Phone.current()); i++) {
            Thread.sleep(100);
        }
        return type.cast(Phone.current());
    }


    /**
     * Waits for screen 2, reads the Alert's text and then dismisses it with cancelDialog(true), so
     * the caller's next step is not made under the alert.
     */
    static String alert() throws InterruptedException {
        assertTrue("alert", Phone.waitForScreen(2));
        String text = shown(Alert.class).getString();
        controller.cancelDialog(true);
        return text;
    }

    /**
     * Listing the inbox marks its entries read (test a checks this), so each call also changes
     * what the next call shows in bold.
     */
    static List inbox() throws Exception {
        controller.cancelDialog(true); // a notice left open
        controller.showStartScreen();
        assertTrue(Phone.waitForScreen(100));
        // select is called only once the home Canvas is the current displayable, not just once the
        // screen id is 100.
        shown(Canvas.class);
        ((HomeHandler) controller.mainHandler).select(702);
        assertTrue("inbox", Phone.waitForScreen(702));
        return shown(List.class);
    }

    @Test
    public void a_placeSentToThisPhoneIsListedUnreadAndItsDetailNavigatesToIt() throws Exception {
        // addStop opens the compose Form (701); the first send, with the number field still empty,
        // must end in the alert the assertion expects.
        controller.addStop(place(32080000));
        assertTrue("compose", Phone.waitForScreen(701));
        shown(Form.class);
        Phone.fire("** 266 out of range");
        assertEquals("no number: refused", "** 72 out of range", alert());
        ((TextField) shown(Form.class).get(0)).setString("5550123");
        Phone.fire("** 266 out of range");
        // The result and the notice of the message's arrival race; the first alert stays alone.
        assertTrue("sent", alert().matches("\\*\\* (69|80) out of range"));

        List list = inbox();
        assertEquals(1, list.size());
        assertTrue("unread", list.getFont(0).isBold());
        // Index 0 is the newest message (test b finds "place 11" there), which here is the only
        // one.
        SmsMessage m = SmsHandler.takeMessages(false)[0];
        assertEquals("+5550123", m.sender);
        assertEquals(32080000, m.item.lat);
        // The message was sent without text, so its text equals the place's label.
        assertEquals("the place's label for an empty text", m.item.getLabel(true), m.text);
        // A second listing shows entry 0 no longer bold: being listed once is enough to mark it
        // read.
        assertTrue("read once listed", !inbox().getFont(0).isBold());

        Phone.fire("** 275 out of range");
        assertTrue("detail", Phone.waitForScreen(703));
        shown(Canvas.class);
        // Waits up to 10 s for the session to have a gpsSource and to finish reopening it; only
        // then is gpsSource replaced by a Receiver.
        for (int i = 0; i < 100 && (controller.session.gpsSource == null || controller.session.gpsReopen); i++) {
            Thread.sleep(100);
        }
        // The Receiver always reports 32100000, 34800000, near the target at 32080000; after the
        // 1.5 s sleep its getCount is 1.
        controller.session.gpsSource = new Receiver(32100000, 34800000);
        Thread.sleep(1500);
        Phone.fire("** 275 out of range");
        // Polls up to 20 s for routeState to reach 2; the assertions then require that endPoint is
        // the very MapItem of the message.
        for (int i = 0; i < 200 && controller.session.routeState < 2; i++) {
            Thread.sleep(100);
        }
        assertSame("navigates to the place", m.item, controller.session.endPoint);
        assertTrue("route loaded", controller.session.routeState >= 2);
        assertTrue("guidance", Phone.waitForScreen(400));
        // Home asks first to end the guidance; yes ends it.
        controller.showStartScreen();
        assertTrue(Phone.waitForScreen(4));
        Phone.fire("** 273 out of range");
        // A routeState of 0 means the answer ended the guidance; the wait allows up to 5 s.
        for (int i = 0; i < 50 && controller.session.routeState != 0; i++) {
            Thread.sleep(100);
        }
        // The yes takes its notice away and shows home.
        assertTrue(Phone.waitForScreen(100));
    }

    /** A GPS receiver with a fix at one position each second, as the guidance thread polls one. */
    static class Receiver implements MapController {
        /**
         * The fix position never changes; start is the construction time from which getCount
         * measures.
         */
        final int lat, lon;
        final long start = System.currentTimeMillis();

        Receiver(int lat, int lon) {
            this.lat = lat;
            this.lon = lon;
        }

        /**
         * Whole seconds since construction, e.g. 2.3 s gives 2, so repeated polls within one
         * second return the same count.
         */
        public int getCount() {
            return (int) ((System.currentTimeMillis() - start) / 1000);
        }

        /**
         * Fills the caller's fix with status 1, the fixed position and the current time, and
         * returns getCount.
         */
        public int hitTest(GpsFix fix) {
            fix.fixStatus = 1;
            fix.latitudeE6 = lat;
            fix.longitudeE6 = lon;
            fix.receivedAt = System.currentTimeMillis();
            return getCount();
        }

        /**
         * Always 1, whatever mode or enable call came before; the four methods below do nothing.
         */
        public int getState() {
            return 1;
        }

        public void setMode(int mode) {}
        public void activate() {}
        public void clear() {}
        public void setEnabled(boolean enabled) {}
    }

    /** Another phone sends places: each shows the notice; the inbox keeps the last ten. */
    @Test
    public void b_inboxKeepsTheTenNewestPlaces() throws Exception {
        // Clears any dialog left by test a before the first notice is awaited.
        controller.cancelDialog(true);
        // Messages sent through this connection arrive with the sender "+5550999", as the last
        // assertion checks.
        MessageConnection other = (MessageConnection) Connector.open("sms://5550999:49995");
        for (int i = 1; i <= 11; i++) {
            BinaryMessage message = (BinaryMessage) other.newMessage(MessageConnection.BINARY_MESSAGE);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            // Each payload carries a distinct place (latitude 32000000 + i) and the text "place
            // i".
            SmsMessage.write(payload, place(32000000 + i), "place " + i, true);
            message.setPayloadData(payload.toByteArray());
            other.send(message);
            // Only the first arrival's notice is read and dismissed; the later ones are left for
            // inbox() in c, which cancels any open dialog first.
            if (i == 1) {
                assertEquals("notice", "** 80 out of range", alert());
            }
        }
        other.close();
        // The loop ends once "place 11" is the newest entry, that is, once all eleven have
        // arrived, or after 5 s.
        for (int i = 0; i < 50 && !"place 11".equals(SmsHandler.takeMessages(false)[0].text); i++) {
            Thread.sleep(100);
        }
        SmsMessage[] messages = SmsHandler.takeMessages(false);
        // Twelve messages came in (a's one plus eleven), and only the ten newest are kept: place
        // 11 down to place 2, so a's message and place 1 are gone.
        assertEquals(10, messages.length);
        assertEquals("place 11", messages[0].text);
        assertEquals("place 2", messages[9].text);
        assertEquals("+5550999", messages[9].sender);
    }

    /** Delete asks first; from the inbox and from the detail, it removes that message only. */
    @Test
    public void c_deleteRemovesTheChosenMessage() throws Exception {
        List list = inbox();
        // Index 1 is "place 10"; the fired command asks on screen 4, and yes returns to the inbox
        // with nine messages left.
        list.setSelectedIndex(1, true);
        Phone.fire("** 162 out of range");
        assertTrue("asks", Phone.waitForScreen(4));
        Phone.fire("** 273 out of range");
        assertTrue(Phone.waitForScreen(702));
        SmsMessage[] messages = SmsHandler.takeMessages(false);
        assertEquals(9, messages.length);
        assertEquals("place 11", messages[0].text);
        assertEquals("place 9", messages[1].text);

        // The detail opens on the selection, still index 1, now "place 9"; deleting it there
        // leaves eight, and index 1 becomes "place 8".
        Phone.fire("** 275 out of range");
        assertTrue("detail", Phone.waitForScreen(703));
        shown(Canvas.class);
        Phone.fire("** 282 out of range");
        assertTrue("asks", Phone.waitForScreen(4));
        Phone.fire("** 273 out of range");
        assertTrue("back in the inbox", Phone.waitForScreen(702));
        messages = SmsHandler.takeMessages(false);
        assertEquals(8, messages.length);
        assertEquals("the selection stayed on the second", "place 8", messages[1].text);
    }

    /** A message whose place could not be read has a detail all the same. */
    @Test
    public void d_detailOfAMessageWithoutAPlacePaints() throws Exception {
        inbox();
        Phone.fire("** 275 out of range");
        assertTrue("detail", Phone.waitForScreen(703));
        shown(Canvas.class);
        // The selected message's place is removed only for the paint into a 240×320 image; finally
        // puts it back for later tests, whatever the paint does.
        SmsMessage m = controller.smsHandler.getSelected();
        MapItem place = m.item;
        m.item = null;
        try {
            Phone.screen().paintContents(Image.createImage(240, 320).getGraphics());
        } finally {
            m.item = place;
        }
    }

    /** A stored inbox cut off inside its first message is read as empty. */
    @Test
    public void e_truncatedStoreReadsAsNoMessages() throws Exception {
        // Empties the store and saves it, so the record written next is the only content of
        // "polaris_sms".
        for (SmsMessage m : SmsHandler.takeMessages(false)) {
            SmsHandler.deleteMessage(m.id);
        }
        SmsHandler.saveToRms();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // The record holds two ints and one UTF string and ends there, inside the first message.
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("place");
        IncaMidlet.rmsStore.deleteRecord("polaris_sms");
        RecordStoreHandle store = IncaMidlet.rmsStore.openRecord("polaris_sms", true);
        store.write(record.toByteArray(), 0, record.size());
        store.flush();
        // needsLoad is private and static; setting it to true makes the next takeMessages read
        // "polaris_sms" again, and for this record it returns null.
        Field needsLoad = SmsHandler.class.getDeclaredField("needsLoad");
        needsLoad.setAccessible(true);
        needsLoad.set(null, true);
        assertNull(SmsHandler.takeMessages(true));
    }

    /** A message whose payload holds no place is listed and kept in the store with the others. */
    @Test
    public void f_messageWithoutAPlaceIsStored() throws Exception {
        MessageConnection other = (MessageConnection) Connector.open("sms://5550999:49995");
        BinaryMessage message = (BinaryMessage) other.newMessage(MessageConnection.BINARY_MESSAGE);
        // A one-byte payload, from which no place can be read.
        message.setPayloadData(new byte[] { 1 });
        other.send(message);
        other.close();
        // After e the store reads as null, so a non-null result means this message has arrived.
        for (int i = 0; i < 50 && SmsHandler.takeMessages(false) == null; i++) {
            Thread.sleep(100);
        }
        // Saving and then forcing a reload checks that exactly this message, place or not, comes
        // back from RMS.
        SmsHandler.saveToRms();
        Field needsLoad = SmsHandler.class.getDeclaredField("needsLoad");
        needsLoad.setAccessible(true);
        needsLoad.set(null, true);
        SmsMessage[] messages = SmsHandler.takeMessages(false);
        assertEquals(1, messages.length);
        assertEquals("+5550999", messages[0].sender);
    }
}
