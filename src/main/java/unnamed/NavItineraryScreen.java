/*
 * Shows the steps of the route held by the parent RouteOverlay as a scrolling list of itinerary
 * rows. Rows are built once, either on checkItinerary or on the first GPS update that finds a
 * route. A status message replaces them when the step list is empty or missing. While the overlay
 * is following, each GPS update moves the highlight to the active step and scrolls it into view.
 * This class positions the rows itself, from the title height and a scroll offset.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class NavItineraryScreen extends ListScreen implements ToggleListener {

public RouteOverlay source;
public NavItineraryItem[] items;
public int currentIndex;
/**
 * Set when the route has no step array; it stops GPS updates from retrying the build until
 * checkItinerary or dismiss clears it.
 */
public boolean loadingFailed; 
/**
 * Caches step icons across rebuilds; only clearItems drops it.
 */
private Hashtable imageCache;
private int scrollOffset;

public NavItineraryScreen(int sw, Screen parent) {
    super(sw, false, StringPool.getString(119));
    // The parent must be a RouteOverlay, or this cast throws ClassCastException.
    source = (RouteOverlay) parent;
}

public void dismiss() {
    super.dismiss();

    resetView();
    
    loadingFailed = false;
    showInitialState();
}

private void showInitialState() {
    addCommandSlot(App.selectCommand);
}

public void onCommand(Command com) {
    if(com == App.selectCommand) {
        source.selectStep();
    }
}

/**
 * Unlike onGpsUpdate, this always tries the build, because it clears loadingFailed first, and it
 * also reports the case where there is no route at all.
 */
public void checkItinerary() {
    loadingFailed = false;
    if(source.hasRoute) {
        if(source.steps != null  &&  source.steps.length > 0) {
            buildItems(false);
        }
        else if (source.steps != null  &&  source.steps.length <= 0) {
            showStatus(89);
        }
        else {
            loadingFailed = true;
            showStatus(30);
        }
    }
    else {
        String descr = StringPool.getString(104);
        String hint = StringPool.getString(333); 
        showMessage(this, descr.toCharArray(), hint.toCharArray());
    }
}

public void clearItems() {
    imageCache = null;
    this.clearList();
    scrollOffset = 0;
    items = null;
    currentIndex = -1;
}

/**
 * Any Throwable, such as an out-of-range active step, is logged here instead of reaching the GPS
 * caller.
 */
public void onGpsUpdate() {
    try {
        if(source != null) {
            source.updatePosition();

            // Builds only once: after rows exist, or after a failed load, later updates skip this
            // block.
            if(items == null  &&
               source.hasRoute  &&  loadingFailed == false)
            {
                if(source.steps != null  &&  source.steps.length > 0) {
                    buildItems(true);
                }
                else if (source.steps != null  &&  source.steps.length <= 0) {
                    showStatus(89);
                }
                else {
                    loadingFailed = true;
                    showStatus(30);
                }
                this.invalidateLayout();
            }

            //scroll
            if(source.following  &&  items != null  &&  currentIndex != -1) {
                items[currentIndex].setSelected(false);
                currentIndex = source.activeStep;
                items[currentIndex].setSelected(true);
                scrollToItem(items[currentIndex], true);
            }
        }
    }
    catch (Throwable t) {
        Log.error(
            "NavItineraryScreen.onGPS(): Caught " + t.getClass().getName() +
            " ; m_items.length = " + (items != null ? items.length : -1) +
            " ; m_currItemIndex = " + currentIndex
        );
    }

}

/**
 * source.activeStep must index an existing step, because that row is highlighted before the rows
 * go to the list. Distance unit 0 uses the decimal formatter and any other unit uses the distance
 * formatter. Bidi reordering is applied before the text is stored.
 */
public void buildItems (boolean preloadMaps) {
    items = new NavItineraryItem[source.steps.length];
    int w = getItemWidth();
    Image icon;
    char[] dist;

    if(imageCache == null) {
        imageCache = new Hashtable();
    }
    for (int i = 0; i < items.length; i++) {
        RouteOverlay.Step s = source.steps[i];
        icon = AppController.loadImage(s.iconId, imageCache, true);
        if (AppSettings.distanceUnit == 0) {
            dist = TextUtils.formatDecimal(s.distance, (byte) 1, ' ', false);
        }
        else {
            dist = TextUtils.formatDistance(s.distance, (byte) 1, ' ', false);
        }
        String distanceString = new String(TextUtils.applyBidi(dist));
        items[i] = new NavItineraryItem(this, w, icon, distanceString, s.text);
    }
    currentIndex = source.activeStep;
    items[currentIndex].setSelected(true);
    this.setItems(items);
}

public void onToggle (boolean newState) {
    if (newState) {
        source.refresh();
    }
}

/**
 * Refreshes the position and, if needed, the rows before the parent's own reset runs.
 */
public void resetState() {
    onGpsUpdate();
    super.resetState();
}


/**
 * Rows take the screen width less 4 pixels on each side.
 */
public int getItemWidth() {
    return screenWidth - 8;
}

/**
 * Replaces the rows and focuses the first one.
 */
public void setItems(NavItineraryItem[] rows) {
    this.clearList();
    for (int i = 0; i < rows.length; i++) {
        this.addItem(rows[i]);
    }
    layoutRows();
    setSelected(0, false);
}

/**
 * Unlike clearItems, keeps the rows array, the highlight index and the icon cache.
 */
public void resetView() {
    this.clearList();
    scrollOffset = 0;
}

/**
 * Shows string id over the list; choosing its command asks the itinerary to refresh.
 */
public void showStatus(int id) {
    showMessage(this, StringPool.getChars(id), null);
}

public void invalidateLayout() {
    layoutRows();
    canvas.repaint();
}

/**
 * Scrolls just enough to bring row fully below the title and above the bottom edge.
 */
public void scrollToItem(ScreenItem row, boolean repaint) {
    // Example with screenHeight 320 and contentHeight 40: a row at 300..350 shifts by 32, so its
    // bottom sits at 318; a row at 20..60 gives a shift of -22, so its top returns to 42. When a
    // row is taller than the space, the second rule wins and its top stays visible.
    int shift = 0;
    if (row.bottom > screenHeight - 2) {
        shift = row.bottom - (screenHeight - 2);
    }
    if (row.top - shift < contentHeight + 2) {
        shift = row.top - (contentHeight + 2);
    }
    if (shift != 0) {
        scrollOffset += shift;
        layoutRows();
    }
    if (repaint) {
        canvas.repaint();
    }
}

/**
 * Stacks the rows below the title, 4 pixels in from the left, moved up by the scroll offset.
 */
private void layoutRows() {
    if (items == null) {
        return;
    }
    // Rows sit end to end with no gap, so each row's bottom is the next row's top.
    int y = contentHeight + 2 - scrollOffset;
    for (int i = 0; i < items.length; i++) {
        NavItineraryItem row = items[i];
        row.top = y;
        row.bottom = y + row.height;
        row.place(4, 0);
        y = row.bottom;
    }
}

public void onItemPressed(ScreenItem item, int index, int x, int y) {
}

public void onItemReleased(ScreenItem item, int index, int x, int y) {
}

public void onItemDragged(ScreenItem item, int index, int x, int y) {
}

public void onItemDeselected(ScreenItem item, int index) {
}

/**
 * The focused row is kept on screen.
 */
public void onSelectionChanged(int oldIndex, int newIndex, boolean isDrag) {
    if (newIndex >= 0 && !isDrag && items != null && newIndex < items.length) {
        scrollToItem(items[newIndex], true);
    }
}

}
