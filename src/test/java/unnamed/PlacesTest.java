package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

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
    static final String SELECT = "** 275 out of range", SEARCH = "** 265 out of range", BACK = "** 276 out of range",
            START = "** 269 out of range", END = "** 271 out of range", YES = "** 273 out of range";
    static AppController controller;
    static CoverHandler home;
    static PointDetailScreen details;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(Files.createTempDirectory("res").toFile(), false);
        assertTrue(Phone.waitForScreen(203));
        Phone.fire("** 501 out of range");
        assertTrue(Phone.waitForScreen(100));
        controller = (AppController) App.navigator;
        home = (CoverHandler) controller.getHandler(100);
        details = (PointDetailScreen) controller.getHandler(102);
    }

    static void waitFor(int id) throws Exception {
        assertTrue("screen " + id + ", not " + Phone.screenId(), Phone.waitForScreen(id));
        Thread.sleep(200);
    }

    /** Opens a home-menu entry as the home menu does. */
    static void open(int entry, int screen) throws Exception {
        controller.showStartScreen();
        waitFor(100);
        home.select(entry);
        waitFor(screen);
    }

    static String[] rows() {
        List list = (List) Phone.current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    static void choose(int row, String label) throws Exception {
        ((List) Phone.current()).setSelectedIndex(row, true);
        Phone.fire(label);
    }

    /** The n-th item of a class on the current form. */
    static Item item(Class<?> type, int n) {
        Form form = (Form) Phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (type.isInstance(form.get(i)) && n-- == 0) {
                return form.get(i);
            }
        }
        return null;
    }

    /** On the address form: fills the text fields in order and searches; returns the rows found. */
    static String[] search(String... fields) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            ((TextField) item(TextField.class, i)).setString(fields[i]);
        }
        Phone.fire(SEARCH);
        waitFor(602);
        return rows();
    }

    /** From the place picker (600): the first place found by an address search. */
    static void pickAddress(String street, String city) throws Exception {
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
        assertArrayEquals(new String[] { "** 240 out of range" }, search("Nowhere", ""));
        // A number outside the street's range and a country without the street find nothing either.
        Phone.fire(BACK);
        waitFor(601);
        assertArrayEquals(new String[] { "** 240 out of range" }, search("Herzl 999", ""));
        Phone.fire(BACK);
        waitFor(601);
        pickCountry("Europe");
        pickCountry("Germany");
        assertArrayEquals(new String[] { "** 240 out of range" }, search("Herzl 12", ""));

        // The country last used is the one offered next time.
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        ChoiceGroup country = (ChoiceGroup) item(ChoiceGroup.class, 0);
        assertEquals("Germany", country.getString(country.getSelectedIndex()));
        pickCountry("Middle East");
        pickCountry("Israel");
    }

    static void pickCountry(String name) {
        ChoiceGroup country = (ChoiceGroup) item(ChoiceGroup.class, 0);
        for (int i = 0; i < country.size(); i++) {
            if (country.getString(i).equals(name)) {
                country.setSelectedIndex(i, true);
            }
        }
        ((Screen601) Phone.current()).itemStateChanged(country);
    }

    @Test
    public void c_recentSearchesAndPlacesAreOffered() throws Exception {
        open(601, 600);
        choose(0, SELECT);
        waitFor(601);
        ChoiceGroup streets = (ChoiceGroup) item(ChoiceGroup.class, 1);
        assertEquals("Herzl 12", streets.getString(1));
        streets.setSelectedIndex(5, true);
        ((Screen601) Phone.current()).itemStateChanged(streets);
        assertEquals("Roth", ((TextField) item(TextField.class, 0)).getString());
        ChoiceGroup cities = (ChoiceGroup) item(ChoiceGroup.class, 2);
        assertEquals("Tel Aviv", cities.getString(1));

        open(601, 600);
        choose(4, SELECT);
        waitFor(602);
        assertArrayEquals(new String[] { "Rothschild, Tel Aviv" }, rows());
    }

    static void assertArrayEquals(String[] expected, String[] actual) {
        org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(actual), expected, actual);
    }
}
