package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class NavItineraryScreen extends ListScreen implements ToggleListener {

public Itinerary source;
public NavItineraryItem[] items;
public int currentIndex;
public boolean loadingFailed; 
private Hashtable imageCache;

public NavItineraryScreen(int sw, Screen parent) {
    super(sw, false, StringPool.getString(119), 0);
    // The parent must be an Itinerary, or this cast throws ClassCastException.
    source = (Itinerary) parent;
    focusIndex = 0;
}

public void dismiss() {
    super.dismiss();

    super.resetView();
    
    loadingFailed = false;
    showInitialState();
}

private void showInitialState() {
    setMiddleCommand(App.goToCommand);
    updateCommands();
    setLoading(false);
}

public void onCommand(Command com) {
    if(com == App.goToCommand) {
        source.selectStep();
    }
}

/**
 * A route with null steps counts as a load failure with status 30. An empty step array only shows
 * status 89 and is not treated as a failure.
 */
public void checkItinerary() {
    loadingFailed = false;
    if(source.hasRoute) {
        if(source.steps != null  &&  source.steps.length > 0) {
            buildItems(false);
        }
        else if (source.steps != null  &&  source.steps.length <= 0) {
            super.showStatus(89);
        }
        else {
            loadingFailed = true;
            super.showStatus(30);
        }
    }
    else {
        String descr = StringPool.getText(104);
        String hint = StringPool.getText(333); 
        showPrompt(this, descr, hint);
    }
}

public void clearItems() {
    imageCache = null;
    this.clearList();
    items = null;
    currentIndex = -1;
}

public void onGpsUpdate() {
    try {
        if(source != null) {
            source.updatePosition();

            // Items are built lazily on a GPS update, once. After a failure there are no further
            // retries until checkItinerary or dismiss clears loadingFailed.
            if(items == null  &&
               source.hasRoute  &&  loadingFailed == false)
            {
                if(source.steps != null  &&  source.steps.length > 0) {
                    buildItems(true);
                }
                else if (source.steps != null  &&  source.steps.length <= 0) {
                    super.showStatus(89);
                }
                else {
                    loadingFailed = true;
                    super.showStatus(30);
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

public void buildItems (boolean preloadMaps) {
    // Needs steps to be non-null. activeStep must be in range, or the selection step throws.
    items = new NavItineraryItem[source.steps.length];
    int w = getItemWidth();
    Image icon;
    char[] dist;

    // The image cache is kept across rebuilds, so repeated icons load once. clearItems drops it.
    if(imageCache == null) {
        imageCache = new Hashtable();
    }
    for (int i = 0; i < items.length; i++) {
        Itinerary.Step s = source.steps[i];
        icon = AppController.loadImage(s.iconId, imageCache, true);
        if (AppSettings.displayMode == 0) {
            dist = TextUtils.formatDecimal(s.distance, (byte) 1, ' ', false);
        }
        else {
            dist = TextUtils.formatDistance(s.distance, (byte) 1, ' ', false);
        }
        String dist2 = new String(TextUtils.applyBidi(dist));
        items[i] = new NavItineraryItem(this, w, icon, dist2, s.text);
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

public void update() {
    onGpsUpdate();
    super.update();
}

}
