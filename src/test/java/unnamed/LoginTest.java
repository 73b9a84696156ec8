/*
 * Checks the login that runs at start-up against Phone.server, and the replies the program acts
 * on. The tests run in name order because each one builds on what the previous left: a silent
 * login, a package choice, a session that expires during a request, then a paid account. start
 * opens the phone in a new temporary directory and waits for screen 203. It keeps the controller,
 * and handler 209 cast to LoginForm, for the tests to drive. Entitlements are read from the static
 * flags AppSettings.showHints and AppSettings.showWarnings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The login at every start and the replies the program acts on, against the server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    static AppController controller;
    static LoginForm login;

    @BeforeClass
    public static void start() throws Exception {
        // createTempDirectory makes a new empty folder on each run, so Phone.start begins without
        // earlier resources.
        Phone.start(Files.createTempDirectory("res").toFile(), false);
        assertTrue("the silent login leads to the consent screen", Phone.waitForScreen(203));
        controller = (AppController) App.navigator;
        login = (LoginForm) controller.getHandler(209);
    }

    @Test
    public void a_silentLoginOfUnpaidAccountProceedsWithoutEntitlements() {
        // After the silent login a session name is stored and accountKey is non-zero, yet the
        // unpaid account leaves both entitlement flags off.
        assertNotNull(controller.getDataStore().sessionName);
        assertTrue(AppSettings.accountKey != 0);
        assertFalse(AppSettings.showHints);
        assertFalse(AppSettings.showWarnings);
    }

    @Test
    public void b_packageListThenChoiceGivesNoticeButNoPurchase() throws Exception {
        login.startDefault();
        assertTrue("package list", Phone.waitForScreen(207));
        // The single byte 2 is the package choice; the flow ends at notice screen 205 and both
        // flags stay off.
        login.sendPayload(new byte[] { 2 });
        assertTrue("notice", Phone.waitForScreen(205));
        assertFalse(AppSettings.showHints);
        assertFalse(AppSettings.showWarnings);
    }

    @Test
    public void c_expiredSessionLogsInAgainAndResends() throws Exception {
        // The session name before expiry, compared below to prove the login ran again.
        String before = controller.getDataStore().sessionName;
        Phone.server.expireSessions();
        MapItem place = new AddressItem((byte) 11);
        place.lat = 32080000;
        place.lon = 34780000;
        ((PointDetailScreen) controller.getHandler(102)).show(place, null);
        // The resent request reaches the server with the new session: the place is shown.
        assertTrue("place details", Phone.waitForScreen(102));
        assertFalse(before.equals(controller.getDataStore().sessionName));
    }

    @Test
    public void d_paidAccountGetsBothEntitlements() throws Exception {
        Phone.server.setPaid(true);
        // The dialog left from the previous test is dismissed before the login restarts with the
        // form as its own listener.
        controller.cancelDialog(true);
        login.startWithListener(login);
        // The reply arrives on another thread, so this polls up to 100 × 100 ms = 10 s for
        // showHints.
        for (int i = 0; i < 100 && !AppSettings.showHints; i++) {
            Thread.sleep(100);
        }
        assertTrue(AppSettings.showHints);
        assertTrue(AppSettings.showWarnings);
    }
}
