/*
 * Declares the calls a screen controller answers: moving through a stack of numbered and cached
 * screens, opening the main menu, settings, start screen and side panel, and passing commands,
 * keys and Displayables to the display. No behaviour is defined here; each method's effect rests
 * on the implementing class.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface ScreenListener {
    public void initialize(boolean playSound);
    public void startRun(ScreenNode current);
    public boolean isValidCode(int featureCode);
    public boolean isCurrentScreen(ScreenNode candidateNode);
    public void cycleScreens(boolean cycleForward);
    public boolean dropScreens(int popCount);
    public boolean dropScreensAndShow(int popCount);
    public void showStackTop(boolean onlyIfChanged);
    public ScreenNode getScreen(int screenNumber);
    public ScreenNode getCachedScreen(int id);
    public void showScreen(int screenNumber);
    public void pushScreen(ScreenNode shownNode);
    public void showEmptyMessage();
  
    public void showMainMenu();
    public void showSettings();
    public void showStartScreen();
    
    public void refreshSidePanel();
    public void closeInfo();
    public void closeSidePanel();
    
    public boolean handleCommand(Command pressedCommand);
    public void setDisplayable(Displayable d);
    public void removeDisplayable(Displayable d);
    public void showDisplayable(Displayable d);
    public Command createCommand(int commandKind, String commandLabel);
    public boolean sendKey(int pressedKey);
    public boolean isDisplayHidden();
}
