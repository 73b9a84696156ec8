/*
 * Subclasses the base midlet to supply a DeviceContext controller, a SplashScreen as the first
 * screen and a NavScreenFactory. The base class calls these hooks; destroyApp runs the base
 * cleanup before telling the platform the midlet is done.
 */
package inca6270;

import unnamed.AppContext;
import unnamed.DeviceContext;
import unnamed.SplashScreen;
import unnamed.NavScreenFactory;
import unnamed.ScreenNode;

public class IncaMidlet extends unnamed.IncaMidlet {


  public void destroyApp(boolean unconditional) {
    super.destroyApp(unconditional);
    // Called after the base cleanup so that cleanup finishes before the platform is notified.
    notifyDestroyed();
  }

  // Override
  public AppContext createMainController() {
    // Built lazily once; later calls return the same DeviceContext.
    if(mainController == null) {
      mainController = new DeviceContext(this);
    }
    return mainController;
  }

  // Override
  public ScreenNode createFirstScreen() {
    return new SplashScreen(273, true);
  }

  // Override
  public void initScreens() {
    // The factory goes into a static field of the base class, so every instance shares it.
    unnamed.IncaMidlet.screenFactory = new NavScreenFactory();
  }
}
