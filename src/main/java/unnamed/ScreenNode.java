/*
 * Declares a screen that supplies an LCDUI Displayable, receives show, hide, resume, refresh and
 * update calls, and holds child screens attached with a setDefault flag.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface ScreenNode {
   
    public Displayable getDisplayable();
    
    public void dismiss();
    
    public int getIndex();

    public void onShow();
    
    public void onHide();
    
    public void refresh();

    public void onResume();

    public void resetState();

    public void update();

    public ScreenNode[] getChildren();

    public void attachChild(ScreenNode screen, boolean setDefault);

}
