package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Contract between the screen controller and the screen navigation. Most methods take numeric
 * screen or action ids whose meanings are not defined here.
 */
public interface ScreenListener {
    public void initialize(boolean playSound);
    public void startRun(ScreenNode current);
    public boolean isValidCode(int msgCode);
    public boolean isCurrentScreen(ScreenNode sn);
    public void setStackLocked(boolean toLock);
    public boolean findScreen(int sn);
    public boolean containsScreen(int sw);
    public void setLocked(boolean lock);
    public ScreenNode getScreen(int sw);
    public ScreenNode getCachedScreen(int id);
    public void showScreen(int actionCode);
    public void pushScreen(ScreenNode sn);
    public void showEmptyMessage();
  
    public void showMainMenu();
    public void showSettings();
    public void showStartScreen();
    
    public void refreshSidePanel();
    public void closeInfo();
    public void closeSidePanel();
    
    public boolean handleCommand(Command c1);
    public void setDisplayable(Displayable d);
    public void removeDisplayable(Displayable d);
    public void showDisplayable(Displayable d);
    public Command createCommand(int sType, String l);
    public boolean sendKey(int kCode);
    public boolean isDisplayHidden();
}
