package unnamed;

public class GpsScreen extends Screen {

  public SeekState tracker = new SeekState();


  public GpsScreen(int id, AppController controller) {
    super(id, controller);
  }


  public void refresh() {
    if(controller.navigateNext(true) == true) {
      // A stop is recorded only when navigateNext reports success.
      controller.addStop(controller.session.currentStop);
    }
  }


  public void connectGps() {
    try {
      // Any failure is logged and swallowed, so callers get no exception.
      controller.host.startGps();
    }
    catch(Exception ex) {
      Log.log("Unable to connect GPS:" + ex.toString());
    }
  }


  public void toggleTracking(boolean visible) {
    // Flips the setting rather than setting it; dirty marks it for saving. Tracking is enabled
    // whichever way it flipped.
    AppSettings.keepScreenOn = !AppSettings.keepScreenOn;
    AppSettings.settingsDirty = true;
    controller.session.trackingEnabled = true;
    if(visible) {
      controller.clearScreens();
    }
  }

}
