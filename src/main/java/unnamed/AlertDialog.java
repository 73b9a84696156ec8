/*
 * Shows a MIDP Alert as a leaf screen node: it is its own Displayable, has no children and ignores
 * every lifecycle callback. Its one real behaviour is to catch the Alert's dismiss command and ask
 * the owning Screen to close the alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class AlertDialog extends Alert implements ScreenNode, CommandListener
{
    private Screen owner;
    
    public AlertDialog(final Screen owner, final String title, final String text, final AlertType alertType, final int timeout) {
        super(title, text, null, alertType);
        this.owner = owner;
        this.setTimeout(timeout);
        // Setting a listener replaces the Alert's default one, so the Alert no longer moves on by
        // itself on timeout or dismissal. commandAction must therefore pass DISMISS_COMMAND on to
        // the owner.
        this.setCommandListener(this);
    }
    
    @Override
    public int getIndex() {
        return 2;
    }
    
    @Override
    public void dismiss() {
    }
    
    @Override
    public void refresh() {
    }
    
    @Override
    public Displayable getDisplayable() {
        return this;
    }
    
    @Override
    public void onResume() {
    }
    
    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == Alert.DISMISS_COMMAND) {
            this.owner.closeAlert(true);
        }
    }
    
    @Override
    public void onShow() {
    }
    
    @Override
    public void onHide() {
    }
    
    @Override
    public void resetState() {
    }
    
    @Override
    public void update() {
    }
    
    @Override
    public ScreenNode[] getChildren() {
        return null;
    }
    
    @Override
    public void attachChild(final ScreenNode screenNode, final boolean setDefault) {
    }
}
