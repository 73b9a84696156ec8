/*
 * Runs a place search by category around a location: init builds the reusable 20-slot page buffer,
 * stacks and forms, open or openWith set the search point and requester, selectCategory walks the
 * category tree, and search or pageResults send a RouteRecord whose reply onData decodes into
 * pois. A capacity-2 receiver gets each page added in bulk; otherwise the result list shows and
 * selectResult adds one place or opens it. The class is also an ItemSet: when the search point is
 * picked elsewhere, add and clear pop the category and query that selectFromAddress saved. init
 * must run before open, since it allocates the stacks and buffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public class PoiScreen extends Screen implements ServerResponseListener, ToggleListener, ItemSet {

	public static final void doNothing() {

	}

	public MapItem destination;

	public String query;

	public CategoryNode currentCategory;

	private ScreenNode listForm;

	public PoiItem[] pois;

	public int totalCount;

	/**
	 * Offset of the first place on the shown page, as the reply reports it.
	 */
	public int pageOffset;

	/**
	 * pageOffset plus the places held, at most 20.
	 */
	public int pageEnd;

	public int selectedPoi;

	private Hashtable imageCache;

	private RouteRecord searchRequest;

	public GpsFix gpsFix;

	public boolean loadPending;

	/**
	 * -1 after init so the first check reports a change.
	 */
	private int lastFixStatus;

	private AddressScreen locationHandler;

	private ScreenNode categoriesForm;

	public CategoryNode selectedCategory;

	public int selectedIndex;

	private ScreenNode resultList;

	/**
	 * Number of nested pick steps; indexes screenStack, categoryStack and queryStack, each holding
	 * 3 slots.
	 */
	private int stackDepth;

	private ItemSet[] screenStack;

	private CategoryNode[] categoryStack;

	private String[] queryStack;

	public PoiScreen(int screenId, AppController controller) {
		super(screenId, controller);
	}

	/**
	 * Resets every search field; listForm and categoriesForm are fetched once here.
	 */
	public void init() {
		this.destination = null;
		this.query = "";
		this.pois = new PoiItem[20];
		this.searchRequest = new RouteRecord();
		this.gpsFix = new GpsFix();

		this.imageCache = new Hashtable();
		this.screenStack = new ItemSet[3];
		this.categoryStack = new CategoryNode[3];
		this.queryStack = new String[3];
		this.stackDepth = 0;

		this.listForm = context.getOrCreateScreen(610, this);
		this.categoriesForm = context.getOrCreateScreen(611, this);
		this.loadPending = false;
		this.lastFixStatus = -1;
	}

	/**
	 * A null location means searching around the current location; the search always restarts at
	 * depth 0 with the root category and an empty query.
	 */
	public void open(MapItem location, ItemSet requester) {
		this.stackDepth = 0;
		this.screenStack[0] = requester;
		this.destination = location;
		if (location == null) {
			this.destination = context.session.currentLocation;
		}
		this.currentCategory = DataLoaders.getInstance().getCategories().getRootCategory();
		this.query = "";
		context.pushScreen(this.listForm);
	}

	/**
	 * At depth 0 or below the AddressScreen that supplies picked locations is stored; deeper calls
	 * keep it and only replace the requester at the current depth.
	 */
	public void openWith(ItemSet requester, AddressScreen nextHandler) {
		if (this.stackDepth <= 0) {
			this.stackDepth = 0;
			this.locationHandler = nextHandler;
		}
		this.screenStack[this.stackDepth] = requester;
		this.destination = context.session.currentLocation;
		this.currentCategory = DataLoaders.getInstance().getCategories().getRootCategory();
		this.query = "";
		context.pushScreen(this.listForm);
	}

	public String[] getMenuItems() {
		return LocationHistory.getPlaces();
	}

	/**
	 * The query goes into history before checking; a search from the root category is refused with
	 * an alert for 5000 ms.
	 */
	public void search() {
		LocationHistory.addPlace(this.query);
		if (this.currentCategory == DataLoaders.getInstance().getCategories().getRootCategory()) {
			context.showAlert(null, StringPool.getString(68), AlertType.ERROR, 5000);
		} else {
			// When searching around the current location, context.navigateNext(true) must succeed
			// before the first page is loaded.
			if (destination == context.session.currentLocation) {
				if (context.navigateNext(true)) {
					loadPage(0);
				}
			} else {
				this.loadPage(0);
			}
		}
	}

	public void openCategories() {
		CategoryNode tree = DataLoaders.getInstance().getCategories().getRootCategory();
		if (tree != null) {
			this.selectedCategory = tree;
			this.selectedIndex = 0;
			context.pushScreen(this.categoriesForm);
		} else {
			Log.log("POI categories tree not loaded");
		}
	}

	/**
	 * Unless the base receiver's count is 6, saves category and query at the current depth and
	 * goes one level deeper: through the AddressScreen stack when one exists and has room, or
	 * through a result screen when none was given; a full AddressScreen stack does nothing.
	 */
	public void selectFromAddress() {
		if (this.screenStack[0].getCount() != 6) {
			if (this.locationHandler != null && this.locationHandler.canPush()) {
				this.categoryStack[this.stackDepth] = this.currentCategory;
				this.queryStack[this.stackDepth] = this.query;
				this.stackDepth++;
				this.locationHandler.push(this);
			} else if (this.locationHandler == null) {
				// Opened on its own (home menu, place details): a place picker starts for it.
				this.categoryStack[this.stackDepth] = this.currentCategory;
				this.queryStack[this.stackDepth] = this.query;
				this.stackDepth++;
				context.showResult(this);
			}
		}
	}

	/**
	 * A leaf becomes the search category and the list screen returns; a node with children
	 * replaces the categories screen, so the stack does not grow per level.
	 */
	public void selectCategory(int index) {
		this.selectedCategory = this.selectedCategory.getChild(index);
		this.selectedIndex = 0;
		if (this.selectedCategory.getChildren() == null) {
			this.currentCategory = this.selectedCategory;
			context.selectScreen(610);
		} else {
			context.dropScreens(1);
			context.pushScreen(this.categoriesForm);
		}
	}

	/**
	 * At the root the categories screen is dropped; otherwise the parent is shown with the cursor
	 * on the child just left, or on 0 if it is not found.
	 */
	public void goUpCategory() {
		if (this.selectedCategory.getParent() == null) {
			context.dropScreensAndShow(1);
		} else {
			CategoryNode child = this.selectedCategory;
			this.selectedCategory = this.selectedCategory.getParent();
			CategoryNode[] subcategories = this.selectedCategory.getChildren();
			this.selectedIndex = 0;
			for (int i = 0; i < subcategories.length; i++) {
				if (child == subcategories[i]) {
					this.selectedIndex = i;
				}
			}
			context.showStackTop(false);
		}
	}

	/**
	 * selectedPoi indexes the page buffer, so it must be below the number of places on the page.
	 */
	public void openSelectedPoi() {
		int poiCount = this.pageEnd - this.pageOffset;
		if (this.selectedPoi >= 0 && this.selectedPoi < poiCount) {
			PoiItem poiItem = this.pois[this.selectedPoi];
			context.showPlace(poiItem, poiItem.placeName, this.getImage(poiItem), poiItem.placeAddress, poiItem.extra, this);
		}
	}

	public Image getImage(PoiItem poi) {
		Image image = null;
		if (poi != null) {
			image = poi.loadThumbnail(this.imageCache);
		}
		return image;
	}

	public Image getCategoryImage(CategoryNode category) {
		Image image = null;
		if (category != null) {
			image = category.loadImage(this.imageCache);
		}
		return image;
	}

	public String getCategoryLabel(CategoryNode category) {
		String label = null;
		if (category != null) {
			if (category.getParent() == null) {
				label = StringPool.getString(202);
			} else {
				label = category.toString();
			}
		}
		return label;
	}

	public String[] getCategoryNames() {
		CategoryNode[] subcategories = this.selectedCategory.getChildren();
		String[] names;
		if (subcategories == null) {
			names = new String[0];
		} else {
			names = new String[subcategories.length];
			int count = names.length;
			for (int i = 0; i < count; i++) {
				names[i] = subcategories[i].getName();
			}
		}
		return names;
	}

	public Image[] getCategoryImages() {
		CategoryNode[] subcategories = this.selectedCategory.getChildren();
		Image[] images;
		if (subcategories == null) {
			images = new Image[0];
		} else {
			images = new Image[subcategories.length];
			int count = images.length;
			for (int i = 0; i < count; i++) {
				images[i] = subcategories[i].loadImage(this.imageCache);
			}
		}
		return images;
	}

	/**
	 * Previous goes back 20 but not below 0, so pageOffset 10 or 0 both reload offset 0; next
	 * starts at pageEnd only while it is below totalCount.
	 */
	public void pageResults(boolean previous) {
		int targetOffset = -1;
		if (previous) {
			if (this.pageOffset > 0) {
				targetOffset = this.pageOffset - 20;
			}
			if (targetOffset < 0) {
				targetOffset = 0;
			}
		} else {
			if (this.pageEnd < this.totalCount) {
				targetOffset = this.pageEnd;
			}
		}
		if (targetOffset >= 0) {
			this.loadPage(targetOffset);
		}
	}

	/**
	 * Capacity 1 opens the place details; any other capacity gets the place added.
	 */
	public void selectResult() {
		PoiItem poi = this.pois[this.selectedPoi];
		AddressScreen.onLocationChanged(poi);
		if (this.screenStack[this.stackDepth].getCapacity() == 1) {
			this.openSelectedPoi();
		} else {
			this.screenStack[this.stackDepth].add(poi);
		}
	}

	public void cancel() {
		this.screenStack[this.stackDepth].clear();
		leaveScreen();
	}

	public String getTitle() {
		return describeItem(this.destination, false, UiSettings.slotCount, (byte) 3);
	}

	/**
	 * Reports true only once for each new gpsFix.fixStatus, because fixStatusChanged
	 * records the version it has seen.
	 */
	public boolean hasPendingChange() {
		return this.destination.type == 12 && this.fixStatusChanged();
	}

	private boolean fixStatusChanged() {
		boolean changed = false;
		if (this.lastFixStatus != this.gpsFix.fixStatus) {
			this.lastFixStatus = this.gpsFix.fixStatus;
			changed = true;
		}
		return changed;
	}

	public Image getLocationIcon() {
		return this.destination.getIcon(this.gpsFix.fixStatus == 1);
	}

	/**
	 * kind carries the first index and flags the last, so pageStart 20 asks for 20 to 39;
	 * loadPending is set only when the list screen will show the reply.
	 */
	private void loadPage(int pageStart) {
		context.showText(this, StringPool.getChars(94));
		// For capacity-2 receivers results go straight to the receiver, so the result list is not
		// needed.
		if (this.screenStack[this.stackDepth].getCapacity() != 2) {
			if (this.resultList == null) {
				this.resultList = context.getOrCreateScreen(612, this);
			}
			this.loadPending = true;
		}
		PoiCategorySet settings = DataLoaders.getInstance().getCategories();
		this.searchRequest.level = this.currentCategory.getId();
		this.searchRequest.label = settings.getLabel();
		this.searchRequest.count = settings.getCount();
		this.searchRequest.title = settings.getTitle();
		this.searchRequest.payload = this.destination;
		this.searchRequest.note = this.query;
		this.searchRequest.version = -1;
		this.searchRequest.kind = pageStart;
		this.searchRequest.flags = (pageStart + 20 - 1);
		context.getDataStore().request(this.searchRequest, this, null);
	}

	/**
	 * Cancels the pending search and drops one screen.
	 */
	public void onToggle(boolean show) {
		context.getDataStore().cancel(this.searchRequest);
		context.dropScreensAndShow(1);
	}

	public void onStart(Packet transfer) {
	}

	public void onError(Packet transfer, byte severity, String errorMessage) {
		if (!ErrorActions.handleError(severity, transfer, this)) {
			context.confirmDialog(false);
			String message = ErrorActions.getErrorText(severity, errorMessage);
			context.showAlert(null, message, AlertType.ERROR, 3000);
			Log.log("POI request error (" + severity + "): " + errorMessage);
		}
	}

	/**
	 * Only type 7 replies are read: total count, first offset and page size, then up to 20 places
	 * into the reused buffer.
	 */
	public void onData(Packet transfer, byte dataType, byte[] payload) {
		if (dataType != 7) {
			return;
		}
		this.selectedPoi = 0;
		context.confirmDialog(false);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload));
		try {
			this.totalCount = stream.readInt();
			this.pageOffset = stream.readInt();
			int pageSize = stream.readInt();
			int pageCount = pageSize;
			// Entries past 20 are left unread since the buffer has 20 slots; e.g. pageSize 25 at
			// offset 40 gives pageEnd 60.
			if (pageCount > 20) {
				pageCount = 20;
			}
			this.pageEnd = (this.pageOffset + pageCount);
			for (int i = 0; i < pageCount; i++) {
				PoiItem poi = this.pois[i];
				if (poi == null) {
					poi = this.pois[i] = new PoiItem();
				} else {
					poi.clear();
				}
				poi.readFrom(stream, false);
				poi.categoryId = currentCategory.getId();
				// The wire type is kept in storedVersion before type is forced to 13, the value
				// AddressScreen reads as a place.
				poi.storedVersion = poi.type;
				poi.type = 13;
			}
			// Past the first page the cursor starts at slot 1.
			if (pageOffset > 0) {
				this.selectedPoi = 1;
			}
			// Slots beyond this page are nulled so addAll sees only new places; other receivers
			// get the list screen, pushed when selectScreen cannot select it.
			if (this.screenStack[this.stackDepth].getCapacity() == 2) {
				for (int i = pageCount; i < this.pois.length; i++) {
					this.pois[i] = null;
				}
				this.screenStack[this.stackDepth].addAll(this.pois, pageCount);
			} else if (!context.selectScreen(612)) {
				context.pushScreen(this.resultList);
			}
		} catch (Exception e) {
			// On a read error the list screen returns; slots already read keep their new data.
			context.selectScreen(610);
			Log.log("POIHandler.response:" + e.toString());
		}
	}

	public void onEnd(Packet transfer) {
	}

	/**
	 * AddressScreen.getStepTitle maps count 7 to its own title; capacity 0 makes pickers call add
	 * rather than show a route.
	 */
	public int getCount() {
		return 7;
	}

	public int getIndex() {
		return screenStack[0].getIndex();
	}

	public int getCapacity() {
		return 0;
	}

	/**
	 * Receives the picked location: pops one level, makes the item the search point and restores
	 * the category and query saved by selectFromAddress, then returns to the list screen.
	 */
	public void add(MapItem item) {
		if (stackDepth > 0) {
			stackDepth--;
			this.destination = item;
			this.currentCategory = this.categoryStack[this.stackDepth];
			this.query = this.queryStack[this.stackDepth];
		}
		context.selectScreen(610);
	}

	public void addAll(MapItem[] items, int count) {
	}

	/**
	 * A cancelled pick also pops one level but resets the search point to the current location; at
	 * depth 0 it restores slot 0 of the stacks.
	 */
	public void clear() {
		if (stackDepth > 0) {
			stackDepth--;
		}
		this.destination = context.session.currentLocation;
		this.currentCategory = this.categoryStack[this.stackDepth];
		this.query = this.queryStack[this.stackDepth];
	}

	public void remove(MapItem item) {
	}

	public void contains(MapItem item) {
	}
}
