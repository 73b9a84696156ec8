/*
 * Builds the address search view for the owner's mode: mode 1 adds a second street field, and the
 * search command passes the typed street, city and, for mode 1, second street to the owner's
 * submitAddress. The country popup mirrors the owner's name and flag lists. Picks above the null
 * divider change the region and rebuild the popup; picks below it set the country. Changes are
 * first offered to takeRecent for the recent streets and cities, and the popup is looked at only
 * when neither reports them handled.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Address search form: the country, then street and city, or for an intersection the two streets
 * and the city. The country list starts with the other regions and a divider; picking a region
 * lists that region's countries instead. The recent streets and cities are offered under their fields.
 */
public class AddressSearchForm extends PlaceForm
{
    private AddressScreen owner;
    /**
     * Read once from the owner's mode at construction, so the set of fields never changes
     * afterwards.
     */
    private int kind;
    private ChoiceGroup countryChoice;
    /**
     * Names behind the popup rows, index for index. It is null when the owner has none, and then
     * country picks are ignored.
     */
    private String[] countryNames;
    private StringItem placeItem;
    private TextField streetField;
    private TextField secondStreetField;
    private TextField cityField;
    private ChoiceGroup recentStreets;
    private ChoiceGroup recentCities;
    private Command searchCommand;

    public AddressSearchForm(int id, Screen owner)
    {
        super(id, null);
        this.owner = (AddressScreen) owner;
        this.kind = this.owner.mode;
        this.setTitle(this.owner.getLabel(this.kind));
        this.countryChoice = new ChoiceGroup(StringPool.getString(190), Choice.POPUP);
        this.append(this.countryChoice);
        MapItem chosen = this.owner.chosenAddress;
        // The chosen place is shown only if the owner already has one when the view is built.
        if (chosen != null)
        {
            this.placeItem = new StringItem(null, chosen.getDisplayText(false));
            this.append(this.placeItem);
        }
        this.streetField = new TextField(StringPool.getString(192), "", 100, TextField.ANY);
        this.append(this.streetField);
        if (this.kind == 1)
        {
            this.secondStreetField = new TextField(StringPool.getString(196), "", 100, TextField.ANY);
            this.append(this.secondStreetField);
        }
        this.cityField = new TextField(StringPool.getString(194), "", 100, TextField.ANY);
        this.append(this.cityField);
        // The returned groups are kept so that itemStateChanged can tell which one changed.
        this.recentStreets = this.showRecent(null, this.owner.getRegions(false), this.streetField);
        this.recentCities = this.showRecent(null, this.owner.getRegions(true), this.cityField);
        this.searchCommand = App.searchCommand;
        this.addCommand(this.searchCommand);
        this.addCommand(App.backCommand);
        this.loadCountries();
    }

    /**
     * The typed text stays while the view is open; only the country list is read again.
     */
    public void load()
    {
        this.loadCountries();
    }

    /**
     * A null name is the divider between the other regions and this region's countries.
     */
    private void loadCountries()
    {
        String[] names = this.owner.getCountryNames();
        Image[] flags = this.owner.getCountryFlags();
        // The popup is cleared before the null check, so a missing name list leaves it empty.
        this.countryChoice.deleteAll();
        this.countryNames = names;
        if (names == null)
        {
            return;
        }
        for (int i = 0; i < names.length; i++)
        {
            // A missing flag array, or one shorter than the names, gives those rows no image.
            Image flag = (flags != null && i < flags.length) ? flags[i] : null;
            this.countryChoice.append((names[i] == null) ? "----" : names[i], flag);
        }
        int index = this.owner.getCountryIndex();
        // An owner index outside the list keeps the popup's default selection.
        if (index >= 0 && index < names.length)
        {
            this.countryChoice.setSelectedIndex(index, true);
        }
    }

    /**
     * Returns the first null name, or -1 when there is none; with -1 every pick counts as a
     * country.
     */
    private int dividerIndex()
    {
        for (int i = 0; i < this.countryNames.length; i++)
        {
            if (this.countryNames[i] == null)
            {
                return i;
            }
        }
        return -1;
    }

    public void itemStateChanged(Item item)
    {
        if (this.takeRecent(item, this.recentStreets, this.streetField)
                || this.takeRecent(item, this.recentCities, this.cityField))
        {
            return;
        }
        if (item != this.countryChoice || this.countryNames == null)
        {
            return;
        }
        int index = this.countryChoice.getSelectedIndex();
        // Guards against -1 (nothing selected) and against a popup that no longer matches
        // countryNames.
        if (index < 0 || index >= this.countryNames.length)
        {
            return;
        }
        int divider = this.dividerIndex();
        // With rows A, B, divider, C: index 1 is under divider 2, so the region becomes B; index 3
        // sets country C.
        if (index < divider)
        {
            this.owner.setRegion(this.countryNames[index]);
            this.loadCountries();
        }
        else if (index > divider)
        {
            this.owner.setCountry(this.countryNames[index]);
        }
        else
        {
            // Picking the divider row only rebuilds the popup, which puts the selection back on
            // the owner's index.
            this.loadCountries();
        }
    }

    /**
     * An intersection sends its second street in place of a postal code.
     */
    public void onCommand(Command command)
    {
        if (command == this.searchCommand)
        {
            String street = this.streetField.getString();
            String city = this.cityField.getString();
            if (this.kind == 1)
            {
                this.owner.submitAddress(street, city, "", this.secondStreetField.getString(), "");
            }
            else
            {
                this.owner.submitAddress(street, city, "", "", "");
            }
        }
        else if (command == App.backCommand)
        {
            // Back leaves without searching; the typed text is not passed anywhere.
            this.owner.leaveScreen();
        }
    }
}
