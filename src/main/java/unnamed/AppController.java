/*
 * Central controller of a mobile navigation MIDlet. The constructor loads settings and logging,
 * startRun builds the home handler and screen, and activate starts the guidance thread and SMS
 * receiving. getHandler and getScreenInternal turn numeric ids into handler objects and screen
 * nodes, keeping some of each in one Hashtable, with screens offset by 3000. Most stack operations
 * lock on the ScreenManager itself. A route runs either through the pedestrian list handler or
 * through the shared static RouteController, and the logging flag records which one; navigateTo,
 * applyMode and onClose read that flag to tear down the right one.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class AppController implements ScreenListener, Acceptor, Callback {
   public static int instanceCount = 0;
   public static boolean loaded = false;
   /**
    * True while a pedestrian route runs through listHandler (logTransition sets it). False while
    * the static RouteController owns the route. navigateTo, applyMode and refreshSidePanel branch
    * on it.
    */
   public boolean logging = false;
   public AppContext host;
   public GuidanceThread mainThread;
   /**
    * Static, so each constructed controller replaces it. This anonymous Screen with id -2 owns
    * alerts raised by showAlert, and getHandler returns it for ids 1 and 6.
    */
   public static Screen alertHandler;
   /**
    * Static and replaced by each constructor call. It backs the text screen, the notice screen,
    * maneuver icons and the title text, so loadImage and showText need a controller to have been
    * built first.
    */
   public static Messenger messenger;
   public Screen mainHandler;
   public ScreenNode baseScreen;
   /**
    * Created lazily by ensureInfoScreen and set back to null by disposeInfo. applyMode, closeInfo
    * and refreshSidePanel dereference it without a check, so they need it to be non-null when
    * called in non-logging mode.
    */
   public static RouteController infoHandler;
   public static ScreenNode infoScreen;
   public ScreenNode textScreen;
   /**
    * Handlers are stored under their raw id and screen nodes under 3000 + id, so both kinds share
    * one table without colliding.
    */
   public Hashtable screenCache;
   /**
    * Written by the session's setPrevious, setNext and setFirst, then read by applyRouteState.
    */
   public GpsFix routeRequest;
   private ScreenManager screenStack;
   public SmsHandler smsHandler;
   public PedestrianRouteHandler listHandler;
   public boolean busy = false;
   /**
    * Screen id held back by navigateTo while a route blocks navigation; onClose later shows it. It
    * starts at -1 and is never reset after use.
    */
   private int pendingScreen = -1;
   public boolean inBackground;
   public boolean exiting;
   public RoadState session;
   private NetManager dataStore;
   /**
    * One-element array reused by sendKey, so queueSounds gets an array without an allocation per
    * key.
    */
   private int[] keyBuffer;
   private StringBuffer logBuffer;
   /**
    * Counts nested setPaused(true) calls; the paused state is lifted only when the count drops to
    * zero or below.
    */
   private int pauseDepth = 0;

   /**
    * Settings are loaded before any field that depends on them. On an emulator, logMethod 2 is
    * lowered to 1 before initLogging reads it.
    */
   public AppController(AppContext hostContext, int unusedArg) {
      this.host = hostContext;
      this.screenCache = new Hashtable();
      this.logBuffer = new StringBuffer();
      this.keyBuffer = new int[1];
      // The host midlet must be set before loadSettings, which reads stored settings through it.
      AppSettings.setHostMidlet(hostContext.midlet);
      AppSettings.loadSettings();
      // The primary and secondary language codes, and their text direction, are copied into the
      // speech and UI settings once, here at construction.
      NumberSpeller.language = AppSettings.languageCode;
      UiSettings.languageCode = AppSettings.languageCode;
      UiSettings.secondaryLanguageCode = AppSettings.secondaryLanguageCode;
      UiSettings.textLeftToRight = LangUtil.isLeftToRight(UiSettings.languageCode);
      UiSettings.secondaryTextLeftToRight = LangUtil.isLeftToRight(UiSettings.secondaryLanguageCode);
      // A null or empty stored model falls back to the platform text, which logTransition and
      // logMetadata later write.
      if(AppSettings.deviceModel == null || AppSettings.deviceModel.length() <= 0) {
         AppSettings.deviceModel = hostContext.getPlatformText();
      }

      if(hostContext.emulator) {
         if(AppSettings.logMethod == 2) {
            AppSettings.logMethod = 1;
         }

         // On an emulator the logging of GPS positions is always turned off, whatever was stored.
         AppSettings.logGpsFixes = false;
      }

      this.session = new RoadState();
      // The log level is taken from the stored logLevel before it is overwritten with 2.
      Log.init(AppSettings.logLevel);
      AppSettings.logLevel = 2;
      this.initLogging();
      SessionState.paused = AppSettings.avoidFerries;
      // The event scheduler must be running before exit schedules its watchdog task on it.
      EventScheduler.ensureStarted(hostContext.marginX);
      this.screenStack = ScreenManager.getInstance(this.host.midlet);
      this.routeRequest = new GpsFix();
      // Messenger and alertHandler get the negative ids -1 and -2. No case in getHandler maps
      // these ids.
      messenger = new Messenger(-1, this);
      // The anonymous subclass only keeps a reference to this controller; it adds no behaviour of
      // its own.
      alertHandler = new Screen(-2, this) {
         final AppController controller=unnamed.AppController.this;
      };
   }

   public void initialize(boolean playSoundFlag) {
      // All three steps share one try, so if loadAll throws, resetState and initRouteTypeNames are
      // skipped and only an error line is logged.
      try {
         ErrorActions.setOwner(this);
         DataLoaders.getInstance().loadAll();
         this.resetState();
         AppSettings.initRouteTypeNames();
      } catch (Exception loadError) {
         Log.error("Failed to load resources: " + loadError.toString());
      }

   }

   public void startRun(ScreenNode startScreenNode) {
      Log.info((new StringBuffer()).append("Polaris: startRun ").append(this.host.getDeviceName()).append(this.host.emulator?" emulator":"").toString());
      // The guidance thread is created here but not started; activate starts it.
      this.mainThread = new GuidanceThread(this);
      this.inBackground = false;
      this.exiting = false;
      this.mainHandler = new HomeHandler(100, this);
      this.mainHandler.init();
      this.baseScreen = IncaMidlet.screensLoader.getScreen(100, this.mainHandler);
      // Key 3100 is 3000 + 100, the screen-cache key for screen 100. getScreen(100) therefore
      // returns this base screen instead of building a new one.
      Integer homeKey = new Integer(3100);
      this.screenCache.put(homeKey, this.baseScreen);
      // Text screen id 3 is owned by the messenger; confirmDialog recognises it by that id. The
      // login form fetched next is built fresh, since getHandler does not cache id 209.
      this.textScreen = this.host.createScreenById(3, messenger);
      ((LoginForm)this.getHandler(209)).startLogin(this.host.autoSync, startScreenNode);
   }

   public void activate() {
      AddressScreen.updateCountry(false);
      System.gc();
      // mainThread is null unless startRun ran first, and in that case the thread is not started.
      if(this.session != null && this.mainThread != null) {
         this.session.routeState = RoadState.DEFAULT_STATE;
         this.mainThread.setPriority(this.host.guidancePriority);
         this.mainThread.start();
      }

      SmsService smsStorage = this.host.getStorage();
      // The SMS handler is created only once. Later activate calls, or a host without storage,
      // skip this block and leave smsHandler unchanged.
      if(smsStorage != null && this.smsHandler == null) {
         this.smsHandler = new SmsHandler(700, this);
         this.smsHandler.init();
         smsStorage.startReceiving(this.smsHandler, 5);
      }

      this.host.finishStartup();
   }

   /**
    * Passes false to setPaused, which undoes one increment made by onBackground.
    */
   public void onForeground() {
      this.inBackground = false;
      if(AppSettings.pauseInBackground) {
         this.setPaused(this.inBackground);
      }

   }

   public void onBackground() {
      this.inBackground = true;
      if(AppSettings.pauseInBackground) {
         this.setPaused(this.inBackground);
      }

   }

   /**
    * Idempotent: the exiting flag makes repeat calls no-ops. With fromDestroy true the waiting MIDlet
    * thread is woken instead of calling notifyDestroyed.
    */
   public void exit(boolean fromDestroy) {
      if(!this.exiting) {
         this.exiting = true;
         // When called from destroy, cleanup runs on the calling thread, and the MIDlet thread
         // waiting on the midlet object is woken at the end.
         if(fromDestroy) {
            this.releaseResources();
            EventScheduler.shutdown(this.getDeviceName());
            this.screenStack.showScreen(null);
            synchronized(this.host.midlet) {
               this.host.midlet.notify();
            }
         } else if(UiSettings.logEnabled) {
            // Timer -77 fires after 15000 ms. Its callback, accepts, calls notifyDestroyed if the
            // cleanup thread has not finished and cancelled it by then.
            final ListNode watchdogTask = EventScheduler.scheduleWithId(-77, this, 15000);
            (new Thread() {
               private final ListNode task = watchdogTask;
               final AppController controller=unnamed.AppController.this;

               public void run() {
                  // Text 103 is shown while resources are released. confirmDialog(false) then pops
                  // that text screen without showing another.
                  this.controller.showText(null, StringPool.getChars(103));
                  this.controller.releaseResources();
                  EventScheduler.cancel(this.task);
                  this.controller.confirmDialog(false);
                  EventScheduler.shutdown(this.controller.getDeviceName());
                  this.controller.screenStack.showScreen(null);
                  this.controller.host.midlet.notifyDestroyed();
               }
            }).start();
         } else {
            // Without logging enabled, cleanup and notifyDestroyed run right away on the caller's
            // thread.
            this.releaseResources();
            EventScheduler.shutdown(this.getDeviceName());
            this.screenStack.showScreen(null);
            this.host.midlet.notifyDestroyed();
         }
      }

   }

   /**
    * Each step sits in its own try, so a failure in one still lets the later steps run.
    */
   private void releaseResources() {
      try {
         if(this.mainThread != null) {
            // stopAndWait blocks until the guidance thread ends. The field is cleared so
            // disposeInfo and activate no longer see it.
            this.mainThread.stopAndWait();
            this.mainThread = null;
         }
      } catch (Exception threadError) {
         ;
      }

      try {
         if(this.session.gpsSource != null) {
            this.session.gpsSource.clear();
         }
      } catch (Exception gpsError) {
         ;
      }

      try {
         Log.close();
         NetManager.shutdown();
         // Clearing the reference makes getDataStore build a new NetManager if it is called after
         // shutdown.
         this.dataStore = null;
      } catch (Exception netError) {
         ;
      }

      try {
         this.host.update();
      } catch (Exception hostError) {
         ;
      }

   }

   /**
    * Returns false for every id. Only the exit watchdog id -77 has an effect.
    */
   public boolean accepts(int timerId) {
      if(timerId == -77) {
         this.host.midlet.notifyDestroyed();
      }

      return false;
   }

   public static Image loadImage(int iconIndex, Hashtable iconCache, boolean dayIcons) {
      return messenger.getManeuverIcon(iconIndex, iconCache, dayIcons);
   }

   public boolean isValidCode(int featureCode) {
      boolean codeValid;
      if(featureCode >= 700 && featureCode <= 703) {
         codeValid = true;
      } else if(featureCode >= 500 && featureCode <= 505) {
         codeValid = true;
      } else if(featureCode == 404) {
         codeValid = true;
      } else if(featureCode == 8) {
         codeValid = true;
      } else {
         codeValid = true;
      }

      return codeValid;
   }

   /**
    * Compares the node's index with the stack's current id. It is false when the node or the stack
    * is null.
    */
   public boolean isCurrentScreen(ScreenNode candidateNode) {
      boolean currentMatch = false;
      if(candidateNode != null && this.screenStack != null) {
         currentMatch = candidateNode.getIndex() == this.screenStack.getCurrentId();
      }

      return currentMatch;
   }

   public int getScreenType() {
      return this.screenStack.getCurrentId();
   }

   public void cycleScreens(boolean cycleForward) {
      this.screenStack.cycleScreen(cycleForward);
   }

   public boolean dropScreens(int popCount) {
      return this.screenStack.popScreens(popCount) != null;
   }

   public boolean dropScreensAndShow(int popCount) {
      return this.screenStack.popScreensAndShow(popCount) != null;
   }

   public boolean unwindToScreen(int targetId) {
      return this.screenStack.showScreenById(targetId, false);
   }

   public boolean selectScreen(int targetId) {
      return this.screenStack.showScreenById(targetId, true);
   }

   public void showStackTop(boolean onlyIfChanged) {
      this.screenStack.showTopScreen(onlyIfChanged);
   }

   /**
    * Builds a node on a cache miss but does not store it, so repeated calls may return different
    * nodes. getCachedScreen stores it.
    */
   public ScreenNode getScreen(int screenNumber) {
      synchronized(this.screenStack) {
         return this.getScreenInternal(screenNumber, null, false);
      }
   }

   public ScreenNode getCachedScreen(int screenNumber) {
      synchronized(this.screenStack) {
         return this.getScreenInternal(screenNumber, null, true);
      }
   }

   /**
    * Nothing is shown when neither the cache nor a handler yields a node.
    */
   public void showScreen(int screenNumber) {
      synchronized(this.screenStack) {
         ScreenNode foundNode = this.getScreenInternal(screenNumber, null, false);
         if(foundNode != null) {
            this.screenStack.showScreen(foundNode);
         }
      }

   }

   public void pushScreen(ScreenNode shownNode) {
      this.screenStack.showScreen(shownNode);
   }

   /**
    * Unlike pushScreen, this adds the node to the stack through pushScreen rather than showScreen,
    * and ignores null.
    */
   public void stackScreen(ScreenNode stackedNode) {
      if(stackedNode != null) {
         this.screenStack.pushScreen(stackedNode);
      }

   }

   public void showAlert(String alertTitle, String alertText, AlertType alertKind, int alertTimeout) {
      this.showAlertOn(alertHandler, alertTitle, alertText, alertKind, alertTimeout);
   }

   /**
    * Skipped when an alert (id 2) is already current, so alerts never stack. Navigation stays
    * locked until cancelDialog unlocks it.
    */
   public void showAlertOn(Screen alertOwner, String alertTitle, String alertText, AlertType alertKind, int alertTimeout) {
      synchronized(this.screenStack) {
         if(this.screenStack.getCurrentId() != 2) {
            ScreenNode alertNode = this.host.createAlert(alertOwner, alertTitle, alertText, alertKind, alertTimeout);
            this.screenStack.showScreen(alertNode);
            this.screenStack.setNavigationLocked(true);
         }
      }

   }

   /**
    * The text model is set before the screen is shown, so the screen draws the new text.
    */
   public void showText(ToggleListener textListener, char[] shownChars) {
      messenger.setTextModel(textListener, shownChars);
      this.screenStack.showScreen(this.textScreen);
   }

   /**
    * Acts only when the text screen (id 3) is current; returns whether it did. andShow picks
    * popScreensAndShow over popScreens.
    */
   public boolean confirmDialog(boolean andShow) {
      boolean dialogClosed = false;
      synchronized(this.screenStack) {
         if(this.screenStack.getCurrentId() == 3) {
            dialogClosed = true;
            if(andShow) {
               this.screenStack.popScreensAndShow(1);
            } else {
               this.screenStack.popScreens(1);
            }
         }

         return dialogClosed;
      }
   }

   /**
    * The alert counterpart of confirmDialog. It acts only when id 2 is current and unlocks
    * navigation before popping.
    */
   public boolean cancelDialog(boolean andShow) {
      boolean dialogClosed = false;
      synchronized(this.screenStack) {
         if(this.screenStack.getCurrentId() == 2) {
            dialogClosed = true;
            this.screenStack.setNavigationLocked(false);
            if(andShow) {
               this.screenStack.popScreensAndShow(1);
            } else {
               this.screenStack.popScreens(1);
            }
         }

         return dialogClosed;
      }
   }

   public void showEmptyMessage() {
      // Passing null to setPhoneNumber clears the title text.
      this.showTitle(null);
   }

   public void showMainMenu() {
      this.showScreen(5);
   }

   public void showSettings() {
      this.showScreen(101);
   }

   public void showStartScreen() {
      // Goes through navigateTo, so an active route still defers the switch to the start screen.
      this.navigateTo(100);
   }

   public boolean handleCommand(Command pressedCommand) {
      return this.host.handleCommand(pressedCommand, alertHandler);
   }

   public void setDisplayable(Displayable targetDisplayable) {
      this.host.setScreen(targetDisplayable);
   }

   public void removeDisplayable(Displayable targetDisplayable) {
      this.host.pushScreen(targetDisplayable);
   }

   public void showDisplayable(Displayable targetDisplayable) {
      this.host.showScreen(targetDisplayable);
   }

   /**
    * Translates key pressedKey through the table; -1 means no mapping, and then the result is true
    * without writing anything.
    */
   public boolean sendKey(int pressedKey) {
      boolean keyResult = true;
      this.keyBuffer[0] = NumberSpeller.getPhraseCode(pressedKey);
      if(this.keyBuffer[0] != -1) {
         keyResult = this.host.getDisplayManager().queueSounds(this.keyBuffer, 1, 0);
      }

      return keyResult;
   }

   /**
    * First tries to raise an existing stack entry. A node is built only when that fails. With -1,
    * the initial pendingScreen, getHandler finds nothing and showScreen receives null.
    */
   private void showScreenIfNew(int screenNumber) {
      synchronized(this.screenStack) {
         if(!this.screenStack.showScreenById(screenNumber, true)) {
            ScreenNode foundNode = this.getScreenInternal(screenNumber, null, false);
            this.screenStack.showScreen(foundNode);
         }

      }
   }

   /**
    * Not locked and not cached. The caller supplies the owner, which skips the handler lookup.
    */
   public ScreenNode getOrCreateScreen(int screenNumber, Screen ownerHandler) {
      return this.getScreenInternal(screenNumber, ownerHandler, false);
   }

   public void clearScreens() {
      synchronized(this.screenStack) {
         // Under the stack lock this pauses the current screen, and restoreScreens resumes it.
         // applyPauseState calls it on both pausing and resuming.
         this.screenStack.pauseScreen();
      }
   }

   public void restoreScreens() {
      synchronized(this.screenStack) {
         this.screenStack.resumeScreen();
      }
   }

   /**
    * Rebuilds the stack on the base screen: with withRoutePlanner the route selection screen (300) is shown on
    * top; with pushOnly the base is only pushed.
    */
   public void restoreStack(boolean withRoutePlanner, boolean pushOnly) {
      this.screenStack.clearScreens();
      if(withRoutePlanner) {
         this.screenStack.pushScreen(this.baseScreen);
         // Screen 300 and its RouteSelectionScreen are not cached, so each call builds both
         // afresh.
         this.screenStack.showScreen(this.getScreen(300));
      } else if(pushOnly) {
         this.screenStack.pushScreen(this.baseScreen);
      } else {
         this.screenStack.showScreen(this.baseScreen);
      }

   }

   public void showNewScreen(int screenNumber, Screen ownerHandler) {
      // Bypasses both caches and the handler lookup. An unsupported id only logs a warning and
      // leaves the stack unchanged.
      ScreenNode createdNode = this.host.createScreenById(screenNumber, ownerHandler);
      if(createdNode != null) {
         this.screenStack.showScreen(createdNode);
      } else {
         Log.warn((new StringBuffer()).append("Polaris.showScreen() unsupported screen=").append(screenNumber).toString());
      }

   }

   /**
    * Screen changes are deferred while a route is active: the target is kept in pendingScreen and
    * a notice is shown, and onClose later shows it. Both modes test the session's routeState; only
    * outside logging mode does state 5 tear the route down immediately without asking.
    */
   public void navigateTo(int screenNumber) {
      // In logging mode any nonzero routeState defers. Outside it, state 0 switches directly; for
      // example, state 5 shows the target, resets the route and disposes the route controller.
      if(this.logging) {
         if(this.session.routeState == 0) {
            this.showScreenIfNew(screenNumber);
         } else {
            this.pendingScreen = screenNumber;
            this.showNotice(StringPool.getChars(40), this);
         }
      } else if(this.session.routeState == 0) {
         this.showScreenIfNew(screenNumber);
      } else if(this.session.routeState == 5) {
         this.showScreenIfNew(screenNumber);
         infoHandler.resetRoute(true);
         this.disposeInfo();
      } else {
         this.pendingScreen = screenNumber;
         this.showNotice(StringPool.getChars(40), this);
      }

   }

   public void showNotice(char[] noticeText, Callback noticeCallback) {
      messenger.setHandler(noticeCallback, noticeText);
      // Notice screen id 4 is built afresh on each call. navigateTo passes this controller as
      // callback, whose onClose shows the deferred screen.
      ScreenNode noticeNode = this.host.createScreenById(4, messenger);
      this.screenStack.showScreen(noticeNode);
   }

   /**
    * Resolves in three stages: fixed handlers from the first switch, then the cache under the raw
    * id, then a newly built handler. For example, the first getHandler(5) builds, initialises and
    * caches a SettingsHandler, and later calls return it without init. getHandler(209) builds a
    * new LoginForm on every call.
    */
   public Screen getHandler(int handlerId) {
      Screen foundHandler = null;
      switch(handlerId) {
      case 1:
      case 6:
         foundHandler = alertHandler;
         break;
      case 100:
      case 110:
      case 205:
         foundHandler = this.mainHandler;
         break;
      case 400:
         // Id 400 builds the route controller on demand. ensureInfoScreen initialises it, so this
         // path returns it without another init.
         if(infoHandler == null) {
            this.ensureInfoScreen();
         }

         foundHandler = infoHandler;
      }

      if(foundHandler != null) {
         return foundHandler;
      } else {
         Integer cacheKey = new Integer(handlerId);
         Screen cachedHandler = (Screen)this.screenCache.get(cacheKey);
         if(cachedHandler != null) {
            return cachedHandler;
         } else {
            String wrongIdMessage = null;
            boolean keepInCache = false;
            switch(handlerId) {
            case 2:
            case 3:
            case 4:
               // Listed ids that have no handler here log a warning and return null. Ids that are
               // not listed return null silently.
               wrongIdMessage = (new StringBuffer()).append("getHandler: wrong hdl=").append(handlerId).toString();
               break;
            case 5:
               foundHandler = new SettingsHandler(handlerId, this);
               keepInCache = true;
               break;
            case 7:
            case 203:
            case 204:
            case 208:
            case 301:
            case 651:
               wrongIdMessage = (new StringBuffer()).append("getHandler: wrong hdl=").append(handlerId).toString();
               break;
            case 101:
               foundHandler = new GpsScreen(handlerId, this);
               keepInCache = true;
               break;
            case 102:
               foundHandler = new PointDetailScreen(handlerId, this);
               keepInCache = true;
               break;
            case 103:
               foundHandler = new LocationListScreen(handlerId, this);
               break;
            case 207:
               foundHandler = new ChoiceList(handlerId, this);
               break;
            case 209:
               foundHandler = new LoginForm(handlerId, this);
               break;
            case 300:
               foundHandler = new RouteSelectionScreen(handlerId, this);
               break;
            case 401:
            case 402:
            case 403:
            case 404:
               wrongIdMessage = (new StringBuffer()).append("getHandler: wrong hdl=").append(handlerId).toString();
               break;
            case 499:
               foundHandler = new RouteRenderer(handlerId, this);
               break;
            case 500:
               // The list handler is reused until closeCover clears it, so route state survives
               // repeated getHandler(500) calls.
               if(this.listHandler == null) {
                  this.listHandler = new PedestrianRouteHandler(handlerId, this);
                  this.listHandler.init();
               }

               foundHandler = this.listHandler;
               break;
            case 502:
            case 503:
            case 504:
            case 800:
               wrongIdMessage = (new StringBuffer()).append("getHandler: wrong hdl=").append(handlerId).toString();
               break;
            case 600:
            case 602:
               wrongIdMessage = (new StringBuffer()).append("getHandler: wrong hdl=").append(handlerId).toString();
               break;
            case 601:
               foundHandler = new AddressScreen(handlerId, this);
               break;
            case 610:
               foundHandler = new PoiScreen(handlerId, this);
               break;
            case 611:
            case 612:
               wrongIdMessage = (new StringBuffer()).append("getHandler: wrong hdl=").append(handlerId).toString();
               break;
            case 650:
               foundHandler = new LocationEditScreen(handlerId, this);
               break;
            // Ids 700 to 703 all map to smsHandler, which is null until activate runs with a
            // load callback present.
            case 700:
            case 701:
            case 702:
            case 703:
               foundHandler = this.smsHandler;
            }

            // Every newly obtained handler is initialised here, including listHandler and
            // smsHandler already initialised elsewhere; only ids 5, 101 and 102 are stored, so
            // the other ids get a fresh handler on each call.
            if(foundHandler != null) {
               foundHandler.init();
               if(keepInCache) {
                  this.screenCache.put(cacheKey, foundHandler);
               }
            } else if(wrongIdMessage != null) {
               Log.warn(wrongIdMessage);
            }

            return foundHandler;
         }
      }
   }

   public void showTitle(String phoneNumberText) {
      messenger.setPhoneNumber(phoneNumberText);
   }

   public Messenger getDisplayManager() {
      return messenger;
   }

   /**
    * Looks up screen screenNumber under key 3000 + screenNumber so screen entries never collide with handler
    * entries keyed by the raw id; for example screen 100 lives under 3100, which startRun fills
    * with baseScreen. A fresh screen is only cached when keepInCache is true, so getScreen builds a new
    * node on each miss.
    */
   private ScreenNode getScreenInternal(int screenNumber, Screen ownerHandler, boolean keepInCache) {
      // For example, getScreen(610) looks up key 3610, and on a miss asks getHandler(610), which
      // builds a new PoiScreen.
      Integer cacheKey = new Integer(3000 + screenNumber);
      ScreenNode foundNode = (ScreenNode)this.screenCache.get(cacheKey);
      if(foundNode != null) {
         return foundNode;
      } else {
         if(ownerHandler == null) {
            // The handler lookup may itself construct and initialise a handler as a side effect.
            ownerHandler = this.getHandler(screenNumber);
         }

         if(ownerHandler != null) {
            foundNode = this.host.createScreenById(screenNumber, ownerHandler);
            if(foundNode != null) {
               if(keepInCache) {
                  this.screenCache.put(cacheKey, foundNode);
               }
            } else {
               // A missing screen only logs a warning; a null owner returns null without any
               // warning.
               Log.warn((new StringBuffer()).append("Screen not found: ").append(screenNumber).toString());
            }
         }

         return foundNode;
      }
   }

   /**
    * Builds the line "<millis>/<model>/<from> to <to>.log" and logs it as a warning. For example,
    * time 1000, model M and items printing A and B give "1000/M/A to B.log".
    */
   public void logTransition(MapItem fromItem, MapItem toItem, boolean loggingOn) {
      this.logging = loggingOn;
      this.logBuffer.setLength(0);
      this.logBuffer.append(System.currentTimeMillis());
      this.logBuffer.append('/');
      // The model segment and its slash are left out when the model is null or empty.
      if(AppSettings.deviceModel != null && AppSettings.deviceModel.length() > 0) {
         this.logBuffer.append(AppSettings.deviceModel);
         this.logBuffer.append('/');
      }

      this.logBuffer.append(fromItem.toString());
      this.logBuffer.append(" to ");
      this.logBuffer.append(toItem.toString());
      this.logBuffer.append(".log");
      Log.warn(this.logBuffer.toString());
      this.logMetadata();
   }

   /**
    * Writes three info lines: the device name, deviceModel and profileName, each after its fixed
    * label.
    */
   public void logMetadata() {
      Log.info((new StringBuffer()).append("[METADATA] Device: ").append(this.getDeviceName()).toString());
      Log.info((new StringBuffer()).append("[METADATA] User Name: ").append(AppSettings.deviceModel).toString());
      Log.info((new StringBuffer()).append("[METADATA] Application Version: ").append(AppSettings.profileName).toString());
   }

   public void confirmRoute(boolean showPlanner) {
      // Unwinds to the base screen 100 without selecting it, then pushes a freshly built route
      // selection screen on top.
      if(showPlanner) {
         this.screenStack.showScreenById(100, false);
         this.screenStack.pushScreen(this.getScreen(300));
      }

      MapItem fromItem = this.session.startPoint;
      MapItem toItem = this.session.endPoint;
      String routeErrorText = null;
      // An endpoint of type -1 gets error text 55, and a start equal to the end gets 56. Either
      // one shows a five-second alert and starts no route.
      if(toItem.type == -1) {
         routeErrorText = StringPool.getString(55);
      } else if(fromItem.isSameAs(toItem)) {
         routeErrorText = StringPool.getString(56);
      }

      if(routeErrorText != null) {
         this.showAlert(null, routeErrorText, AlertType.ERROR, 5000);
      } else {
         // Route type 2 (pedestrian) goes through the list handler with logging on; every other
         // type uses the route controller with logging off.
         DataLoaders.getInstance().releaseAll();
         if(this.session.routeType == 2) {
            this.showRouteFromTo(fromItem, toItem);
         } else {
            // logTransition(false) writes the log line and keeps logging false for the route
            // controller path.
            this.logging = false;
            this.logTransition(fromItem, toItem, false);
            // The route controller must exist before requestRoute, so it is created here if
            // absent.
            this.ensureInfoScreen();
            infoHandler.requestRoute(fromItem, toItem);
         }
      }

   }

   /**
    * Tears down whichever route owner is active. The list handler must exist in logging mode, and
    * the route controller otherwise.
    */
   public void applyMode(boolean checkOptions) {
      if(this.logging) {
         this.closeCover(checkOptions);
      } else {
         infoHandler.resetRoute(checkOptions);
         this.disposeInfo();
      }

   }

   /**
    * AddressScreen 601 is not cached, so each call starts a new instance.
    */
   public void showResult(ItemSet resultSink) {
      ((AddressScreen)this.getHandler(601)).start(resultSink);
   }

   public Screen showList(MapItem centreItem, ItemSet resultSink) {
      // A new PoiScreen is built per call and returned so callers can hand it to showDetail later.
      PoiScreen poiHandler = (PoiScreen)this.getHandler(610);
      poiHandler.open(centreItem, resultSink);
      return poiHandler;
   }

   public Screen showDetail(Screen poiOwner, ItemSet resultSink, AddressScreen addressHandler) {
      // With no owner given, a fresh PoiScreen is used.
      if(poiOwner == null) {
         poiOwner = this.getHandler(610);
      }

      ((PoiScreen)poiOwner).openWith(resultSink, addressHandler);
      return poiOwner;
   }

   public void showFavorites(ItemSet resultSink) {
      ((LocationEditScreen)this.getHandler(650)).setParent(resultSink);
   }

   /**
    * PointDetailScreen 102 is cached, so showRoute and showPlace drive the same instance across
    * calls.
    */
   public void showRoute(MapItem placeItem, ItemSet resultSink) {
      ((PointDetailScreen)this.getHandler(102)).show(placeItem, resultSink);
   }

   public void showPlace(MapItem placeItem, String placeSubtitle, Image placeIcon, String placeTitle, String placeDetail, ItemSet resultSink) {
      ((PointDetailScreen)this.getHandler(102)).show(placeItem, placeSubtitle, placeIcon, placeTitle, placeDetail, resultSink);
   }

   /**
    * RouteRenderer 499 is rebuilt on each call.
    */
   public void showNearby(MapItem placeItem) {
      ((RouteRenderer)this.getHandler(499)).load(placeItem);
   }

   public void showListAt(MapItem placeItem, int chosenIndex) {
      ((LocationEditScreen)this.getHandler(650)).onLocationChosen(placeItem, chosenIndex);
   }

   /**
    * Always returns true. smsHandler must have been created by activate.
    */
   public boolean addStop(MapItem placeItem) {
      this.smsHandler.composeSms(placeItem);
      return true;
   }

   public void closeCover(boolean checkOptions) {
      // Clearing the field makes the next getHandler(500) build and initialise a new list handler.
      this.listHandler.finish(checkOptions, true);
      this.listHandler = null;
   }

   public void closeSidePanel() {
      this.listHandler.holder.showRoute(false);
   }

   /**
    * Hides the route layer on the list handler's holder in logging mode, otherwise on the route
    * controller's callback when one exists.
    */
   public void refreshSidePanel() {
      if(this.logging) {
         this.listHandler.holder.showRouteLayer(false);
      } else if(infoHandler.routeCallback != null) {
         infoHandler.routeCallback.showRouteLayer(false);
      }

   }

   public void showRouteFromTo(MapItem fromItem, MapItem toItem) {
      // The logging flag is set to true before the list handler is fetched; getHandler(500) is
      // called for its side effect of creating listHandler.
      this.logTransition(fromItem, toItem, true);
      this.getHandler(500);
      this.listHandler.startRoute(fromItem, toItem, true);
   }

   public void closeInfo() {
      // No-op when the route controller has no route callback.
      if(infoHandler.routeCallback != null) {
         infoHandler.routeCallback.showRoute(false);
      }

   }

   public void showStops(boolean unusedFlag) {
      // The SMS handler owns screen 702. The parameter is ignored.
      this.showNewScreen(702, this.smsHandler);
   }

   public void showAbout() {
      // Sets host mode 1 and queues the phrase for key 16 before the three-second info alert.
      this.host.setMode((byte)1);
      this.sendKey(16);
      this.showAlert(StringPool.getString(140), StringPool.getString(80), AlertType.INFO, 3000);
   }

   public void resetState() {
      AddressScreen.updateCountry(false);
      PoiScreen.doNothing();
   }

   public boolean navigatePrevious(boolean showError) {
      // The session fills routeRequest, and applyRouteState then copies the position from it.
      this.session.setPrevious(this.routeRequest);
      return this.applyRouteState(showError);
   }

   public boolean navigateNext(boolean showError) {
      this.session.setNext(this.routeRequest);
      return this.applyRouteState(showError);
   }

   public boolean navigateFirst(boolean showError) {
      this.session.setFirst(this.routeRequest);
      return this.applyRouteState(showError);
   }

   /**
    * Only request version 1 is copied into the route candidate; otherwise an error is shown only
    * when showError asks for it.
    */
   private boolean applyRouteState(boolean showError) {
      boolean routeFound = false;
      if(this.routeRequest.fixStatus == 1) {
         // The E6 coordinates are copied into the session's current location in place.
         this.session.currentLocation.lat = this.routeRequest.latitudeE6;
         this.session.currentLocation.lon = this.routeRequest.longitudeE6;
         routeFound = true;
      } else if(showError) {
         this.showRouteError();
      }

      return routeFound;
   }

   public void showRouteError() {
      // Text 51 is used in demo drive, without a GPS source, or when the source is not in state 1;
      // otherwise text 52.
      if(AppSettings.demoDrive || this.session.gpsSource == null || this.session.gpsSource.getState() != 1) {
         this.showAlert(null, StringPool.getString(51), AlertType.ERROR, 5000);
      } else {
         this.showAlert(null, StringPool.getString(52), AlertType.ERROR, 5000);
      }

   }

   public void onClose() {
      // The deferred screen is shown first, then applyMode(true) tears down the active route.
      this.showScreenIfNew(this.pendingScreen);
      this.applyMode(true);
   }

   public void onUpdate() {
      // Pops one screen and shows the new top.
      this.screenStack.popScreensAndShow(1);
   }

   public NetManager getDataStore() {
      // Built lazily and kept until releaseResources clears it. reloadDataStore always replaces
      // it.
      if(this.dataStore == null) {
         this.dataStore = NetManager.getInstance(AppSettings.serverUrl, this.host.netPriority, this.host);
      }

      return this.dataStore;
   }

   public void reloadDataStore() {
      this.dataStore = NetManager.getInstance(AppSettings.serverUrl, this.host.netPriority, this.host);
   }

   /**
    * Runs up to four save steps in order, each only while the budget is positive. A step's time is
    * deducted only when it returns true, so time spent in a false step is added to the next true
    * step. For example, with budget 100, settings true after 30 ms leaves 70; then address book
    * false after 20 ms and history true after 10 ms leaves 40, and 60 is returned.
    */
   public int waitForTasks(int budgetMs) {
      long stepStart = System.currentTimeMillis();
      byte savedSteps = 0;
      long firstStart = stepStart;
      if(budgetMs > 0 && AppSettings.saveSettings()) {
         long stepEnd = System.currentTimeMillis();
         budgetMs = (int)(budgetMs - (stepEnd - stepStart));
         ++savedSteps;
         stepStart = stepEnd;
      }

      if(budgetMs > 0 && AddressBook.saveAll()) {
         long stepEnd = System.currentTimeMillis();
         budgetMs = (int)(budgetMs - (stepEnd - stepStart));
         ++savedSteps;
         stepStart = stepEnd;
      }

      if(budgetMs > 0 && LocationHistory.saveIfDirty()) {
         long stepEnd = System.currentTimeMillis();
         budgetMs = (int)(budgetMs - (stepEnd - stepStart));
         ++savedSteps;
         stepStart = stepEnd;
      }

      if(budgetMs > 0 && SmsHandler.saveToRms()) {
         long stepEnd = System.currentTimeMillis();
         // The budget is only computed here and not carried further, since nothing follows this
         // step; the return value still reflects this step's time through stepStart.
         int leftBudget = (int)(budgetMs - (stepEnd - stepStart));
         ++savedSteps;
         stepStart = stepEnd;
      }

      // Returns the elapsed time up to the end of the last step that returned true, or 0 if none
      // did.
      return (int)(stepStart - firstStart);
   }

   public void resetDestination() {
      // The start point becomes the same object as the current location, and the end point a new
      // empty AddressItem.
      this.session.startPoint = this.session.currentLocation;
      this.session.endPoint = new AddressItem();
   }

   /**
    * Consumes the first queued kind from routeMetaData. Kinds 0 to 3 give text 90 with its
    * "<avoid>" placeholder filled by texts 247, 246, 248 and 249. Any other kind is dropped and
    * null is returned, as it also is when the queue is null or empty.
    */
   public char[] pollMessage() {
      char[] messageChars = null;
      if(this.session.routeMetaData != null && this.session.routeMetaData.size() > 0) {
         // The queue is expected to hold Byte elements; any other type fails the cast.
         byte messageKind = ((Byte)this.session.routeMetaData.elementAt(0)).byteValue();
         this.session.routeMetaData.removeElementAt(0);
         switch(messageKind) {
         case 0:
            messageChars = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(247));
            break;
         case 1:
            messageChars = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(246));
            break;
         case 2:
            messageChars = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(248));
            break;
         case 3:
            messageChars = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(249));
            break;
         case 4:
         case 5:
         case 6:
            messageChars = StringPool.getChars(91);
            int scanIndex = 0;

            // For kinds 4 to 6, text 91 is returned once, and every remaining entry of kinds 4 to
            // 6 is removed so the message is not repeated.
            while(scanIndex < this.session.routeMetaData.size()) {
               Byte queuedEntry = (Byte)this.session.routeMetaData.elementAt(scanIndex);
               byte queuedKind = queuedEntry.byteValue();
               if(queuedKind == 4 || queuedKind == 5 || queuedKind == 6) {
                  this.session.routeMetaData.removeElementAt(scanIndex);
               } else {
                  ++scanIndex;
               }
            }
         }
      }

      return messageChars;
   }

   public void initLogging() {
      // A logLevel of 0 forces logging off whatever logMethod says. The constructor calls this
      // after overwriting logLevel with 2, so logMethod decides.
      switch(AppSettings.logLevel == 0 ? 0 : AppSettings.logMethod) {
      // The cases follow Param-Logger-Method: 1 CONSOLE, 2 HTTP (console when the server does not
      // answer), 3 MEMORY, 4 RMS.
      case 1:
         Log.logToConsole();
         break;
      case 2:
         try {
            // If the server connection throws IOException, logging falls back to the console.
            Log.logToServer((new StringBuffer()).append("http://logs.example:8080/inca/log/").append(NetManager.clientId).toString(), (new StringBuffer()).append(AppSettings.deviceModel).append("_polaris.log").toString(), this.host.logBatchLines);
            break;
         } catch (IOException serverError) {
            Log.logToConsole();
            break;
         }
      case 3:
         Log.logToBuffer();
         break;
      case 4:
         Log.logTo(this.host.logBatchLines);
         break;
      // Catches logLevel 0 and any unlisted method value.
      default:
         Log.disable();
      }

   }

   public void showExitNotice() {
      // Fills the placeholder in text 42 with the locale name and passes the result to the
      // messenger.
      char[] appNameText = StringPool.replaceChars(42, "<application-name>", UiSettings.localeName);
      messenger.submitText(appNameText);
   }

   /**
    * Bits 1, 2, 4 and 8 of routeFlags each add kinds 0 to 3 with count 99, not enabled. Bit 16
    * picks enabled kinds 4 to 6 with count 99; without it, the same kinds get count 1, not
    * enabled. For example, flags 5 give kinds 0 and 2 plus three entries for kinds 4 to 6, so the
    * list always has at least three entries.
    */
   public Vector getMenuItems() {
      Vector menuEntries = new Vector();
      if((this.session.routeFlags & 1) > 0) {
         this.addMenuItem(menuEntries, (byte)0, (short)99, false);
      }

      if((this.session.routeFlags & 2) > 0) {
         this.addMenuItem(menuEntries, (byte)1, (short)99, false);
      }

      if((this.session.routeFlags & 4) > 0) {
         this.addMenuItem(menuEntries, (byte)2, (short)99, false);
      }

      if((this.session.routeFlags & 8) > 0) {
         this.addMenuItem(menuEntries, (byte)3, (short)99, false);
      }

      if((this.session.routeFlags & 16) > 0) {
         this.addMenuItem(menuEntries, (byte)4, (short)99, true);
         this.addMenuItem(menuEntries, (byte)5, (short)99, true);
         this.addMenuItem(menuEntries, (byte)6, (short)99, true);
      } else {
         this.addMenuItem(menuEntries, (byte)4, (short)1, false);
         this.addMenuItem(menuEntries, (byte)5, (short)1, false);
         this.addMenuItem(menuEntries, (byte)6, (short)1, false);
      }

      return menuEntries;
   }

   private void addMenuItem(Vector menuEntries, byte entryKind, short entryCount, boolean entryEnabled) {
      SaveEntry menuEntry = new SaveEntry();
      menuEntry.kind = entryKind;
      menuEntry.count = entryCount;
      menuEntry.enabled = entryEnabled;
      menuEntries.addElement(menuEntry);
   }

   public Command createCommand(int commandKind, String commandLabel) {
      return this.host.createCommand(commandKind, commandLabel);
   }

   public String getDeviceName() {
      return this.host.getDeviceName();
   }

   public boolean isDisplayHidden() {
      boolean displayHidden = false;
      // Background always counts as hidden. While the host is not ready, the result stays false.
      if(this.inBackground) {
         displayHidden = true;
      } else if(this.host.isReady()) {
         Displayable currentDisplayable = this.screenStack.getDisplay().getCurrent();
         // Otherwise hidden unless a current displayable exists and reports itself shown.
         if(currentDisplayable != null && currentDisplayable.isShown()) {
            displayHidden = false;
         } else {
            displayHidden = true;
         }
      }

      return displayHidden;
   }

   private void ensureInfoScreen() {
      // Builds the controller and screen once, until disposeInfo clears them, and publishes both
      // in GuidanceThread's static fields.
      if(infoHandler == null) {
         infoHandler = new RouteController(400, this);
         infoHandler.init();
         infoScreen = this.host.createScreenById(400, infoHandler);
         GuidanceThread.screen = infoHandler;
         GuidanceThread.mapView = infoScreen;
      }

   }

   public void disposeInfo() {
      infoHandler.releaseResources();
      // mainThread must still exist here; releaseResources sets it to null.
      this.mainThread.release();
      infoHandler = null;
      infoScreen = null;
   }

   public void setPaused(boolean pausing) {
      // Every pause reapplies the paused state. A resume acts only when the depth reaches zero or
      // below. For example, two pauses reach depth 2; the first resume leaves 1 and stays paused,
      // and the second reaches 0 and resumes.
      if(pausing) {
         ++this.pauseDepth;
         this.applyPauseState(true);
      } else {
         --this.pauseDepth;
         if(this.pauseDepth <= 0) {
            this.applyPauseState(false);
         }
      }

   }

   private void applyPauseState(boolean pausing) {
      // When resuming on a host that is not cancelable, the depth is raised back by one and
      // nothing else happens, so another setPaused(false) is needed later.
      if(!pausing && !this.host.isCancelable()) {
         ++this.pauseDepth;
      } else {
         // The mode swap, repository activity and screen refresh run only when the requested state
         // differs from the volumeLevel == 0 test; clearScreens always runs afterwards.
         if(pausing != (AppSettings.volumeLevel == 0)) {
            ((SettingsHandler)this.getHandler(5)).restoreMode(pausing);
            // Speech output is deactivated while paused and reactivated on resume.
            SpeechOutput displayStore = this.host.getDisplayManager();
            if(displayStore != null) {
               displayStore.setActive(!pausing);
            }

            // The top screen is updated so it redraws in the new mode.
            ScreenNode topNode = this.screenStack.getCurrentScreen();
            if(topNode != null) {
               topNode.update();
            }
         }

         this.clearScreens();
      }

   }

}
