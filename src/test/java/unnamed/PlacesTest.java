/*
 * Drives the place jobs of the running program through the emulator, using Phone to watch screen
 * ids and fire command labels. The helpers open a home-menu entry, wait for a screen id, pick list
 * rows, fill form fields and read back the rows or the place details. The tests run in name order
 * against one program, so stored state carries from one test to the next: c reads the street and
 * city history that a and b leave, and b sets the country back to Israel for the later address
 * searches. Tests i, j and k build list, screen-stack and ticker objects directly and call them
 * without going through the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The place jobs from the home menu against the server stand-in's place file: address and POI
 * search, place details, favourites, quick navigation and the recent places and searches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlacesTest {
    /**
     * Phone.fire compares these with Command.getLabel() using equals, so each must match a command
     * label exactly; they are kept as given.
     */
    static final String SELECT = "** 275 out of range", SEARCH = "** 265 out of range", BACK = "** 276 out of range",
            START = "** 269 out of range", END = "** 271 out of range", YES = "** 273 out of range";
    /**
     * Set once in start() and shared by every test, since surefire runs the whole class in one
     * MIDlet.
     */
    static AppController controller;
    static HomeHandler home;
    static PointDetailScreen details;

    @BeforeClass
    public static void start() throws Exception {
        controller = Phone.startAtHome();
        // Handler 100 is the screen that Phone.startAtHome waits for as the home menu; open()
        // selects its entries through it.
        home = (HomeHandler) controller.getHandler(100);
        // Tests read title and point from this handler after waiting for screen 102.
        details = (PointDetailScreen) controller.getHandler(102);
    }

    /**
     * Fails with the id actually shown. The extra 200 ms gives the displayable time to catch up
     * with the id, which can lag behind it.
     */
    static void waitFor(int id) throws Exception {
        assertTrue("screen " + id + ", not " + Phone.screenId(), Phone.waitForScreen(id));
        Thread.sleep(200);
    }

    /** Opens a home-menu entry as the home menu does. */
    static void open(int entry, int screen) throws Exception {
        // Closes any dialog a previous step left open, such as screen 2, before asking for the
        // start screen.
        controller.cancelDialog(true);
        controller.showStartScreen();
        // With a route on, the home menu first asks to end it.
        for (int i = 0; i < 100 && Phone.screenId() != 100; i++) {
            Thread.sleep(100);
            if (Phone.screenId() == 4) {
                Phone.fire(YES);
            }
        }
        waitFor(100);
        // The entry id and the screen it leads to need not match: open(601, 600) lands on the
        // place picker, 600.
        home.select(entry);
        waitFor(screen);
    }

    /**
     * Holds only while the current displayable is an lcdui List; on any other screen the cast
     * throws.
     */
    static String[] rows() {
        List list = (List) Phone.current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /**
     * The row is selected first so that the command fired next acts on that row.
     */
    static void choose(int row, String label) throws Exception {
        ((List) Phone.current()).setSelectedIndex(row, true);
        Phone.fire(label);
    }

    /** The n-th item of a class on the current form. */
    static Item item(Class<?> type, int n) {
        Form form = (Form) Phone.current();
        for (int i = 0; i < form.size(); i++) {
            // n is post-decremented only on a match. For n = 1 the first TextField tests 1 == 0
            // and leaves n at 0; the second then tests 0 == 0 and is returned. With fewer matches
            // the method returns null.
            if (type.isInstance(form.get(i)) && n-- == 0) {
                return form.get(i);
            }
        }
        return null;
    }

    /** On the address form: fills the text fields in order and searches; returns the rows found. */
    static String[] search(String... fields) throws Exception {
        // Three values fill three fields, as on the form reached from picker row 1 in test a.
        for (int i = 0; i < fields.length; i++) {
            ((TextField) item(TextField.class, i)).setString(fields[i]);
        }
        Phone.fire(SEARCH);
        waitFor(602);
        return rows();
    }

    /** From the place picker (600): the first place found by an address search. */
    static void pickAddress(String street, String city) throws Exception {
        // Picker row 0 leads to the address form. After the first result is chosen, control
        // returns to whatever opened the picker, and the caller waits for that screen.
        waitFor(600);
        choose(0, SELECT);
        waitFor(601);
        search(street, city);
        choose(0, SELECT);
    }

    @Test
    public void a_addressSearchFindsHouseStreetAndIntersectionAndOpensThePlace() throws Exception {
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        ChoiceGroup country = (ChoiceGroup) item(ChoiceGroup.class, 0);
        assertEquals("Israel", country.getString(country.getSelectedIndex()));
        // BACK from the results list returns to the form 601, ready for the next search.
        assertArrayEquals(new String[] { "Herzl 12, Tel Aviv" }, search("Herzl 12", "Tel Aviv"));
        Phone.fire(BACK);
        waitFor(601);
        assertArrayEquals(new String[] { "Rothschild, Tel Aviv" }, search("Roth", ""));
        choose(0, SELECT);
        waitFor(102);
        assertEquals("Rothschild, Tel Aviv", details.title);
        assertEquals(32066250, details.point.lat);
        assertEquals(34774250, details.point.lon);

        open(601, 600);
        choose(1, SELECT);
        waitFor(601);
        assertArrayEquals(new String[] { "Rothschild & Allenby, Tel Aviv" }, search("allenby", "rothschild", ""));

        // 22 streets found: 20 on the first page, 2 on the next.
        Phone.fire(BACK);
        // Two BACKs leave the results and then the form before the home menu is reopened.
        waitFor(601);
        Phone.fire(BACK);
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        assertEquals(20, search("ha", "Givatayim").length);
        assertEquals("HaShaked, Givatayim", rows()[0]);
        // Page changes happen asynchronously, so waitForRows polls for the new row count instead
        // of reading rows() at once.
        Phone.fire("** 279 out of range");
        assertTrue(waitForRows(2));
        assertArrayEquals(new String[] { "HaYasmin, Givatayim", "HaLilach, Givatayim" }, rows());
        Phone.fire("** 283 out of range");
        assertTrue(waitForRows(20));
        assertEquals("HaShaked, Givatayim", rows()[0]);
    }

    static boolean waitForRows(int count) throws Exception {
        // Polls for up to 10 s until the results list is shown with exactly count rows, then
        // checks once more for the return value.
        for (int i = 0; i < 100 && !(Phone.screenId() == 602 && rows().length == count); i++) {
            Thread.sleep(100);
        }
        return Phone.screenId() == 602 && rows().length == count;
    }

    @Test
    public void b_emptyStreetIsRefusedAndNoMatchGivesTheEmptyList() throws Exception {
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        ((TextField) item(TextField.class, 0)).setString(" ");
        Phone.fire(SEARCH);
        waitFor(2);
        controller.cancelDialog(true);
        waitFor(601);
        // No match gives a list with a single row carrying this label, not a list with no rows.
        assertArrayEquals(new String[] { "** 240 out of range" }, search("Nowhere", ""));
        // A number outside the street's range and a country without the street find nothing either.
        Phone.fire(BACK);
        waitFor(601);
        assertArrayEquals(new String[] { "** 240 out of range" }, search("Herzl 999", ""));
        Phone.fire(BACK);
        waitFor(601);
        // Germany is only picked after Europe, because pickCountry re-reads choice 0 each time and
        // the entries it holds depend on the last choice made.
        pickCountry("Europe");
        pickCountry("Germany");
        assertArrayEquals(new String[] { "** 240 out of range" }, search("Herzl 12", ""));

        // The country last used is the one offered next time.
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        ChoiceGroup country = (ChoiceGroup) item(ChoiceGroup.class, 0);
        assertEquals("Germany", country.getString(country.getSelectedIndex()));
        // Sets Israel back so that the later tests search Israeli addresses.
        pickCountry("Middle East");
        pickCountry("Israel");
    }

    /**
     * If name is absent the selection stays as it was, but the form is still told.
     * setSelectedIndex does not call the ItemStateListener by itself in MIDP, so itemStateChanged
     * is called here as a user's change would call it.
     */
    static void pickCountry(String name) {
        ChoiceGroup country = (ChoiceGroup) item(ChoiceGroup.class, 0);
        for (int i = 0; i < country.size(); i++) {
            if (country.getString(i).equals(name)) {
                country.setSelectedIndex(i, true);
            }
        }
        ((AddressSearchForm) Phone.current()).itemStateChanged(country);
    }

    @Test
    public void c_recentSearchesAndPlacesAreOffered() throws Exception {
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        // Choice 1 holds the street history: index 1 is the "Herzl 12" searched in test a, and
        // picking index 5 copies "Roth" into the street field.
        ChoiceGroup streets = (ChoiceGroup) item(ChoiceGroup.class, 1);
        assertEquals("Herzl 12", streets.getString(1));
        streets.setSelectedIndex(5, true);
        ((AddressSearchForm) Phone.current()).itemStateChanged(streets);
        assertEquals("Roth", ((TextField) item(TextField.class, 0)).getString());
        ChoiceGroup cities = (ChoiceGroup) item(ChoiceGroup.class, 2);
        assertEquals("Givatayim", cities.getString(1));

        open(601, 600);
        // Picker row 4 goes straight to a results list holding the place test a opened.
        choose(4, SELECT);
        waitFor(602);
        assertArrayEquals(new String[] { "Rothschild, Tel Aviv" }, rows());
    }

    @Test
    public void d_poiSearchAroundAChosenPlaceInPages() throws Exception {
        // The POI form opens on screen 610, the same id as its home-menu entry.
        open(610, 610);
        // The root of the category tree is not a category to search.
        Phone.fire(SEARCH);
        waitFor(2);
        controller.cancelDialog(true);
        waitFor(610);
        // Row 1 is "Food", per the category list that poiCategory checks.
        poiCategory(1);
        Phone.fire("** 243 out of range");
        pickAddress("Rothschild 20", "Tel Aviv");
        waitFor(610);
        // The form's first item is labelled with the place chosen in the picker.
        assertEquals("Rothschild 20, Tel Aviv", item(Item.class, 0).getLabel());
        Phone.fire(SEARCH);
        waitFor(612);
        // The title reads first-last / total: 20 of the 22 results on page one, and 21-22 on the
        // next.
        assertEquals("1-20 / 22", Phone.current().getTitle());
        assertEquals("Cafe Rothschild, Tel Aviv", rows()[0]);
        Phone.fire("** 279 out of range");
        assertTrue(waitForTitle("21-22 / 22"));
        assertArrayEquals(new String[] { "Herzl Kebab, Ramat Gan", "Bistro Jabotinsky, Ramat Gan" }, rows());
        Phone.fire("** 283 out of range");
        assertTrue(waitForTitle("1-20 / 22"));
        choose(1, SELECT);
        waitFor(102);
        assertEquals("Herzl Bakery", details.title);

        // Another category and a name give their own results; the name is offered next time.
        Phone.fire(BACK);
        waitFor(612);
        Phone.fire(BACK);
        waitFor(610);
        poiCategory(0);
        Phone.fire(SEARCH);
        assertTrue(waitForTitle("1-3 / 3"));
        assertArrayEquals(new String[] { "Sonol Herzl, Tel Aviv", "Paz Ibn Gabirol, Tel Aviv", "Delek Jabotinsky, Ramat Gan" },
                rows());
        Phone.fire(BACK);
        waitFor(610);
        poiCategory(1);
        ((TextField) item(TextField.class, 0)).setString("cafe");
        Phone.fire(SEARCH);
        assertTrue(waitForTitle("1-5 / 5"));
        assertEquals("Cafe Rothschild, Tel Aviv", rows()[0]);
        Phone.fire(BACK);
        waitFor(610);
        assertEquals("cafe", ((ChoiceGroup) item(ChoiceGroup.class, 0)).getString(1));

        // Around the current position, given by a GPS fix that stays new for a minute.
        GpsFix fix = controller.session.currentFix;
        // E6 coordinates are millionths of a degree, so 32088000 is 32.088°. receivedAt is set a
        // minute ahead so the fix still counts as new during the search.
        fix.receivedAt = System.currentTimeMillis() + 60000;
        fix.fixStatus = 1;
        fix.latitudeE6 = 32088000;
        fix.longitudeE6 = 34815000;
        open(610, 610);
        poiCategory(0);
        Phone.fire(SEARCH);
        waitFor(612);
        assertEquals("Delek Jabotinsky, Ramat Gan", rows()[0]);
        // Resets the fix age so later searches no longer run around this position.
        fix.receivedAt = 0;
    }

    /**
     * Checks the whole category list each time it opens, then picks the row and waits to be back
     * on the form.
     */
    static void poiCategory(int row) throws Exception {
        Phone.fire("** 242 out of range");
        waitFor(611);
        assertArrayEquals(new String[] { "Fuel", "Food", "Parking", "Hotels" }, rows());
        choose(row, SELECT);
        waitFor(610);
    }

    static boolean waitForTitle(String title) throws Exception {
        // Polls the title for up to 10 s, waits 200 ms for the rows to follow, and returns whether
        // the title matches.
        for (int i = 0; i < 100 && !title.equals(Phone.current().getTitle()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return title.equals(Phone.current().getTitle());
    }

    @Test
    public void e_placeDetailsActionsReachTheirHandlers() throws Exception {
        // A point given by coordinates only is named by the server's nearest place.
        MapItem point = new AddressItem((byte) 11);
        point.lat = 32060000;
        point.lon = 34772000;
        details.show(point, home);
        waitFor(102);
        assertEquals("Herzl 44, Tel Aviv", details.title);
        // With no place near, the bare coordinates.
        point.lat = 31000000;
        // Leaving screen 102 first makes the next waitFor(102) wait for the new details rather
        // than pass on the old screen. Only lat changed; lon is still 34772000.
        controller.showStartScreen();
        waitFor(100);
        details.show(point, home);
        waitFor(102);
        assertEquals(11, details.point.type);
        assertEquals(31000000, details.point.lat);

        // Call: the number is put up to dial.
        findPoi();
        Phone.fire("** 287 out of range");
        // The dialled number comes up as an lcdui TextBox; this waits up to 5 s for it.
        for (int i = 0; i < 50 && !(Phone.current() instanceof javax.microedition.lcdui.TextBox); i++) {
            Thread.sleep(100);
        }
        assertEquals("035552003", ((javax.microedition.lcdui.TextBox) Phone.current()).getString());

        MapItem bakery = findPoi();
        Phone.fire(START);
        waitFor(300);
        // The session keeps the very object shown in the details, not a copy. Planner row 0 is the
        // start and row 1 the end.
        assertSame(bakery, controller.session.startPoint);
        assertEquals("Herzl Bakery, Tel Aviv", rows()[0]);
        findPoi();
        Phone.fire(END);
        waitFor(300);
        assertEquals("Herzl Bakery, Tel Aviv", rows()[1]);

        // Places near this one.
        findPoi();
        Phone.fire("** 268 out of range");
        waitFor(610);
        assertEquals("Herzl Bakery, Tel Aviv", item(Item.class, 0).getLabel());
        // Send by SMS.
        findPoi();
        Phone.fire("** 266 out of range");
        waitFor(701);
        // On the map.
        findPoi();
        Phone.fire("** 286 out of range");
        waitFor(499);
    }

    @Test
    public void f_favouritesAddEditReplaceDeleteAndRoute() throws Exception {
        open(650, 650);
        // Relies on no favourite being stored before this test.
        assertEquals(0, rows().length);
        addFavourite("Dizengoff 50", "Beach");
        waitFor(650);
        addFavourite("Ibn Gabirol 60", "Work");
        waitFor(650);
        assertArrayEquals(new String[] { "Beach", "Work" }, rows());
        // This command on row 1 opens the edit form 651 for "Work".
        choose(1, "** 252 out of range");
        waitFor(651);
        TextField name = (TextField) item(TextField.class, 0);
        assertEquals("Work", name.getString());
        // Renamed, the favourite moves to its sorted place, stored once.
        name.setString("Attic");
        Phone.fire("** 157 out of range");
        waitFor(650);
        assertArrayEquals(new String[] { "Attic", "Beach" }, rows());

        // A new place under a name in use replaces that favourite once confirmed.
        addFavourite("Herzl 12", "Beach");
        // Screen 4 asks before the favourite named "Beach" is overwritten. After YES, sorted index
        // 1 is that favourite, now holding the Herzl place.
        waitFor(4);
        Phone.fire(YES);
        waitFor(650);
        assertArrayEquals(new String[] { "Attic", "Beach" }, rows());
        assertEquals("Herzl", AddressBook.getEntry(1).data.label);

        // Deleting needs the same yes on screen 4.
        choose(0, "** 162 out of range");
        waitFor(4);
        Phone.fire(YES);
        waitFor(650);
        assertArrayEquals(new String[] { "Beach" }, rows());

        // END on a favourite puts it in planner row 1, the destination.
        choose(0, END);
        waitFor(300);
        assertEquals("Beach", rows()[1]);

        // A place found is saved as a favourite, or made the start, from the results.
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        search("Katznelson 10", "");
        // Saving a favourite from the results returns to the results list 602. In sorted order
        // "Park" follows "Beach", so it is entry 1.
        choose(0, "** 241 out of range");
        waitFor(651);
        ((TextField) item(TextField.class, 0)).setString("Park");
        Phone.fire("** 157 out of range");
        waitFor(602);
        assertEquals("Park", AddressBook.getEntry(1).name);
        choose(0, START);
        waitFor(300);
        assertEquals("Katznelson 10, Givatayim", rows()[0]);

        // At most 100 favourites.
        for (int i = 1; i < 100; i++) {
            AddressBookEntry entry = new AddressBookEntry();
            entry.name = "Z" + i;
            entry.data = AddressBook.getEntry(0).data;
            AddressBook.insertEntry(entry);
        }
        open(650, 650);
        Phone.fire("** 251 out of range");
        waitFor(2);
        // Removes from index 1 until only entry 0, "Beach" by sorted order, remains.
        while (AddressBook.getEntries().length > 1) {
            AddressBook.removeEntry(1);
        }
    }

    /**
     * The picker shows 5 rows here. The city is left empty. Callers wait for 650, or for screen 4
     * when the name is already in use.
     */
    static void addFavourite(String street, String name) throws Exception {
        Phone.fire("** 251 out of range");
        waitFor(600);
        assertEquals(5, rows().length);
        pickAddress(street, "");
        waitFor(651);
        ((TextField) item(TextField.class, 0)).setString(name);
        Phone.fire("** 157 out of range");
    }

    @Test
    public void g_quickNavigationSetUseAndClear() throws Exception {
        open(103, 103);
        // An empty slot shows this label as its row.
        assertEquals("** 175 out of range", rows()[0]);
        choose(0, "** 161 out of range");
        pickAddress("Jabotinsky", "");
        waitFor(103);
        assertEquals("Jabotinsky, Ramat Gan", rows()[0]);
        // Going there routes to it.
        choose(0, SELECT);
        // Selecting the set slot leaves screen 103 to route there; the loop waits up to 10 s for
        // that before the session's endPoint is read.
        for (int i = 0; i < 100 && Phone.screenId() == 103; i++) {
            Thread.sleep(100);
        }
        assertEquals("Jabotinsky, Ramat Gan", controller.session.endPoint.getDisplayText(false));

        open(103, 103);
        choose(0, "** 162 out of range");
        waitFor(4);
        Phone.fire(YES);
        waitFor(103);
        assertEquals("** 175 out of range", rows()[0]);
        // An empty slot asks for a place.
        choose(0, SELECT);
        waitFor(600);

        // The POI categories and countries freed for the route are read again.
        open(610, 610);
        // Test row 3 reads the whole category list again through poiCategory's assert.
        poiCategory(3);
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        pickCountry("Europe");
        pickCountry("Germany");
        pickCountry("Middle East");
        // After Middle East is picked, Israel is entry 3 of the choice.
        assertEquals("Israel", ((ChoiceGroup) item(ChoiceGroup.class, 0)).getString(3));
    }

    /** The details of the first food place near Herzl 30, Tel Aviv. */
    static MapItem findPoi() throws Exception {
        // Returns details.point, the object that test e compares with the session's startPoint.
        open(610, 610);
        poiCategory(1);
        Phone.fire("** 243 out of range");
        pickAddress("Herzl 30", "");
        waitFor(610);
        Phone.fire(SEARCH);
        waitFor(612);
        choose(0, SELECT);
        waitFor(102);
        return details.point;
    }

    static void assertArrayEquals(String[] expected, String[] actual) {
        // The message is the actual array as text, so a failure shows every row found.
        org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(actual), expected, actual);
    }

    /** A place reply cut short shows the error, not a half-read place. */
    @Test
    public void h_truncatedPlaceReplyShowsTheError() throws Exception {
        controller.cancelDialog(true);
        // A reply of type 14 with a one-byte body must end on screen 2; the dialog is then closed
        // for the tests that follow.
        details.onData(null, (byte) 14, new byte[] { 11 });
        waitFor(2);
        controller.cancelDialog(true);
    }

    /** A list of rows 20 high at the top of the screen, counting releases. */
    static class Rows extends ListScreen {
        int releases;

        Rows(int count) {
            // Row i covers x 0-100 and y 20*i to 20*i+19 and carries index i.
            super(999, false, "rows");
            for (int i = 0; i < count; i++) {
                addItem(new ScreenItem(0, 20 * i, 100, 20 * i + 19, i));
            }
        }

        public void onItemPressed(ScreenItem item, int index, int x, int y) {}
        public void onItemReleased(ScreenItem item, int index, int x, int y) {
            // Only releases are counted; the other callbacks do nothing.
            releases++;
        }
        public void onItemDragged(ScreenItem item, int index, int x, int y) {}
        public void onItemDeselected(ScreenItem item, int index) {}
        public void onSelectionChanged(int oldIndex, int newIndex, boolean isDrag) {}
    }

    @Test
    public void i_listStepsBackOverHiddenRowsAndReleasesOnlyAPressedRow() throws Exception {
        final Rows hidden = new Rows(0);
        // A list with two hidden rows and nothing to stop on.
        for (int i = 0; i < 2; i++) {
            ScreenItem row = new ScreenItem();
            row.hidden = true;
            hidden.addItem(row);
        }
        // moveSelection runs on its own daemon thread and join waits at most 3 s, so a step that
        // never ends fails the assertion rather than hanging the run.
        Thread up = new Thread() {
            public void run() {
                hidden.moveSelection(false);
            }
        };
        up.setDaemon(true);
        up.start();
        up.join(3000);
        assertFalse("stepping back ends", up.isAlive());

        Rows rows = new Rows(1);
        // A press and release at (10, 10), inside row 0, count one release.
        rows.pointerPressed(10, 10);
        rows.pointerReleased(10, 10);
        // A press on empty space, released over the row, is no press of the row.
        rows.pointerPressed(10, 100);
        rows.pointerReleased(10, 10);
        assertEquals(1, rows.releases);
    }

    /** A screen with that id; its children, when given, make a cycle; attachChild is recorded. */
    static ScreenNode node(final int id, final java.util.List<ScreenNode> attached, final ScreenNode... children) {
        // A dynamic proxy: getChildren gives null when no children are passed, equals compares
        // identity, and every other method returns null.
        return (ScreenNode) Proxy.newProxyInstance(ScreenNode.class.getClassLoader(), new Class<?>[] { ScreenNode.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getIndex": return id;
                    case "getChildren": return children.length == 0 ? null : children;
                    case "attachChild": attached.add((ScreenNode) args[0]); return null;
                    case "equals": return proxy == args[0];
                    default: return null;
                    }
                });
    }

    @Test
    public void j_screenStackKeepsTheLockedTopAndEachScreensCycle() throws Exception {
        // The constructor is private, so it is opened by reflection and given the running MIDlet.
        Constructor<ScreenManager> make = ScreenManager.class.getDeclaredConstructor(MIDlet.class);
        make.setAccessible(true);
        ScreenManager stack = make.newInstance((MIDlet) controller.host.midlet);
        java.util.List<ScreenNode> attached = new ArrayList<ScreenNode>();
        // b's first child has b's own id 2; next, with id 3, follows it.
        ScreenNode a = node(1, attached), next = node(3, attached), b = node(2, attached, node(2, attached), next);
        // Locked, a screen shown on an empty stack is kept; the next goes below it.
        stack.setNavigationLocked(true);
        stack.showScreen(a);
        stack.showScreen(b);
        // Asking for two when one lies below the kept top gives null. The next line shows that b
        // is still there to pop.
        assertNull("no more than lie below the kept top", stack.popScreens(2));
        assertSame(b, stack.popScreens(1));
        stack.setNavigationLocked(false);
        assertSame(a, stack.popScreens(1));

        // Cleared, then b below a: with a gone, b cycles to its next screen.
        stack.pushScreen(a);
        stack.clearScreens();
        stack.pushScreen(a);
        stack.setNavigationLocked(true);
        stack.showScreen(b);
        stack.setNavigationLocked(false);
        stack.popScreens(1);
        // attachChild is called once, for next, the child after the one that shares b's id.
        stack.cycleScreen(true);
        assertEquals(1, attached.size());
        assertSame(next, attached.get(0));
    }

    @Test
    public void k_tickerLabelFiresOnAReleaseAfterAPressOnIt() throws Exception {
        // A one-element array so the lambda can increment the count.
        final int[] toggles = { 0 };
        TickerBar bar = new TickerBar();
        IconTextRow row = new IconTextRow(50, 0, 0, null, true, "OK".toCharArray(), -1);
        row.place(0, 0);
        row.place(row.height, -12);
        bar.setupLabel(enabled -> toggles[0]++, 0, 0, 100, row);
        bar.attach(new ScreenCanvas());
        // A press and then a release at (10, 5), inside the label set up over x 0-100, fire the
        // listener once; detach comes before the count is checked.
        bar.handlePointer(10, 5, true);
        bar.handlePointer(10, 5, false);
        bar.detach();
        assertEquals(1, toggles[0]);
    }
}
