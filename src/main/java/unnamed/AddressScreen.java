/*
 * Drives an address search: static state shared by every instance holds the country list for one
 * region, the chosen country and its list index, and submitAddress turns the typed fields into an
 * AddressSearchRequest whose 20-entry pages arrive in onData and are shown as results.
 * updateCountry picks the country from the last saved search code, falls back to a fixed code and
 * then to the store's first country, and either rebuilds the list through loadCountries when the
 * region differs or just moves countryIndex. A stack of up to four ItemSet receivers, filled by
 * start and push, decides where a chosen result goes: a capacity-1 receiver gets a route shown,
 * any other gets the item added.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public class AddressScreen extends Screen implements ServerResponseListener,
		ToggleListener {

	/**
	 * save forces the chosen code to be stored as the last search; it is also turned on whenever
	 * the stored code had no country in the store and a fallback was taken.
	 */
	public static final void updateCountry(boolean save) {

		Country defaultCountry = null;
		String defaultRegion = null;
		String defaultCountryName = null;

		// The last search holds a country code; with none, the fixed default code is tried first.
		String defaultCountryCode = LocationHistory.getLastSearch();
		if (defaultCountryCode == null) {
			defaultCountryCode = "IL--";
		}

		CountryList store = DataLoaders.getInstance().getStore();

		if (store != null) {
			defaultCountry = store.getCountry(defaultCountryCode);
		}
		// Fallback order: the stored code, then the fixed default code, then the first country the
		// store lists; if all give null the method logs and returns with every static unchanged.
		if (defaultCountry == null) {
			if (store != null) {
				save = true;
				defaultCountryCode = "IL--";
				defaultCountry = store.getCountry("IL--");
				if (defaultCountry == null) {
					Country[] countries = store.getCountries();
					if (countries != null) {
						defaultCountryCode = countries[0].getCode();
						defaultCountry = store.getCountry(defaultCountryCode);
					}
				}
			}
		}

		if (defaultCountry == null) {
			Log.log("AddressHandler: unable tos set country "
					+ defaultCountryCode);
			return;
		}

		// is the country already on the list?
		defaultRegion = defaultCountry.getRegion();
		// A null region or no list built yet always rebuilds; lastCountry is set first because
		// loadCountries reads it to reselect that same country in the new list.
		if (defaultRegion == null || lastRegion == null
				|| !lastRegion.equals(defaultRegion)) {
			lastCountry = defaultCountryCode;
			loadCountries(defaultRegion);
		} else if (!defaultCountryCode.equals(lastCountry)) {
			// region found in existing list. find country:
			Country country = store.getCountry(defaultCountryCode);
			defaultCountryName = country.getName();
			// The search starts at regionOffset so the region names and the null separator ahead
			// of the countries are skipped; an unmatched name leaves countryIndex at its old
			// value.
			for (int i = regionOffset; i < countryNames.length; i++) {
				if (defaultCountryName.equals(countryNames[i])) {
					countryIndex = i;
					break;
				}
			}
			lastCountry = defaultCountryCode;
			AddressScreen.country = country;
		}
		// lastCountry is saved rather than defaultCountryCode, so after a rebuild the code
		// loadCountries settled on is what gets stored.
		if (save) {
			LocationHistory.setLastSearch(lastCountry);
		}
	}

	/**
	 * The country is recomputed, without saving, only when LocationHistory reports the item as
	 * added.
	 */
	public static final void onLocationChanged(MapItem item) {
		if (LocationHistory.addLocation(item)) {
			AddressScreen.updateCountry(false);
		}
	}

	/**
	 * Rebuilds countryNames and countryFlags for one region: with more than one region, the other
	 * regions' names come first, then a null separator, then the region's countries, and
	 * regionOffset counts the leading entries. Example: regions A, B, C with B chosen and 5
	 * countries in B give A, C, null and then 5 names, length 8, regionOffset 3, countryIndex 3
	 * unless the previous country is found.
	 */
	private static final void loadCountries(String defaultRegion) {
		CountryList store = DataLoaders.getInstance().getStore();
		// country is not in the list so the list
		// has to be rebuilt:

		String[] regions = store.getRegions();

		// Read before anything is overwritten: this is the country to reselect if it lies in the
		// new region.
		String loadedCountry = lastCountry;

		if (defaultRegion == null) {
			// if no default region was found, default to first region found
			defaultRegion = regions[0];
		}

		Country[] items = store.getRegionCountries(defaultRegion);
		if (items == null) {
			Log.log("AddressHandler: unable to get countries from region="
					+ defaultRegion);
			return;
		}

		// build list of countries
		int insert = 0;
		int offset = 0;
		int length = items.length;

		// Sized on the rule that defaultRegion is one of regions: the others plus the separator
		// then add exactly regions.length entries.
		if (regions.length > 1) {
			length += regions.length;
		}

		String[] countries = new String[length];
		Image[] flags = new Image[length];

		if (regions.length > 1) {
			for (int i = 0; i < regions.length; i++) {
				if (!regions[i].equals(defaultRegion)) {
					countries[insert] = regions[i];
					flags[insert] = null;
					offset++;
					insert++;
				}
			}
			countries[insert] = null;
			flags[insert] = null;
			offset++;
			insert++;
		}

		// Without a match below, the region's first country is selected at index n, the first
		// country slot.
		Country defaultCountry = items[0];

		int n = insert;
		for (int i = 0; i < items.length; i++) {
			countries[insert] = items[i].getName();
			flags[insert] = items[i].getFlag(false);
			insert++;
		}

		// re-set the location;
		if (loadedCountry != null && defaultRegion != null) {
			String countryCode = loadedCountry;
			loadedCountry = null;
			Country country = store.getCountry(countryCode);
			if (country != null && defaultRegion.equals(country.getRegion())) {
				String name = country.getName();
				for (int i = offset; i < countries.length; i++) {
					if (countries[i] != null && name.equals(countries[i])) {
						defaultCountry = country;
						n = i;
						break;
					}
				}
			}
		}
		// loadedCountry was cleared above whenever it was set, so it ends as the code of the
		// selected country, whether matched or first.
		if (loadedCountry == null && defaultCountry != null) {
			loadedCountry = defaultCountry.getCode();
		}

		// Every static is assigned together here, so an early return above leaves the previous
		// list intact.
		regionOffset = offset;
		countryIndex = n;
		lastRegion = defaultRegion;
		lastCountry = loadedCountry;
		countryNames = countries;
		countryFlags = flags;
		country = defaultCountry;
	}

	/**
	 * Finds the name past regionOffset and maps its list index back to the region's country array
	 * by subtracting regionOffset, e.g. regionOffset 3 and list index 5 pick items[2]; this relies
	 * on getRegionCountries(lastRegion) returning countries in the order loadCountries listed
	 * them. The choice is saved as the last search.
	 */
	private static final void selectCountry(String countryName) {
		String[] countries = countryNames;
		int index = -1;
		for (int i = regionOffset; i < countries.length; i++) {
			if (countries[i].equals(countryName)) {
				index = i;
				break;
			}
		}
		// An unmatched name leaves index at -1, below regionOffset, so nothing changes.
		if (index < regionOffset || countries == null
				|| index >= countries.length) {
			return;
		}
		CountryList store = DataLoaders.getInstance().getStore();
		Country[] items = store.getRegionCountries(lastRegion);
		countryIndex = index;
		country = items[index - regionOffset];
		lastCountry = country.getCode();
		LocationHistory.setLastSearch(lastCountry);
	}

	public String title;

	public int titleId;

	private String[] labels;

	private Image[] icons;

	/**
	 * Request kind per mode: mode 0 (house label and icon) sends 1, mode 1 (intersection) sends 2.
	 */
	private static final byte[] TYPES = { 1, 2 };

	public int mode;

	private static String lastRegion;

	private static String lastCountry;

	/**
	 * -1 until loadCountries or updateCountry sets a position.
	 */
	private static int countryIndex = -1;

	/**
	 * Number of region-name and separator entries in countryNames before the first country.
	 */
	private static int regionOffset;

	private static String[] countryNames;

	private static Image[] countryFlags;

	private static Country country;

	private AddressSearchRequest request;

	public MapItem chosenAddress;

	private ScreenNode resultsForm;

	private Screen nextScreen;

	private MapItem[] results;

	private RoadState roadState;

	/**
	 * Receivers for nested pick steps; depth indexes the active one, from 0 to 3.
	 */
	private ItemSet[] screenStack;

	private int depth;

	public AddressScreen(int screenId, AppController controller) {
		super(601, controller);
		this.roadState = controller.session;
		this.labels = new String[] { StringPool.getString(179),
				StringPool.getString(180) };
		this.icons = new Image[] {
				ImageCache.getImage("/i/general/house.png"),
				ImageCache.getImage("/i/general/intersection.png") };
		this.mode = 0;
		this.screenStack = new ItemSet[4];
	}

	public void init() {
		super.init();
		LocationHistory.getLastSearch();
	}

	/**
	 * Resets the stack to one receiver and shows the results form; push later stacks further
	 * receivers on the same form.
	 */
	public void start(ItemSet receiver) {
		this.depth = 0;
		this.screenStack[0] = receiver;
		this.resultsForm = context.getOrCreateScreen(600, this);
		context.pushScreen(this.resultsForm);
	}

	/**
	 * Once depth reaches 3 the receiver is ignored and the unchanged depth returned, so callers
	 * check canPush first.
	 */
	public int push(ItemSet receiver) {
		if (depth < 3) {
			this.depth++;
			this.screenStack[depth] = receiver;
			context.pushScreen(this.resultsForm);
		}
		return this.depth;
	}

	public boolean canPush() {
		return depth < 3;
	}

	/**
	 * Undoes a push: the top slot is cleared before depth is lowered.
	 */
	public void pop() {
		this.screenStack[depth] = null;
		this.depth--;
	}

	public ItemSet peek() {
		return this.screenStack[depth];
	}

	public void finishStep() {
		this.screenStack[depth].clear();
		leaveScreen();
	}

	public MapItem[] getResults() {
		// An empty result array is reported as null, so callers test a single case.
		return (this.results == null || this.results.length <= 0) ? null
				: this.results;
	}

	/**
	 * The title follows the active receiver's count: counts 4 and 5 share a label, and count 6 or
	 * any unlisted count gives null.
	 */
	public String getStepTitle() {
		String title = null;
		int labelId = -1;
		switch (this.screenStack[this.depth].getCount()) {
		case 1:
			labelId = 182;
			break;
		case 2:
			labelId = 183;
			break;
		case 3:
			labelId = 184;
			break;
		case 4:
		case 5:
			labelId = 186;
			break;
		case 7:
			labelId = 185;
			break;
		}
		if (labelId != -1) {
			title = StringPool.getString(labelId);
		}
		return title;
	}

	public int getCountryIndex() {
		return AddressScreen.countryIndex;
	}

	public String[] getCountryNames() {
		return AddressScreen.countryNames;
	}

	public Image[] getCountryFlags() {
		return AddressScreen.countryFlags;
	}

	/**
	 * A negative mode means the current mode; modes outside the array fall back to label 0, e.g.
	 * mode -1 with this.mode 1 gives labels[1].
	 */
	public String getLabel(int mode) {
		String label = this.labels[0];
		if (mode < 0) {
			mode = this.mode;
		}
		if (mode > 0 && mode < this.labels.length) {
			label = this.labels[mode];
		}
		return label;
	}

	public Image getIcon(int mode) {
		Image icon = this.icons[0];
		if (mode < 0) {
			mode = this.mode;
		}
		if (mode > 0 && mode < this.icons.length) {
			icon = this.icons[mode];
		}
		return icon;
	}

	/**
	 * Returns entries from LocationHistory: saved addresses when reload is true, saved queries
	 * otherwise.
	 */
	public String[] getRegions(boolean reload) {
		return reload ? LocationHistory.getAddresses() : LocationHistory
				.getQueries();
	}

	/**
	 * Rebuilds only when a list already exists and the region differs; true tells the caller the
	 * list changed.
	 */
	public boolean setRegion(String region) {
		boolean reload = false;
		if (region != null && lastRegion != null) {
			if (!region.equals(lastRegion)) {
				AddressScreen.loadCountries(region);
				reload = true;
			}
		}
		return reload;
	}

	public void setCountry(String countryName) {
		selectCountry(countryName);
	}

	/**
	 * Requires a chosen country and a street with non-blank text, otherwise alerts for 3000 ms; a
	 * valid submit builds a fresh request, clears old results and asks for the first page.
	 */
	public void submitAddress(String street, String city, String state,
			String zip, String extra) {
		int mode = this.mode;
		String error = null;
		if (AddressScreen.country == null) {
			error = StringPool.getString(77);
		} else if (street == null || street.trim().length() == 0) {
			error = StringPool.getString(78);
		}
		if (error != null) {
			context.showAlert(null, error, AlertType.ERROR, 3000);
		} else {
			this.title = StringPool.getString(109);
			this.titleId = 177;
			this.results = null;
			this.request = new AddressSearchRequest();
			this.request.kind = TYPES[mode];
			// With UiSettings.forceUpdate set, a fixed map id and the fixed default code replace
			// the chosen country's values.
			if (UiSettings.forceUpdate) {
				this.request.label = "ms5_israel";
				this.request.country = "IL--";
			} else {
				this.request.label = AddressScreen.country.getMapId();
				this.request.country = AddressScreen.country.getCode();

			}

			this.request.street = street == null ? "" : street;
			this.request.city = (city == null ? "" : city);
			this.request.note = (state == null ? "" : state);
			this.request.email = (zip == null ? "" : zip);
			this.request.phone = (extra == null ? "" : extra);

			// intersection requests carry the second street in the city field
			if (this.request.kind == 2
					&& this.request.email.length() == 0) {
				String temp = this.request.email;
				this.request.email = this.request.city;
				this.request.city = temp;
			}
			// Page 0 sends version 0 and flags 19; the histories are updated right after sending,
			// without waiting for the reply.
			requestPage(0);
			LocationHistory.addQuery(street);
			LocationHistory.addAddress(city);
		}
	}

	/**
	 * The result is recorded in history first, which can change the current country; a capacity-1
	 * receiver ends in a route, any other collects the item.
	 */
	public void chooseResult(int index) {
		if (index >= 0 && this.results != null && index < this.results.length) {
			MapItem destination = this.results[index];
			AddressScreen.onLocationChanged(destination);
			ItemSet set = this.screenStack[this.depth];
			if (set.getCapacity() == 1) {
				// Choosing the current location first needs context.navigateNext(true) to succeed
				// before the route is shown.
				if (destination != this.roadState.currentLocation
						|| context.navigateNext(true)) {
					context.showRoute(destination, set);
				}
			} else {
				set.add(destination);
			}
		}
	}

	public void showResultDetails(int index) {
		if (index >= 0 && this.results != null && index < this.results.length) {
			MapItem destination = this.results[index];
			context.showRoute(destination, this.screenStack[this.depth]);
		}
	}

	/**
	 * Reuses a point already set for this step: count 1 takes the start point unless it is the
	 * current location, count 2 takes the end point when its type is not -1; screen 601 is shown
	 * either way.
	 */
	public void refreshChoice() {
		this.chosenAddress = null;
		ItemSet set = this.screenStack[this.depth];
		if (set.getCount() == 1) {
			if (this.roadState.startPoint != this.roadState.currentLocation) {
				this.chosenAddress = this.roadState.startPoint;
			}
		} else if (set.getCount() == 2) {
			if (this.roadState.endPoint.type != -1) {
				this.chosenAddress = this.roadState.endPoint;
			}
		}
		if (this.chosenAddress != null) {
			AddressScreen.onLocationChanged(this.chosenAddress);
		}
		context.showNewScreen(601, this);
	}

	public void showDetailScreen() {
		this.nextScreen = context.showDetail(this.nextScreen, this.screenStack[this.depth], this);
	}

	public void showFavoritesList() {
		context.showFavorites(this.screenStack[this.depth]);
	}

	/**
	 * Counts 3 to 5 need a fresh position from pickLocation; any other count uses the current
	 * location.
	 */
	public void useSelectedLocation() {
		MapItem destination;
		ItemSet set = this.screenStack[this.depth];
		int count = set.getCount();
		if (count == 3 || count == 4 || count == 5) {
			destination = pickLocation(count);
			if (destination == null) {
				return; // location-picker not ready - exit.
			}
		} else {
			destination = this.roadState.currentLocation;
		}
		if (set.getCapacity() == 1) {
			context.showRoute(destination, set);
		} else {
			set.add(destination);
		}
	}

	public void addResultToAddressBook(int index) {
		if (index >= 0 && this.results != null && index < this.results.length) {
			MapItem item = this.results[index];
			context.showListAt(item, 602);
		}
	}

	public void showResultMap(int index) {
		if (index >= 0 && this.results != null && index < this.results.length) {
			MapItem item = this.results[index];
			context.showNearby(item);
		}
	}

	/**
	 * Writes the result into the session's end or start point, then restores the screen stack.
	 */
	public void setResultAsPoint(int index, boolean end) {
		if (index >= 0 && this.results != null && index < this.results.length) {
			MapItem destination = this.results[index];
			if (end) {
				this.context.session.endPoint = destination;
			} else {
				this.context.session.startPoint = destination;
			}
			this.context.restoreStack(true, false);
		}
	}

	/**
	 * Count 5 asks the session for the previous position, other counts for the next; only
	 * fixStatus 1 yields an item, built with type 11 from the E6 coordinates, otherwise a route
	 * error shows and null is returned.
	 */
	private MapItem pickLocation(int count) {
		MapItem destination = null;
		GpsFix state = new GpsFix();
		if (count == 5) {
			context.session.setPrevious(state);
		} else {
			context.session.setNext(state);
		}
		if (state.fixStatus == 1) {
			destination = new AddressItem((byte) 11);
			destination.lon = (state.longitudeE6);
			destination.lat = (state.latitudeE6);
		} else {
			context.showRouteError();
		}
		return destination;
	}

	/**
	 * Shows recent locations under title 176; canPage then returns false since titleId is not 177.
	 */
	public void requestLocations() {
		this.title = StringPool.getString(108);
		this.titleId = 176;
		this.results = LocationHistory.getLocations();

		context.showNewScreen(602, this);
	}

	/**
	 * A search's places come 20 at a time: there is a previous page after the first, and a next
	 * one after a full page. The recent places are one list.
	 */
	public boolean canPage(boolean previous) {
		if (this.titleId != 177 || this.request == null) {
			return false;
		}
		// version holds the page's first offset, so offset 40 allows previous; exactly 20 results
		// allow next, so a full last page still offers one more page.
		return previous ? this.request.version > 0 : (this.results != null && this.results.length == 20);
	}

	/** The page replaces the one shown. */
	public void pageResults(boolean previous) {
		if (canPage(previous)) {
			leaveScreen();
			// Example: at offset 20, previous requests 0 and next requests 40.
			requestPage(this.request.version + (previous ? -20 : 20));
		}
	}

	/**
	 * flags carries the last index of the page, so offset 20 asks for entries 20 to 39; the
	 * waiting text is shown before sending.
	 */
	private void requestPage(int offset) {
		context.showText(this, StringPool.getChars(94));
		this.request.version = offset;
		this.request.flags = offset + 20 - 1;
		context.getDataStore().request(this.request, this, null);
	}

	public boolean canGoBack() {
		// A receiver at count 4 blocks going back.
		return this.screenStack[this.depth].getCount() != 4;
	}

	/**
	 * Only errors ErrorActions does not handle close the dialog and alert; of those, only failures
	 * of this screen's own request are logged.
	 */
	public void onError(Packet transfer, byte severity, String errorMessage) {
		if (!ErrorActions.handleError(severity, transfer, this)) {
			context.confirmDialog(false);
			String message = ErrorActions.getErrorText(severity, errorMessage);
			context.showAlert(null, message, AlertType.ERROR, 3000);
			if (transfer == this.request) {
				Log.log("Location request error (" + severity + "): "
						+ errorMessage);
			}
		}
	}

	/**
	 * Only type 4 payloads are read: two ints are skipped, then a count and that many entries.
	 */
	public void onData(Packet transfer, byte dataType, byte[] payload) {
		switch (dataType) {
		case 4:
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(payload));
			try {
				stream.readInt();
				stream.readInt();
				int pageSize = stream.readInt();
				// every entry starts with its type byte
				if (pageSize < 0 || pageSize > stream.available()) {
					throw new IOException("invalid page size " + pageSize);
				}
				this.results = new MapItem[pageSize];
				for (int i = 0; i < pageSize; i++) {
					byte type = stream.readByte();
					MapItem item;
					// Type 13 entries become places; any other type becomes an address of that
					// type.
					if (type == 13) {
						item = new PoiItem();
					} else {
						item = new AddressItem(type);
					}
					item.readFrom(stream, false);
					this.results[i] = item;
				}
			} catch (Exception e) {
				Log.log("AddressResponse: " + e.toString());
			}

			context.confirmDialog(false);
			context.showNewScreen(602, this);
			break;
		}
	}

	public void onStart(Packet transfer) {
	}

	public void onEnd(Packet transfer) {
	}

	/**
	 * Cancels the pending request and dismisses the waiting dialog.
	 */
	public void onToggle(boolean show) {
		context.getDataStore().cancel(this.request);
		context.confirmDialog(true);
	}

}
