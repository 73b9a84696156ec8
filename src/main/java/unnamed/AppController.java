package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppController implements ScreenListener, Acceptor, Callback {
   public static int instanceCount = 0;
   public static boolean loaded = false;
   public boolean logging = false;
   public AppContext host;
   public GuidanceThread mainThread;
   public static Screen alertHandler;
   public static ManeuverPanel messenger;
   public Screen mainHandler;
   public ScreenNode baseScreen;
   public static RouteController infoHandler;
   public static ScreenNode infoScreen;
   public ScreenNode alertScreen;
   public Hashtable screenCache;
   public SeekState routeRequest;
   private ScreenManager screenStack;
   public SmsHandler loadingHandler;
   public ListHandler listHandler;
   public boolean busy = false;
   private int pendingScreen = -1;
   public boolean inBackground;
   public boolean exiting;
   public RoadState session;
   private NetManager dataStore;
   private int[] keyBuffer;
   private StringBuffer logBuffer;
   private int pauseDepth = 0;

   /**
    * Settings are loaded before any field that depends on them. On an emulator, mapZoom 2 is
    * lowered to 1 before initLogging reads it.
    */
   public AppController(AppContext var1, int var2) {
      this.host = var1;
      this.screenCache = new Hashtable();
      this.logBuffer = new StringBuffer();
      this.keyBuffer = new int[1];
      AppSettings.setRecordStore(var1.settings);
      AppSettings.loadSettings();
      NumberSpeller.language = AppSettings.lastRoute;
      Settings2.cachePath = AppSettings.lastRoute;
      Settings2.resourceRoot = AppSettings.lastDestination;
      Settings2.soundEnabled = LangUtil.isLeftToRight(Settings2.cachePath);
      Settings2.vibrateEnabled = LangUtil.isLeftToRight(Settings2.resourceRoot);
      if(AppSettings.deviceModel == null || AppSettings.deviceModel.length() <= 0) {
         AppSettings.deviceModel = var1.getLabelText();
      }

      if(var1.emulator) {
         if(AppSettings.mapZoom == 2) {
            AppSettings.mapZoom = 1;
         }

         AppSettings.autoReroute = false;
      }

      this.session = new RoadState();
      // The log level is taken from the stored voiceVolume before it is overwritten with 2.
      Log.init(AppSettings.voiceVolume);
      AppSettings.voiceVolume = 2;
      this.initLogging();
      SessionState.paused = AppSettings.avoidFerries;
      EventScheduler.ensureStarted(var1.marginX);
      this.screenStack = ScreenManager.getInstance(this.host.settings);
      this.routeRequest = new SeekState();
      messenger = new ManeuverPanel(-1, this);
      alertHandler = new Screen(-2, this) {
         final AppController controller=unnamed.AppController.this;
      };
   }

   public void initialize(boolean var1) {
      try {
         KeyActions.setOwner(this);
         DataLoaders.getInstance().loadAll();
         this.resetState();
         AppSettings.initRouteTypeNames();
      } catch (Exception var3) {
         Log.error("Failed to load resources: " + var3.toString());
      }

   }

   public void startRun(ScreenNode var1) {
      Log.info((new StringBuffer()).append("Polaris: startRun ").append(this.host.getDeviceName()).append(this.host.emulator?" emulator":"").toString());
      this.mainThread = new GuidanceThread(this);
      this.inBackground = false;
      this.exiting = false;
      this.mainHandler = new CoverHandler(100, this);
      this.mainHandler.init();
      this.baseScreen = IncaMidlet.unusedLogger.getScreen(100, this.mainHandler);
      Integer var2 = new Integer(3100);
      this.screenCache.put(var2, this.baseScreen);
      this.alertScreen = this.host.createScreenById(3, messenger);
      ((LoginForm)this.getHandler(209)).start2(this.host.autoSync, var1);
   }

   /**
    * The guidance thread starts only when both session and thread exist; the loading handler is
    * created only once, on the first call that has a callback.
    */
   public void activate() {
      AddressScreen.updateCountry(false);
      System.gc();
      if(this.session != null && this.mainThread != null) {
         this.session.routeState = RoadState.DEFAULT_STATE;
         this.mainThread.setPriority(this.host.marginY);
         this.mainThread.start();
      }

      LoadCallback var1 = this.host.getStorage();
      if(var1 != null && this.loadingHandler == null) {
         this.loadingHandler = new SmsHandler(700, this);
         this.loadingHandler.init();
         var1.onLoaded(this.loadingHandler, 5);
      }

      this.host.finishStartup();
   }

   public void onForeground() {
      this.inBackground = false;
      if(AppSettings.soundEnabled) {
         this.setPaused(this.inBackground);
      }

   }

   public void onBackground() {
      this.inBackground = true;
      if(AppSettings.soundEnabled) {
         this.setPaused(this.inBackground);
      }

   }

   /**
    * Idempotent: the exiting flag makes repeat calls no-ops. With var1 true the waiting MIDlet
    * thread is woken instead of calling notifyDestroyed.
    */
   public void exit(boolean var1) {
      if(!this.exiting) {
         this.exiting = true;
         if(var1) {
            this.releaseResources();
            EventScheduler.shutdown(this.getDeviceName());
            this.screenStack.showScreen((ScreenNode)null);
            synchronized(this.host.settings) {
               this.host.settings.notify();
            }
         } else if(Settings2.logEnabled) {
            // A timer with id -77 is armed for 15 s; if cleanup on the worker thread stalls,
            // accepts(-77) destroys the MIDlet anyway. The worker cancels the timer once
            // releaseResources returns.
            final ListNode var2 = EventScheduler.scheduleWithId(-77, this, 15000);
            (new Thread() {
               private final ListNode task = var2;
               final AppController controller=unnamed.AppController.this;

               public void run() {
                  this.controller.showText((ToggleListener)null, StringPool.getChars(103));
                  this.controller.releaseResources();
                  EventScheduler.cancel(this.task);
                  // Dismisses the progress text shown at the start of the worker, if it is still
                  // the current screen.
                  this.controller.confirmDialog(false);
                  EventScheduler.shutdown(this.controller.getDeviceName());
                  this.controller.screenStack.showScreen((ScreenNode)null);
                  ((MIDlet)this.controller.host.settings).notifyDestroyed();
               }
            }).start();
         } else {
            this.releaseResources();
            EventScheduler.shutdown(this.getDeviceName());
            this.screenStack.showScreen((ScreenNode)null);
            ((MIDlet)this.host.settings).notifyDestroyed();
         }
      }

   }

   /**
    * Each teardown step has its own try block so a failure in one never skips the rest; the
    * guidance thread is stopped first so it cannot use the engine or logger while they close.
    */
   private void releaseResources() {
      try {
         if(this.mainThread != null) {
            this.mainThread.stopAndWait();
            this.mainThread = null;
         }
      } catch (Exception var4) {
         ;
      }

      try {
         if(this.session.gpsSource != null) {
            this.session.gpsSource.clear();
         }
      } catch (Exception var3) {
         ;
      }

      try {
         Log.close();
         NetManager.shutdown();
         this.dataStore = null;
      } catch (Exception var2) {
         ;
      }

      try {
         this.host.update();
      } catch (Exception var1) {
         ;
      }

   }

   /**
    * Only the -77 shutdown watchdog is acted upon; always returns false.
    */
   public boolean accepts(int var1) {
      if(var1 == -77) {
         ((MIDlet)this.host.settings).notifyDestroyed();
      }

      return false;
   }

   public static Image loadImage(int var0, Hashtable var1, boolean var2) {
      return messenger.getManeuverIcon(var0, var1, var2);
   }

   /**
    * Every branch returns true, so every code is accepted.
    */
   public boolean isValidCode(int var1) {
      boolean var2;
      if(var1 >= 700 && var1 <= 703) {
         var2 = true;
      } else if(var1 >= 500 && var1 <= 505) {
         var2 = true;
      } else if(var1 == 404) {
         var2 = true;
      } else if(var1 == 8) {
         var2 = true;
      } else {
         var2 = true;
      }

      return var2;
   }

   public boolean isCurrentScreen(ScreenNode var1) {
      boolean var2 = false;
      if(var1 != null && this.screenStack != null) {
         var2 = var1.getIndex() == this.screenStack.getCurrentId();
      }

      return var2;
   }

   public int getScreenType() {
      return this.screenStack.getCurrentId();
   }

   public void setStackLocked(boolean var1) {
      this.screenStack.cycleScreen(var1);
   }

   public boolean findScreen(int var1) {
      return this.screenStack.popScreens(var1) != null;
   }

   public boolean containsScreen(int var1) {
      return this.screenStack.popScreensAndShow(var1) != null;
   }

   public boolean removeScreen(int var1) {
      return this.screenStack.showScreenById(var1, false);
   }

   public boolean selectScreen(int var1) {
      return this.screenStack.showScreenById(var1, true);
   }

   public void setLocked(boolean var1) {
      this.screenStack.showTopScreen(var1);
   }

   public ScreenNode getScreen(int var1) {
      synchronized(this.screenStack) {
         return this.getScreenInternal(var1, (Screen)null, false);
      }
   }

   public ScreenNode getCachedScreen(int var1) {
      synchronized(this.screenStack) {
         return this.getScreenInternal(var1, (Screen)null, true);
      }
   }

   public void showScreen(int var1) {
      synchronized(this.screenStack) {
         ScreenNode var3 = this.getScreenInternal(var1, (Screen)null, false);
         if(var3 != null) {
            this.screenStack.showScreen(var3);
         }
      }

   }

   public void pushScreen(ScreenNode var1) {
      this.screenStack.showScreen(var1);
   }

   public void popScreen(ScreenNode var1) {
      if(var1 != null) {
         this.screenStack.pushScreen(var1);
      }

   }

   public void showAlert(String var1, String var2, AlertType var3, int var4) {
      this.showAlertOn(alertHandler, var1, var2, var3, var4);
   }

   /**
    * Skipped while another alert (screen id 2) is current, so alerts never stack; showing one
    * locks navigation until cancelDialog unlocks it.
    */
   public void showAlertOn(Screen var1, String var2, String var3, AlertType var4, int var5) {
      synchronized(this.screenStack) {
         if(this.screenStack.getCurrentId() != 2) {
            ScreenNode var6 = this.host.createAlert(var1, var2, var3, var4, var5);
            this.screenStack.showScreen(var6);
            this.screenStack.setNavigationLocked(true);
         }
      }

   }

   public void showText(ToggleListener var1, char[] var2) {
      messenger.setTextModel(var1, var2);
      this.screenStack.showScreen(this.alertScreen);
   }

   /**
    * Acts only when the text screen (id 3) is current; returns whether it did. var1 picks
    * popScreensAndShow over popScreens.
    */
   public boolean confirmDialog(boolean var1) {
      boolean var2 = false;
      synchronized(this.screenStack) {
         if(this.screenStack.getCurrentId() == 3) {
            var2 = true;
            if(var1) {
               this.screenStack.popScreensAndShow(1);
            } else {
               this.screenStack.popScreens(1);
            }
         }

         return var2;
      }
   }

   /**
    * Counterpart for alerts (id 2); also releases the navigation lock set by showAlertOn.
    */
   public boolean cancelDialog(boolean var1) {
      boolean var2 = false;
      synchronized(this.screenStack) {
         if(this.screenStack.getCurrentId() == 2) {
            var2 = true;
            this.screenStack.setNavigationLocked(false);
            if(var1) {
               this.screenStack.popScreensAndShow(1);
            } else {
               this.screenStack.popScreens(1);
            }
         }

         return var2;
      }
   }

   public void showEmptyMessage() {
      this.showTitle((String)null);
   }

   public void showMainMenu() {
      this.showScreen(5);
   }

   public void showSettings() {
      this.showScreen(101);
   }

   public void showStartScreen() {
      this.navigateTo(100);
   }

   public boolean handleCommand(Command var1) {
      return this.host.handleCommand(var1, alertHandler);
   }

   public void setDisplayable(Displayable var1) {
      this.host.setScreen(var1);
   }

   public void removeDisplayable(Displayable var1) {
      this.host.pushScreen(var1);
   }

   public void showDisplayable(Displayable var1) {
      this.host.showScreen(var1);
   }

   /**
    * Translates key var1 through the table; -1 means no mapping, and then the result is true
    * without writing anything.
    */
   public boolean sendKey(int var1) {
      boolean var2 = true;
      this.keyBuffer[0] = NumberSpeller.getTable1Value(var1);
      if(this.keyBuffer[0] != -1) {
         var2 = this.host.getDisplayManager().fillBuffer(this.keyBuffer, 1, 0);
      }

      return var2;
   }

   /**
    * Brings an existing stacked screen forward if there is one; otherwise builds the screen and
    * shows it.
    */
   private void showScreenIfNew(int var1) {
      synchronized(this.screenStack) {
         if(!this.screenStack.showScreenById(var1, true)) {
            ScreenNode var3 = this.getScreenInternal(var1, (Screen)null, false);
            this.screenStack.showScreen(var3);
         }

      }
   }

   public ScreenNode getOrCreateScreen(int var1, Screen var2) {
      return this.getScreenInternal(var1, var2, false);
   }

   public void clearScreens() {
      synchronized(this.screenStack) {
         this.screenStack.pauseScreen();
      }
   }

   public void restoreScreens() {
      synchronized(this.screenStack) {
         this.screenStack.resumeScreen();
      }
   }

   /**
    * Rebuilds the stack on the base screen: with var1 the route selection screen (300) is shown on
    * top; with var2 the base is only pushed.
    */
   public void restoreStack(boolean var1, boolean var2) {
      this.screenStack.clearScreens();
      if(var1) {
         this.screenStack.pushScreen(this.baseScreen);
         this.screenStack.showScreen(this.getScreen(300));
      } else if(var2) {
         this.screenStack.pushScreen(this.baseScreen);
      } else {
         this.screenStack.showScreen(this.baseScreen);
      }

   }

   public void showNewScreen(int var1, Screen var2) {
      ScreenNode var3 = this.host.createScreenById(var1, var2);
      if(var3 != null) {
         this.screenStack.showScreen(var3);
      } else {
         Log.warn((new StringBuffer()).append("Polaris.showScreen() unsupported screen=").append(var1).toString());
      }

   }

   /**
    * Screen changes are deferred while a route is active: the target is kept in pendingScreen and
    * a notice is shown, and onClose later shows it. Both modes test the session's routeState; only
    * outside logging mode does state 5 tear the route down immediately without asking.
    */
   public void navigateTo(int var1) {
      if(this.logging) {
         if(this.session.routeState == 0) {
            this.showScreenIfNew(var1);
         } else {
            this.pendingScreen = var1;
            this.showNotice(StringPool.getChars(40), this);
         }
      } else if(this.session.routeState == 0) {
         this.showScreenIfNew(var1);
      } else if(this.session.routeState == 5) {
         this.showScreenIfNew(var1);
         infoHandler.resetRoute(true);
         this.disposeInfo();
      } else {
         this.pendingScreen = var1;
         this.showNotice(StringPool.getChars(40), this);
      }

   }

   public void showNotice(char[] var1, Callback var2) {
      messenger.setHandler(var2, var1);
      ScreenNode var3 = this.host.createScreenById(4, messenger);
      this.screenStack.showScreen(var3);
   }

   /**
    * Resolves the handler for an id in three tiers: fixed shared handlers first, then the handler
    * cache, then construction. Returns null for unknown ids and for ids listed as wrong, which
    * only log a warning.
    */
   public Screen getHandler(int var1) {
      Screen var2 = null;
      switch(var1) {
      case 1:
      case 6:
         var2 = alertHandler;
         break;
      case 100:
      case 110:
      case 205:
         var2 = this.mainHandler;
         break;
      case 400:
         if(infoHandler == null) {
            this.ensureInfoScreen();
         }

         var2 = infoHandler;
      }

      // The cache is consulted only for ids not covered by the fixed shared cases above.
      if(var2 != null) {
         return (Screen)var2;
      } else {
         Integer var6 = new Integer(var1);
         Screen var3 = (Screen)this.screenCache.get(var6);
         if(var3 != null) {
            return var3;
         } else {
            String var5 = "getHandler: wrong hdl=";
            String var4 = null;
            boolean var7 = false;
            switch(var1) {
            case 2:
            case 3:
            case 4:
               var4 = (new StringBuffer()).append("getHandler: wrong hdl=").append(var1).toString();
               break;
            case 5:
               var2 = new AvoidOptions(var1, this);
               var7 = true;
               break;
            case 7:
            case 203:
            case 204:
            case 208:
            case 301:
            case 651:
               var4 = (new StringBuffer()).append("getHandler: wrong hdl=").append(var1).toString();
               break;
            case 101:
               var2 = new GpsScreen(var1, this);
               var7 = true;
               break;
            case 102:
               var2 = new PointDetailScreen(var1, this);
               var7 = true;
               break;
            case 103:
               var2 = new LocationListScreen(var1, this);
               break;
            case 207:
               var2 = new ChoiceList(var1, this);
               break;
            case 209:
               var2 = new LoginForm(var1, this);
               break;
            case 300:
               var2 = new RouteSelectionScreen(var1, this);
               break;
            case 401:
            case 402:
            case 403:
            case 404:
               var4 = (new StringBuffer()).append("getHandler: wrong hdl=").append(var1).toString();
               break;
            case 499:
               var2 = new RouteRenderer(var1, this);
               break;
            case 500:
               // listHandler is created once and reused until closeCover clears it;
               // showRouteFromTo calls getHandler(500) just to make sure it exists.
               if(this.listHandler == null) {
                  this.listHandler = new ListHandler(var1, this);
                  this.listHandler.init();
               }

               var2 = this.listHandler;
               break;
            case 502:
            case 503:
            case 504:
            case 800:
               var4 = (new StringBuffer()).append("getHandler: wrong hdl=").append(var1).toString();
               break;
            case 600:
            case 602:
               var4 = (new StringBuffer()).append("getHandler: wrong hdl=").append(var1).toString();
               break;
            case 601:
               var2 = new AddressScreen(var1, this);
               break;
            case 610:
               var2 = new PoiScreen(var1, this);
               break;
            case 611:
            case 612:
               var4 = (new StringBuffer()).append("getHandler: wrong hdl=").append(var1).toString();
               break;
            case 650:
               var2 = new LocationEditScreen(var1, this);
               break;
            // Ids 700 to 703 all map to loadingHandler, which is null until activate runs with a
            // load callback present.
            case 700:
            case 701:
            case 702:
            case 703:
               var2 = this.loadingHandler;
            }

            // Every newly obtained handler is initialised here, including listHandler and
            // loadingHandler already initialised elsewhere; only ids 5, 101 and 102 are stored, so
            // the other ids get a fresh handler on each call.
            if(var2 != null) {
               ((Screen)var2).init();
               if(var7) {
                  this.screenCache.put(var6, var2);
               }
            } else if(var4 != null) {
               Log.warn(var4);
            }

            return (Screen)var2;
         }
      }
   }

   public void showTitle(String var1) {
      messenger.setPhoneNumber(var1);
   }

   public ManeuverPanel getDisplayManager() {
      return messenger;
   }

   /**
    * Looks up screen var1 under key 3000 + var1 so screen entries never collide with handler
    * entries keyed by the raw id; for example screen 100 lives under 3100, which startRun fills
    * with baseScreen. A fresh screen is only cached when var3 is true, so getScreen builds a new
    * node on each miss.
    */
   private ScreenNode getScreenInternal(int var1, Screen var2, boolean var3) {
      Integer var4 = new Integer(3000 + var1);
      ScreenNode var5 = (ScreenNode)this.screenCache.get(var4);
      if(var5 != null) {
         return var5;
      } else {
         // A caller-supplied handler takes precedence; otherwise the shared handler for the id is
         // resolved, and a null handler yields a null screen without any warning.
         if(var2 == null) {
            var2 = this.getHandler(var1);
         }

         if(var2 != null) {
            var5 = this.host.createScreenById(var1, (Screen)var2);
            if(var5 != null) {
               if(var3) {
                  this.screenCache.put(var4, var5);
               }
            } else {
               Log.warn((new StringBuffer()).append("Screen not found: ").append(var1).toString());
            }
         }

         return var5;
      }
   }

   /**
    * Sets logging and writes a transition marker of the form time/model/start to end.log; the
    * model part is skipped when empty.
    */
   public void logTransition(MapItem var1, MapItem var2, boolean var3) {
      this.logging = var3;
      this.logBuffer.setLength(0);
      this.logBuffer.append(System.currentTimeMillis());
      this.logBuffer.append('/');
      if(AppSettings.deviceModel != null && AppSettings.deviceModel.length() > 0) {
         this.logBuffer.append(AppSettings.deviceModel);
         this.logBuffer.append('/');
      }

      this.logBuffer.append(var1.toString());
      this.logBuffer.append(" to ");
      this.logBuffer.append(var2.toString());
      this.logBuffer.append(".log");
      Log.warn(this.logBuffer.toString());
      this.logMetadata();
   }

   public void logMetadata() {
      String var1 = "[METADATA]";
      Log.info((new StringBuffer()).append("[METADATA] Device: ").append(this.getDeviceName()).toString());
      Log.info((new StringBuffer()).append("[METADATA] User Name: ").append(AppSettings.deviceModel).toString());
      Log.info((new StringBuffer()).append("[METADATA] Application Version: ").append(AppSettings.profileName).toString());
   }

   /**
    * Validates the endpoints before routing: an endpoint of type -1 or identical start and end
    * points raise an error alert and no route is requested.
    */
   public void confirmRoute(boolean var1) {
      if(var1) {
         this.screenStack.showScreenById(100, false);
         this.screenStack.pushScreen(this.getScreen(300));
      }

      MapItem var2 = this.session.startPoint;
      MapItem var3 = this.session.endPoint;
      String var4 = null;
      if(var3.type == -1) {
         var4 = StringPool.getString(55);
      } else if(var2.isSameAs(var3)) {
         var4 = StringPool.getString(56);
      }

      if(var4 != null) {
         this.showAlert((String)null, var4, AlertType.ERROR, 5000);
      } else {
         // Route type 2 (pedestrian) goes through the list handler with logging on; every other
         // type uses the route controller with logging off.
         DataLoaders.getInstance().releaseAll();
         if(this.session.routeType == 2) {
            this.showRouteFromTo(var2, var3);
         } else {
            this.logging = false;
            this.logTransition(var2, var3, false);
            this.ensureInfoScreen();
            infoHandler.requestRoute(var2, var3);
         }
      }

   }

   /**
    * Tears down whichever route path is active, selected by the logging flag that logTransition
    * set.
    */
   public void applyMode(boolean var1) {
      if(this.logging) {
         this.closeCover(var1);
      } else {
         infoHandler.resetRoute(var1);
         this.disposeInfo();
      }

   }

   public void showResult(ItemSet var1) {
      ((AddressScreen)this.getHandler(601)).start(var1);
   }

   public Screen showList(MapItem var1, ItemSet var2) {
      PoiScreen var3 = (PoiScreen)this.getHandler(610);
      var3.open(var1, var2);
      return var3;
   }

   public Screen showDetail(Screen var1, ItemSet var2, AddressScreen var3) {
      if(var1 == null) {
         var1 = this.getHandler(610);
      }

      ((PoiScreen)var1).openWith(var2, var3);
      return (Screen)var1;
   }

   public void showFavorites(ItemSet var1) {
      ((LocationEditScreen)this.getHandler(650)).setParent(var1);
   }

   public void showRoute(MapItem var1, ItemSet var2) {
      ((PointDetailScreen)this.getHandler(102)).show(var1, var2);
   }

   public void showPlace(MapItem var1, String var2, Image var3, String var4, String var5, ItemSet var6) {
      ((PointDetailScreen)this.getHandler(102)).show(var1, var2, var3, var4, var5, var6);
   }

   public void showNearby(MapItem var1) {
      ((RouteRenderer)this.getHandler(499)).load(var1);
   }

   public void showListAt(MapItem var1, int var2) {
      ((LocationEditScreen)this.getHandler(650)).onLocationChosen(var1, var2);
   }

   public boolean addStop(MapItem var1) {
      this.loadingHandler.setContact(var1);
      return true;
   }

   public void closeCover(boolean var1) {
      this.listHandler.finish(var1, true);
      this.listHandler = null;
   }

   public void closeSidePanel() {
      this.listHandler.holder.showRoute(false);
   }

   public void refreshSidePanel() {
      if(this.logging) {
         this.listHandler.holder.showRouteLayer(false);
      } else if(infoHandler.routeCallback != null) {
         infoHandler.routeCallback.showRouteLayer(false);
      }

   }

   public void showRouteFromTo(MapItem var1, MapItem var2) {
      this.logTransition(var1, var2, true);
      this.getHandler(500);
      this.listHandler.startRoute(var1, var2, true);
   }

   public void closeInfo() {
      if(infoHandler.routeCallback != null) {
         infoHandler.routeCallback.showRoute(false);
      }

   }

   public void showStops(boolean var1) {
      this.showNewScreen(702, this.loadingHandler);
   }

   public void showAbout() {
      this.host.setMode((byte)1);
      this.sendKey(16);
      this.showAlert(StringPool.getString(140), StringPool.getString(80), AlertType.INFO, 3000);
   }

   public void resetState() {
      AddressScreen.updateCountry(false);
      PoiScreen.doNothing();
   }

   public boolean navigatePrevious(boolean var1) {
      this.session.setPrevious(this.routeRequest);
      return this.applyRouteState(var1);
   }

   public boolean navigateNext(boolean var1) {
      this.session.setNext(this.routeRequest);
      return this.applyRouteState(var1);
   }

   public boolean navigateFirst(boolean var1) {
      this.session.setFirst(this.routeRequest);
      return this.applyRouteState(var1);
   }

   /**
    * Only request version 1 is copied into the route candidate; otherwise an error is shown only
    * when var1 asks for it.
    */
   private boolean applyRouteState(boolean var1) {
      boolean var2 = false;
      if(this.routeRequest.channels == 1) {
         this.session.currentLocation.lat = this.routeRequest.bestFrameStart;
         this.session.currentLocation.lon = this.routeRequest.bestPackedSize;
         var2 = true;
      } else if(var1) {
         this.showRouteError();
      }

      return var2;
   }

   /**
    * Message 52 is used only when the screen is not kept on and the engine exists in state 1;
    * otherwise message 51.
    */
   public void showRouteError() {
      if(AppSettings.keepScreenOn || this.session.gpsSource == null || this.session.gpsSource.getState() != 1) {
         this.showAlert((String)null, StringPool.getString(51), AlertType.ERROR, 5000);
      } else {
         this.showAlert((String)null, StringPool.getString(52), AlertType.ERROR, 5000);
      }

   }

   /**
    * Callback from the notice raised by navigateTo: stop the current route, then show the deferred
    * screen.
    */
   public void onClose() {
      this.showScreenIfNew(this.pendingScreen);
      this.applyMode(true);
   }

   public void onUpdate() {
      this.screenStack.popScreensAndShow(1);
   }

   /**
    * Built lazily and reused; reloadDataStore replaces it unconditionally.
    */
   public NetManager getDataStore() {
      if(this.dataStore == null) {
         this.dataStore = NetManager.getInstance(AppSettings.serverUrl, this.host.paddingX, this.host);
      }

      return this.dataStore;
   }

   public void reloadDataStore() {
      this.dataStore = NetManager.getInstance(AppSettings.serverUrl, this.host.paddingX, this.host);
   }

   /**
    * Runs the four persistence steps in order, each only while budget remains; the budget is
    * reduced by the time each successful save took. Returns total elapsed milliseconds spent on
    * saves, not the remaining budget. Example: budget 500, settings save takes 120 ms, so the
    * address book step sees 380.
    */
   public int waitForTasks(int var1) {
      long var2 = System.currentTimeMillis();
      byte var4 = 0;
      long var5 = var2;
      // A step that reports no save leaves both the budget and the reference time unchanged, so
      // its duration is charged to the next successful step.
      if(var1 > 0 && AppSettings.saveSettings()) {
         long var10 = System.currentTimeMillis();
         var1 = (int)((long)var1 - (var10 - var2));
         ++var4;
         var2 = var10;
      }

      if(var1 > 0 && AddressBook.saveAll()) {
         long var11 = System.currentTimeMillis();
         var1 = (int)((long)var1 - (var11 - var2));
         ++var4;
         var2 = var11;
      }

      if(var1 > 0 && LocationHistory.saveIfDirty()) {
         long var12 = System.currentTimeMillis();
         var1 = (int)((long)var1 - (var12 - var2));
         ++var4;
         var2 = var12;
      }

      if(var1 > 0 && SmsHandler.saveToRms()) {
         long var7 = System.currentTimeMillis();
         // The budget is only computed here and not carried further, since nothing follows this
         // step; the return value still reflects this step's time through var2.
         int var9 = (int)((long)var1 - (var7 - var2));
         ++var4;
         var2 = var7;
      }

      // Elapsed time from the first timestamp to the end of the last successful save; 0 when
      // nothing was saved or the budget was not positive.
      return (int)(var2 - var5);
   }

   public void resetDestination() {
      this.session.startPoint = this.session.currentLocation;
      this.session.endPoint = new AddressItem();
   }

   /**
    * Takes the oldest queued mode message. Kinds 0 to 3 fill the avoid placeholder; kinds 4 to 6
    * share one message, so all other queued 4 to 6 entries are dropped to avoid repeats. Returns
    * null on an empty queue or an unknown kind.
    */
   public char[] pollMessage() {
      char[] var1 = null;
      if(this.session.routeMetaData != null && this.session.routeMetaData.size() > 0) {
         byte var2 = ((Byte)this.session.routeMetaData.elementAt(0)).byteValue();
         this.session.routeMetaData.removeElementAt(0);
         switch(var2) {
         case 0:
            var1 = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(247));
            break;
         case 1:
            var1 = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(246));
            break;
         case 2:
            var1 = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(248));
            break;
         case 3:
            var1 = StringPool.replaceCharsWith(90, "<avoid>", StringPool.getChars(249));
            break;
         case 4:
         case 5:
         case 6:
            var1 = StringPool.getChars(91);
            int var3 = 0;

            // The index advances only when nothing was removed, because removal shifts later
            // entries down.
            while(var3 < this.session.routeMetaData.size()) {
               Byte var4 = (Byte)this.session.routeMetaData.elementAt(var3);
               byte var5 = var4.byteValue();
               if(var5 == 4 || var5 == 5 || var5 == 6) {
                  this.session.routeMetaData.removeElementAt(var3);
               } else {
                  ++var3;
               }
            }
         }
      }

      return var1;
   }

   public void initLogging() {
      // A voiceVolume of 0 forces logging off whatever mapZoom says. The constructor calls this
      // after overwriting voiceVolume with 2, so mapZoom decides.
      switch(AppSettings.voiceVolume == 0 ? 0 : AppSettings.mapZoom) {
      // The cases follow Param-Logger-Method: 1 CONSOLE, 2 HTTP (console when the server does not
      // answer), 3 MEMORY, 4 RMS.
      case 1:
         Log.logToConsole();
         break;
      case 2:
         try {
            Log.logToServer((new StringBuffer()).append("http://logs.example:8080/inca/log/").append(NetManager.clientId).toString(), (new StringBuffer()).append(AppSettings.deviceModel).append("_polaris.log").toString(), this.host.paddingY);
            break;
         } catch (IOException var2) {
            Log.logToConsole();
            break;
         }
      case 3:
         Log.logToBuffer();
         break;
      case 4:
         Log.logTo(this.host.paddingY);
         break;
      default:
         Log.disable();
      }

   }

   public void prepareAppNameMessage() {
      char[] var1 = StringPool.replaceChars(42, "<application-name>", Settings2.localeName);
      messenger.submitText(var1);
   }

   /**
    * Bits 1, 2, 4 and 8 each add one entry of kinds 0 to 3. Kinds 4 to 6 are always added: enabled
    * with count 99 when bit 16 is set, otherwise disabled with count 1.
    */
   public Vector getMenuItems() {
      Vector var1 = new Vector();
      if((this.session.routeFlags & 1) > 0) {
         this.addMenuItem(var1, (byte)0, (short)99, false);
      }

      if((this.session.routeFlags & 2) > 0) {
         this.addMenuItem(var1, (byte)1, (short)99, false);
      }

      if((this.session.routeFlags & 4) > 0) {
         this.addMenuItem(var1, (byte)2, (short)99, false);
      }

      if((this.session.routeFlags & 8) > 0) {
         this.addMenuItem(var1, (byte)3, (short)99, false);
      }

      if((this.session.routeFlags & 16) > 0) {
         this.addMenuItem(var1, (byte)4, (short)99, true);
         this.addMenuItem(var1, (byte)5, (short)99, true);
         this.addMenuItem(var1, (byte)6, (short)99, true);
      } else {
         this.addMenuItem(var1, (byte)4, (short)1, false);
         this.addMenuItem(var1, (byte)5, (short)1, false);
         this.addMenuItem(var1, (byte)6, (short)1, false);
      }

      return var1;
   }

   private void addMenuItem(Vector var1, byte var2, short var3, boolean var4) {
      SaveEntry var5 = new SaveEntry();
      var5.kind = var2;
      var5.count = var3;
      var5.enabled = var4;
      var1.addElement(var5);
   }

   public Command createCommand(int var1, String var2) {
      return this.host.createCommand(var1, var2);
   }

   public String getDeviceName() {
      return this.host.getDeviceName();
   }

   /**
    * Counts as hidden when in the background, or when the host is visible but the current
    * displayable is missing or not shown; false when the host is not visible now.
    */
   public boolean isDisplayHidden() {
      boolean var1 = false;
      if(this.inBackground) {
         var1 = true;
      } else if(this.host.isReady()) {
         Displayable var2 = this.screenStack.getDisplay().getCurrent();
         if(var2 != null && var2.isShown()) {
            var1 = false;
         } else {
            var1 = true;
         }
      }

      return var1;
   }

   /**
    * Creates the route controller and its screen once and publishes both to GuidanceThread;
    * disposeInfo clears them so the next call rebuilds them.
    */
   private void ensureInfoScreen() {
      if(infoHandler == null) {
         infoHandler = new RouteController(400, this);
         infoHandler.init();
         infoScreen = this.host.createScreenById(400, infoHandler);
         GuidanceThread.screen = infoHandler;
         GuidanceThread.mapView = infoScreen;
      }

   }

   /**
    * Assumes infoHandler and mainThread are set; both are used before infoHandler is cleared.
    */
   public void disposeInfo() {
      infoHandler.releaseResources();
      this.mainThread.release();
      infoHandler = null;
      infoScreen = null;
   }

   /**
    * pauseDepth counts nested pauses: each pause applies at once, but a resume only takes effect
    * when the count falls to zero or below, so two pauses need two resumes.
    */
   public void setPaused(boolean var1) {
      if(var1) {
         ++this.pauseDepth;
         this.applyPauseState(true);
      } else {
         --this.pauseDepth;
         if(this.pauseDepth <= 0) {
            this.applyPauseState(false);
         }
      }

   }

   /**
    * When resuming is not allowed by the host the depth is raised again, undoing the decrement
    * made by setPaused so the app stays paused and a later resume is still needed.
    */
   private void applyPauseState(boolean var1) {
      if(!var1 && !this.host.isCancelable()) {
         ++this.pauseDepth;
      } else {
         // The mode swap, repository activity and screen refresh run only when the requested state
         // differs from the screenRotation == 0 test; clearScreens always runs afterwards.
         if(var1 != (AppSettings.screenRotation == 0)) {
            ((AvoidOptions)this.getHandler(5)).restoreMode(var1);
            RepoStore var2 = this.host.getDisplayManager();
            if(var2 != null) {
               var2.setActive(!var1);
            }

            ScreenNode var3 = this.screenStack.getCurrentScreen();
            if(var3 != null) {
               var3.update();
            }
         }

         this.clearScreens();
      }

   }

}
