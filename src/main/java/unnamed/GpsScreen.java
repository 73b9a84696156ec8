/*
 * Connects GPS actions on a screen to the shared app context. refresh adds the current location as
 * a stop only when navigation moves forward. connectGps logs any failure rather than throwing it.
 * toggleTracking flips the demo-drive setting and marks settings and GPS for reopening.
 */
package unnamed;

public class GpsScreen extends Screen {

  public GpsFix tracker = new GpsFix();


  public GpsScreen(int id, AppController controller) {
    super(id, controller);
  }


  public void refresh() {
    if(context.navigateNext(true) == true) {
      context.addStop(context.session.currentLocation);
    }
  }


  public void connectGps() {
    try {
      context.host.connectGps();
    }
    catch(Exception ex) {
      Log.log("Unable to connect GPS:" + ex.toString());
    }
  }


  public void toggleTracking(boolean visible) {
    // Sets the dirty flag and gpsReopen so the change is saved and the GPS source is opened again.
    AppSettings.demoDrive = !AppSettings.demoDrive;
    AppSettings.settingsDirty = true;
    context.session.gpsReopen = true;
    if(visible) {
      // The screen stack is cleared only when the caller asks for it through the visible flag.
      context.clearScreens();
    }
  }

}
