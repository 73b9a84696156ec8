/*
 * Provides the abstract base for one screen drawn on a ScreenCanvas: it lays out and paints a
 * wrapped title and subtitle, turns key codes into overridable hooks, and keeps the canvas's
 * command set in step with the screen's state. A single static TickerBar overlay shows messages
 * and menus; while it is up the screen is "active", keys are ignored, pointer events go to the
 * overlay and the screen's commands are swapped for the overlay's left command. Static state is
 * shared by every screen: setCanvases must run before screens are built when autoScroll is on, and
 * initCommands must run before any screen attaches or dispatches commands. refresh starts a
 * screen's visible period and onResume ends it; the shown flag between them decides whether
 * changes reach the canvas at once or wait for the next refresh.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class App implements ScreenNode
{
    /**
     * Added to each windowed canvas the constructor creates itself, which happens only when
     * autoScroll is off.
     */
    public static Command exitCommand;
    /**
     * Set on press and cleared on release and in refresh, so a release whose press went to another
     * screen is ignored.
     */
    private boolean keyHeld;
    public static int titleFontSize;
    public static int bodyFontSize;
    /**
     * Canvases shared by all screens when autoScroll is on; setCanvases fills them, one for
     * windowed screens and one for full-screen ones.
     */
    private static ScreenCanvas windowCanvas;
    private static ScreenCanvas fullCanvas;
    /**
     * Set by initCommands; canLeave, setActive and dispatchCommand allow it to be null, but most
     * other uses dereference it directly.
     */
    public static ScreenListener navigator;
    /**
     * Starts as the same object as backCommand; its label decides whether an overlay needs a
     * freshly created left command.
     */
    public static Command defaultCommand;
    /**
     * The single command shown while the overlay is active; shared by all screens and replaced by
     * each showMessage or showMenu call.
     */
    public static Command leftCommand;
    public static Command secondaryCommand;
    public static Command optionCommand;
    public static Command backCommand;
    public static Command okCommand;
    public static Command closeCommand;
    public static Command customCommand;
    public static Command selectCommand;
    public static Command extraCommand;
    public static Command pageUpCommand;
    public static Command pageDownCommand;
    public static Command helpCommand;
    public static Command stopCommand;
    public static Command fireCommand;
    public static Command searchCommand;
    public static Command refreshCommand;
    public static Command cancelCommand;
    public static Command settingsCommand;
    public static Command nextPageCommand;
    public static Command infoCommand;
    /**
     * Together with softKeyShown, this ensures customCommand sits in commandSlots at most once.
     */
    private boolean softKeysEnabled;
    private boolean softKeyShown;
    /**
     * One overlay shared by every screen; the static block creates it, so paint reaches its null
     * branch only if this field is reassigned.
     */
    public static TickerBar overlay;
    public int screenId;
    public int screenWidth;
    public int screenHeight;
    /**
     * Pixel height of the drawn title plus subtitle block, rebuilt from scratch by setTitle2 and
     * setSubtitle.
     */
    public int contentHeight;
    public Image background;
    public int backgroundColor;
    public int borderColor;
    public int selectionColor;
    public int textColor;
    /**
     * Bits that suppress standard commands in attachCommands: 0x1 fire, 0x2 stop, 0x4 cancel, 0x8
     * info.
     */
    public int commandMask;
    public boolean fullScreen;
    public boolean active;
    public ScreenCanvas canvas;
    /**
     * Per-screen commands; null entries are holes that addCommandSlot reuses before the array
     * grows.
     */
    Command[] commandSlots;
    private String titleText;
    private String subtitleText;
    private short titleAlign;
    private short subtitleAlign;
    /**
     * True from refresh until onResume; while false, command and title changes are stored but not
     * pushed to the canvas.
     */
    public boolean shown;
    /**
     * Set when an overlay is requested while the screen is hidden; refresh then activates the
     * overlay instead of attaching the normal commands.
     */
    public boolean repaintPending;
    public boolean commandsVisible;
    public boolean nativeTitle;
    /**
     * When true, refresh clears the native title before setting it again.
     */
    private static boolean resetTitleOnShow;
    
    static {
        App.titleFontSize = 1;
        App.bodyFontSize = 3;
        App.overlay = null;
        App.resetTitleOnShow = false;
        App.overlay = new TickerBar();
    }
    
    /**
     * Returns true when there is no navigator; otherwise it returns whatever the navigator says
     * about this screen.
     */
    public static boolean canLeave(final App app) {
        boolean b = true;
        if (App.navigator != null) {
            b = App.navigator.isCurrentScreen(app);
        }
        return b;
    }
    
    public int getIndex() {
        return this.screenId;
    }
    
    /**
     * With autoScroll, the screen reuses a shared static canvas, so setCanvases must run first or
     * canvas stays null; without it, each screen builds its own canvas. Full-screen height adds
     * topMargin to the base screen height.
     */
    public App(final int screenId, final boolean fullScreen, final String s) {
        this.softKeysEnabled = true;
        this.active = false;
        this.screenId = screenId;
        this.shown = false;
        this.commandSlots = new Command[4];
        this.fullScreen = fullScreen;
        if (UiSettings.autoScroll) {
            if (this.fullScreen) {
                this.canvas = App.fullCanvas;
                this.screenHeight = UiSettings.screenHeight + UiSettings.topMargin;
            }
            else {
                this.canvas = App.windowCanvas;
                this.screenHeight = UiSettings.screenHeight;
            }
        }
        else {
            this.canvas = new ScreenCanvas();
            if (this.fullScreen) {
                this.canvas.setFullScreenMode(true);
                this.screenHeight = UiSettings.screenHeight + UiSettings.topMargin;
            }
            else {
                this.canvas.addCommand(App.exitCommand);
                this.screenHeight = UiSettings.screenHeight;
            }
        }
        // With a top margin, windowed screens use the platform title and commands, while
        // full-screen ones draw their own title and show no commands. Without a margin, commands
        // are always shown and useVibra chooses the title mode.
        if (UiSettings.topMargin > 0) {
            this.nativeTitle = !this.fullScreen;
            this.commandsVisible = !this.fullScreen;
        }
        else {
            this.nativeTitle = UiSettings.useVibra;
            this.commandsVisible = true;
        }
        this.screenWidth = UiSettings.screenWidth;
        // Plain RGB ints later passed to Graphics.setColor.
        this.backgroundColor = 15848681;
        this.borderColor = 4066658;
        this.selectionColor = 10063043;
        this.textColor = 4066658;
        this.background = UiSettings.background;
        this.commandMask = 0;
        this.softKeyShown = false;
        // Called last because it reads nativeTitle and screenWidth; shown is still false, so it
        // only computes layout.
        this.setTitle2(s, -1);
    }
    
    /**
     * A null title falls back to localeName only for the native title. The two title modes use
     * different bidi transforms. Alignment code -2 means right, 0 left and -1 centre, and any
     * other value is used as a pixel x. Example: a drawn title wrapping to 2 lines at lineHeight
     * 14, plus a one-line subtitle at lineHeight 16, gives contentHeight 28 + 2 + 16 = 46.
     */
    public void setTitle2(String newTitle, final int titleAlign) {
        if (newTitle == null && this.nativeTitle) {
            newTitle = UiSettings.localeName;
        }
        if (this.nativeTitle) {
            this.titleText = TextUtils.applyBidiString(newTitle);
        }
        else {
            this.titleText = TextUtils.applyBidiOutput(newTitle);
        }
        this.titleAlign = (short)titleAlign;
        // Reset before summing so the old height is not carried over; the subtitle wraps 10 pixels
        // narrower to match its 5-pixel margins in paintBackground.
        this.contentHeight = 0;
        if (!this.nativeTitle && this.titleText != null) {
            final WrappedText wrapText = TextUtils.wrapText(this.titleText, UiSettings.defaultFont, App.titleFontSize, this.screenWidth - 2);
            this.contentHeight += wrapText.numLines * UiSettings.defaultFont.lineHeight;
        }
        if (this.subtitleText != null) {
            final WrappedText subtitleWrap = TextUtils.wrapText(this.subtitleText, UiSettings.fontMediumBold, App.bodyFontSize, this.screenWidth - 10);
            this.contentHeight += 2 + subtitleWrap.numLines * UiSettings.fontMediumBold.lineHeight;
        }
        // A native title must be pushed to the canvas, while a drawn title only needs a repaint;
        // either happens only while the screen is shown.
        if (this.shown) {
            if (this.nativeTitle) {
                this.canvas.setTitle(this.titleText);
            }
            else {
                this.canvas.repaint();
            }
        }
    }
    
    /**
     * Only recomputes contentHeight; the new subtitle appears on the next paint, with no bidi
     * transform and no repaint.
     */
    public void setSubtitle(final String subtitleText, final int subtitleAlign) {
        this.subtitleText = subtitleText;
        this.subtitleAlign = (short)subtitleAlign;
        this.contentHeight = 0;
        if (!this.nativeTitle && this.titleText != null) {
            final WrappedText wrapText = TextUtils.wrapText(this.titleText, UiSettings.defaultFont, App.titleFontSize, this.screenWidth - 2);
            this.contentHeight += wrapText.numLines * UiSettings.defaultFont.lineHeight;
        }
        if (this.subtitleText != null) {
            final WrappedText subtitleWrap = TextUtils.wrapText(this.subtitleText, UiSettings.fontMediumBold, App.bodyFontSize, this.screenWidth - 10);
            this.contentHeight += 2 + subtitleWrap.numLines * UiSettings.fontMediumBold.lineHeight;
        }
    }
    
    public final void showMessage(final ToggleListener toggleListener, final char[] array, final char[] array2) {
        this.showMessageWithCommand(toggleListener, array, array2, null);
    }
    
    /**
     * An explicit command wins, and its label replaces the button text. With no listener there is
     * no left command. A label that differs from the default's label gets a new command from the
     * navigator; otherwise the default is used.
     */
    public final void showMessageWithCommand(final ToggleListener toggleListener, final char[] array, char[] array2, final Command leftCommand) {
        if (leftCommand != null) {
            App.leftCommand = leftCommand;
            array2 = leftCommand.getLabel().toCharArray();
        }
        else {
            String s = null;
            if (array2 != null) {
                s = new String(array2);
            }
            if (toggleListener == null) {
                App.leftCommand = null;
            }
            else if (s != null && !s.equals(App.defaultCommand.getLabel())) {
                App.leftCommand = App.navigator.createCommand(3, s);
            }
            else {
                App.leftCommand = App.defaultCommand;
            }
        }
        // The overlay is configured even when hidden; the pending flag lets refresh attach it
        // later.
        App.overlay.setupText(toggleListener, this.screenWidth, this.screenHeight, array, array2);
        if (this.shown) {
            // The commands are swapped before attaching so the overlay's left command is in place
            // when it first paints.
            this.setActive(true);
            App.overlay.attach(this.canvas);
            this.canvas.repaint();
            // Forces the overlay to be painted before this call returns.
            this.canvas.serviceRepaints();
        }
        else {
            this.repaintPending = true;
        }
    }
    
    public final void showMenu(final ToggleListener toggleListener, final int n, final int n2, final int n3, final IconTextRow iconTextRow, final String leftLabel) {
        this.showMenuWithCommand(toggleListener, n, n2, n3, iconTextRow, leftLabel, null);
    }
    
    /**
     * Same choice of left command as showMessageWithCommand, except that a missing listener, or
     * having neither navigator nor default command, also drops the icon row passed to the overlay.
     */
    public final void showMenuWithCommand(final ToggleListener toggleListener, final int n, final int n2, final int n3, IconTextRow iconTextRow, final String leftLabel, final Command leftCommand) {
        if (leftCommand != null) {
            App.leftCommand = leftCommand;
        }
        else if (toggleListener == null || (App.navigator == null && App.defaultCommand == null)) {
            App.leftCommand = null;
            iconTextRow = null;
        }
        else if (leftLabel != null && !leftLabel.equals(App.defaultCommand.getLabel())) {
            App.leftCommand = App.navigator.createCommand(3, leftLabel);
        }
        else {
            App.leftCommand = App.defaultCommand;
        }
        App.overlay.setupLabel(toggleListener, n, n2, n3, iconTextRow);
        if (this.shown) {
            this.setActive(true);
            App.overlay.attach(this.canvas);
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
        else {
            this.repaintPending = true;
        }
    }
    
    /**
     * Removes the overlay, restores the screen's own commands through setActive, then repaints.
     */
    public final void clearOverlay() {
        App.overlay.detach();
        this.setActive(false);
        this.canvas.repaint();
    }
    
    /**
     * Adds the slot commands, the custom command, then each standard command whose mask bit is
     * clear. Example: commandMask 0x5 suppresses fire and cancel, leaving stop, plus info when the
     * navigator accepts code 8.
     */
    private final void attachCommands() {
        if (this.commandsVisible) {
            for (int i = 0; i < this.commandSlots.length; ++i) {
                if (this.commandSlots[i] != null) {
                    this.canvas.addCommand(this.commandSlots[i]);
                }
            }
            this.addCustomCommand(this.isOverlay());
            if ((this.commandMask & 0x8) == 0x0 && App.navigator.isValidCode(8)) {
                this.canvas.addCommand(App.infoCommand);
            }
            if ((this.commandMask & 0x1) == 0x0) {
                this.canvas.addCommand(App.fireCommand);
            }
            if ((this.commandMask & 0x2) == 0x0) {
                this.canvas.addCommand(App.stopCommand);
            }
            if ((this.commandMask & 0x4) == 0x0) {
                this.canvas.addCommand(App.cancelCommand);
            }
        }
    }
    
    /**
     * Removes every standard command whatever the mask; MIDP removeCommand has no effect on a
     * command that is not present.
     */
    public final void detachCommands() {
        if (this.commandsVisible) {
            for (int i = 0; i < this.commandSlots.length; ++i) {
                if (this.commandSlots[i] != null) {
                    this.canvas.removeCommand(this.commandSlots[i]);
                }
            }
            this.removeCustomCommand();
            if (App.navigator.isValidCode(8)) {
                this.canvas.removeCommand(App.infoCommand);
            }
            this.canvas.removeCommand(App.fireCommand);
            this.canvas.removeCommand(App.stopCommand);
            this.canvas.removeCommand(App.cancelCommand);
        }
    }
    
    /**
     * The argument comes from isOverlay in attachCommands. The command goes into commandSlots, so
     * slot removal and clearing also cover it.
     */
    private void addCustomCommand(final boolean b) {
        if (!this.softKeyShown && App.customCommand != null && this.softKeysEnabled && b) {
            this.addCommandSlot(App.customCommand);
            this.softKeyShown = true;
        }
    }
    
    private void removeCustomCommand() {
        if (this.softKeyShown) {
            this.removeCommandSlot(App.customCommand);
            this.softKeyShown = false;
        }
    }
    
    /**
     * Removing first resets softKeyShown, so the add can run again with the new condition.
     */
    public void refreshCustomCommand(final boolean b) {
        this.removeCustomCommand();
        this.addCustomCommand(b);
    }
    
    /**
     * Does nothing if the state is unchanged. With a navigator and visible commands, activating
     * strips the screen's commands, hands the canvas to the navigator and adds the secondary and
     * left commands; deactivating reverses those steps in the opposite order. Without a navigator,
     * only the left command is added or removed.
     */
    private final void setActive(final boolean active) {
        if (this.active != active) {
            if (App.navigator != null) {
                this.active = active;
                if (this.commandsVisible) {
                    if (active) {
                        this.detachCommands();
                        App.navigator.setDisplayable(this.canvas);
                        if (App.leftCommand != null) {
                            if (App.secondaryCommand != null) {
                                this.canvas.addCommand(App.secondaryCommand);
                            }
                            this.canvas.addCommand(App.leftCommand);
                        }
                    }
                    else {
                        if (App.leftCommand != null) {
                            if (App.secondaryCommand != null) {
                                this.canvas.removeCommand(App.secondaryCommand);
                            }
                            this.canvas.removeCommand(App.leftCommand);
                        }
                        this.attachCommands();
                        App.navigator.removeDisplayable(this.canvas);
                    }
                }
            }
            else if (App.leftCommand != null) {
                if (active) {
                    this.canvas.addCommand(App.leftCommand);
                }
                else {
                    this.canvas.removeCommand(App.leftCommand);
                }
            }
        }
    }
    
    /**
     * Phase 0 means press. Codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 codes and go raw to
     * onDigit. Other keys map through the game actions UP(1), DOWN(6), RIGHT(5), LEFT(2) and
     * FIRE(8). The raw code is then also compared with the UiSettings key codes, so a key that is
     * both the FIRE action and minScore calls onFire twice.
     */
    public void keyPressed(final int n) {
        if (this.active) {
            return;
        }
        this.keyHeld = true;
        if (n >= 48 && n <= 57) {
            this.onDigit(0, n);
        }
        else {
            switch (this.canvas.getGameAction(n)) {
                case 1: {
                    this.onUp(0);
                    break;
                }
                case 6: {
                    this.onDown(0);
                    break;
                }
                case 5: {
                    this.onRight(0);
                    break;
                }
                case 2: {
                    this.onLeft(0);
                    break;
                }
                case 8: {
                    this.onFire(0);
                    break;
                }
            }
            if (n == UiSettings.minVolume) {
                this.onRightSoftKey(0);
            }
            else if (n == UiSettings.minLevel) {
                this.onLeftSoftKey(0);
            }
            else if (n == UiSettings.minScore) {
                this.onFire(0);
            }
            else if (n == UiSettings.maxScore) {
                this.onSpecialKey(0);
            }
        }
    }
    
    /**
     * Mirrors keyPressed with phase 1, but only after a press was seen on this screen.
     */
    public void keyReleased(final int n) {
        if (this.active || !this.keyHeld) {
            return;
        }
        this.keyHeld = false;
        if (n >= 48 && n <= 57) {
            this.onDigit(1, n);
        }
        else {
            switch (this.canvas.getGameAction(n)) {
                case 1: {
                    this.onUp(1);
                    break;
                }
                case 6: {
                    this.onDown(1);
                    break;
                }
                case 5: {
                    this.onRight(1);
                    break;
                }
                case 2: {
                    this.onLeft(1);
                    break;
                }
                case 8: {
                    this.onFire(1);
                    break;
                }
            }
            if (n == UiSettings.minVolume) {
                this.onRightSoftKey(1);
            }
            else if (n == UiSettings.minLevel) {
                this.onLeftSoftKey(1);
            }
            else if (n == UiSettings.minScore) {
                this.onFire(1);
            }
            else if (n == UiSettings.maxScore) {
                this.onSpecialKey(1);
            }
        }
    }
    
    /**
     * Pointer input is used only while the overlay is active; true marks a press and false a
     * release.
     */
    public void pointerPressed(final int n, final int n2) {
        if (this.active) {
            App.overlay.handlePointer(n, n2, true);
        }
    }
    
    public void pointerReleased(final int n, final int n2) {
        if (this.active) {
            App.overlay.handlePointer(n, n2, false);
        }
    }
    
    public void pointerDragged(final int n, final int n2) {
    }
    
    public void onUp(final int n) {
    }
    
    public void onDown(final int n) {
    }
    
    /**
     * Cycles forward on press only; the release phase does nothing.
     */
    public void onRight(final int n) {
        if (n == 0) {
            App.navigator.cycleScreens(true);
        }
    }
    
    public void onLeft(final int n) {
        if (n == 0) {
            App.navigator.cycleScreens(false);
        }
    }
    
    public void onFire(final int n) {
    }
    
    public void onLeftSoftKey(final int n) {
    }
    
    public void onRightSoftKey(final int n) {
    }
    
    /**
     * By default, only the release phase acts, sending okCommand through onCommand.
     */
    public void onSpecialKey(final int n) {
        if (n == 1) {
            this.onCommand(App.okCommand);
        }
    }
    
    public void onDigit(final int n, final int n2) {
    }
    
    /**
     * When the overlay's first pass returns false, the screen contents are painted and the overlay
     * gets a second pass with true.
     */
    public void paint(final Graphics graphics) {
        if (App.overlay != null) {
            if (!App.overlay.paintIfVisible(graphics, false)) {
                this.paintContents(graphics);
                App.overlay.paintIfVisible(graphics, true);
            }
        }
        else {
            this.paintContents(graphics);
        }
    }
    
    public void paintContents(final Graphics graphics) {
        this.paintBackground(graphics);
    }
    
    /**
     * When both UiSettings values are positive, they clip the drawing and pin the background image
     * to the origin. Otherwise the image is centred. Example: a 240-pixel-wide screen and a
     * 200-pixel image give x 20, so the colour fill runs first to cover the margins. An image
     * larger than the screen gives negative offsets, no fill and a cropped image.
     */
    public void paintBackground(final Graphics graphics) {
        if (UiSettings.scrollOffset > 0 && UiSettings.selectedIndex > 0) {
            graphics.setClip(0, 0, UiSettings.scrollOffset, UiSettings.selectedIndex);
        }
        if (this.background == null) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        else {
            int n = (this.screenWidth - this.background.getWidth()) / 2;
            int n2 = (this.screenHeight - this.background.getHeight()) / 2;
            if (UiSettings.scrollOffset > 0 && UiSettings.selectedIndex > 0) {
                n2 = (n = 0);
            }
            if (n > 0 || n2 > 0) {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
            graphics.drawImage(this.background, n, n2, 0);
        }
        // Running y for the text lines; the subtitle starts directly under the title's last line.
        int n3 = 0;
        if (!this.nativeTitle && this.titleText != null) {
            // Anchor 16 is Graphics.TOP; RIGHT (8), LEFT (4) or HCENTER (1) is ORed in below.
            short titleAlignCode = this.titleAlign;
            int titleAnchor = 16;
            // Swap left and right alignment
            if (!UiSettings.textLeftToRight) {
                if (titleAlignCode == 0) {
                    titleAlignCode = -2;
                }
                else if (titleAlignCode == -2) {
                    titleAlignCode = 0;
                }
            }
            int x = 0;
            switch (titleAlignCode) {
                case -2: {
                    x = this.screenWidth - 10;
                    titleAnchor |= 0x8;
                    break;
                }
                case 0: {
                    x = 10;
                    titleAnchor |= 0x4;
                    break;
                }
                case -1: {
                    x = this.screenWidth / 2;
                    titleAnchor |= 0x1;
                    break;
                }
                // A value that is not a code is used as a left-anchored x position; the mirroring
                // for right-to-left text does not apply to it.
                default: {
                    x = this.titleAlign;
                    titleAnchor |= 0x4;
                    break;
                }
            }
            graphics.setColor(this.textColor);
            final WrappedText wrapText = TextUtils.wrapText(this.titleText, UiSettings.defaultFont, App.titleFontSize, this.screenWidth - 2);
            // Moves down one line height for each line drawn and stops when drawLine returns a
            // negative value.
            while (wrapText.drawLine(graphics, UiSettings.defaultFont, x, n3, titleAnchor) >= 0) {
                n3 += UiSettings.defaultFont.lineHeight;
            }
        }
        // Same alignment scheme as the title, with 5-pixel margins instead of 10.
        if (this.subtitleText != null) {
            short subtitleAlignCode = this.subtitleAlign;
            int subtitleAnchor = 16;
            if (!UiSettings.textLeftToRight) {
                if (subtitleAlignCode == 0) {
                    subtitleAlignCode = -2;
                }
                else if (subtitleAlignCode == -2) {
                    subtitleAlignCode = 0;
                }
            }
            int x2 = 0;
            switch (subtitleAlignCode) {
                case -2: {
                    x2 = this.screenWidth - 5;
                    subtitleAnchor |= 0x8;
                    break;
                }
                case 0: {
                    x2 = 5;
                    subtitleAnchor |= 0x4;
                    break;
                }
                case -1: {
                    x2 = this.screenWidth / 2;
                    subtitleAnchor |= 0x1;
                    break;
                }
                default: {
                    x2 = this.subtitleAlign;
                    subtitleAnchor |= 0x4;
                    break;
                }
            }
            graphics.setColor(this.textColor);
            final WrappedText subtitleWrap = TextUtils.wrapText(this.subtitleText, UiSettings.fontMediumBold, App.bodyFontSize, this.screenWidth - 10);
            while (subtitleWrap.drawLine(graphics, UiSettings.fontMediumBold, x2, n3, subtitleAnchor) >= 0) {
                n3 += UiSettings.fontMediumBold.lineHeight;
            }
        }
    }
    
    /**
     * Screen index 400 reports a fixed name instead of its title.
     */
    public final String getTitle() {
        if (this.getIndex() == 400) {
            return "NavScreen";
        }
        return this.titleText;
    }
    
    public final Displayable getDisplayable() {
        return this.canvas;
    }
    
    /**
     * Ends the visible period: the overlay is dropped and the commands are restored, then a shared
     * canvas is emptied of this screen's commands because other screens reuse it. setGame(null)
     * stops canvas events reaching this screen, and onUnload runs last.
     */
    public void onResume() {
        MultiTapInput.getInstance(null);
        App.overlay.detach();
        this.setActive(false);
        if (UiSettings.autoScroll) {
            this.detachCommands();
        }
        this.canvas.setGame(null);
        this.shown = false;
        this.onUnload();
    }
    
    /**
     * onLoad runs before the native title is pushed, so a title set there shows at once. active is
     * cleared first so that setActive(true) sees a change when an overlay is pending.
     */
    public void refresh() {
        this.repaintPending = false;
        this.active = false;
        this.keyHeld = false;
        this.shown = true;
        this.onLoad();
        if (this.nativeTitle) {
            if (App.resetTitleOnShow) {
                this.canvas.setTitle(null);
            }
            this.canvas.setTitle(this.titleText);
        }
        this.canvas.setGame(this);
        if (this.repaintPending) {
            this.repaintPending = false;
            this.setActive(true);
            App.overlay.attach(this.canvas);
        }
        else {
            this.attachCommands();
        }
        this.canvas.repaint();
    }
    
    public void onShow() {
    }
    
    public void onHide() {
    }
    
    public void update() {
    }
    
    public void onLoad() {
    }
    
    public void onUnload() {
    }
    
    /**
     * By default, OK and Back both ask the navigator to drop screens with argument 1.
     */
    public void onCommand(final Command command) {
        if (command == App.okCommand || command == App.backCommand) {
            App.navigator.dropScreensAndShow(1);
        }
    }
    
    /**
     * Fills the first null hole. When the array is full, it grows by 4 and the command goes at the
     * old length; for example, 4 full slots become 8 with the new command at index 4. Duplicates
     * are not checked. The command reaches the canvas now if shown, or later through
     * attachCommands.
     */
    public final void addCommandSlot(final Command array) {
        if (array != null) {
            boolean b = false;
            for (int i = 0; i < this.commandSlots.length; ++i) {
                if (this.commandSlots[i] == null) {
                    this.commandSlots[i] = array;
                    b = true;
                    break;
                }
            }
            if (!b) {
                final Command[] commandSlots = new Command[this.commandSlots.length + 4];
                System.arraycopy(this.commandSlots, 0, commandSlots, 0, this.commandSlots.length);
                commandSlots[this.commandSlots.length] = array;
                this.commandSlots = commandSlots;
            }
            if (this.shown) {
                this.canvas.addCommand(array);
            }
        }
    }
    
    public void addSecondaryCommand() {
        if (App.secondaryCommand != null) {
            this.addCommandSlot(App.secondaryCommand);
        }
    }
    
    public void addOptionCommand() {
        if (App.optionCommand != null) {
            this.addCommandSlot(App.optionCommand);
        }
    }
    
    /**
     * Clears only the first slot holding this exact reference.
     */
    public final void removeCommandSlot(final Command command) {
        for (int i = 0; i < this.commandSlots.length; ++i) {
            if (this.commandSlots[i] == command) {
                this.commandSlots[i] = null;
                if (this.shown) {
                    this.canvas.removeCommand(command);
                    break;
                }
                break;
            }
        }
    }
    
    public final void clearCommandSlots() {
        for (int i = 0; i < this.commandSlots.length; ++i) {
            if (this.commandSlots[i] != null) {
                if (this.shown) {
                    this.canvas.removeCommand(this.commandSlots[i]);
                }
                this.commandSlots[i] = null;
            }
        }
    }
    
    /**
     * Saves the clip, clips to the rectangle and draws the image at the same x, stepping y by 8 to
     * the bottom, then restores the clip. Example: a height of 20 draws at y, y+8 and y+16. This
     * suits 8-pixel-high strips such as createTintImage builds.
     */
    public static final void tileImage(final Image image, final Graphics graphics, int i, int n, final int n2, final int n3) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(i, n, n2, n3);
        for (int bottom = n + n3, anchor = 0; n < bottom; n += 8) {
            graphics.drawImage(image, i, n, anchor);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Takes the colour's low 24 bits and uses the low byte of n2 as alpha. Example: 0xFF0000 with
     * alpha 128 gives 0x80FF0000. The result is a screen-wide, 8-pixel-high image with alpha
     * processing on.
     */
    public static final Image createTintImage(final int n, final int n2) {
        final int n3 = (n & 0xFFFFFF) | (n2 & 0xFF) << 24;
        final int[] array = new int[UiSettings.screenWidth * 8];
        for (int i = 0; i < array.length; ++i) {
            array[i] = n3;
        }
        return Image.createRGBImage(array, UiSettings.screenWidth, 8, true);
    }
    
    public void onSettings() {
        App.navigator.showSettings();
    }
    
    public void onRefresh() {
    }
    
    public void onCustom() {
    }
    
    /**
     * Runs the action of an entry chosen in this screen's Menu.
     */
    public void onMenu(final int n) {
    }
    
    /**
     * Without a navigator, everything goes to onCommand. Otherwise the navigator is asked first.
     * While the overlay is active, only the left command is acted on, by notifying the overlay's
     * owner. When inactive, the standard commands map to navigator actions or hooks, and the rest
     * reach onCommand.
     */
    public final void dispatchCommand(final Command command) {
        if (App.navigator == null) {
            this.onCommand(command);
            return;
        }
        if (App.navigator.handleCommand(command)) {
            return;
        }
        if (this.active) {
            if (command == App.leftCommand) {
                App.overlay.notifyOwner();
            }
        }
        else {
            if (command == App.infoCommand) {
                App.navigator.showEmptyMessage();
            }
            if (command == App.fireCommand) {
                App.navigator.showMainMenu();
            }
            else if (command == App.stopCommand) {
                App.navigator.showStartScreen();
            }
            else if (command == App.cancelCommand) {
                this.onSettings();
            }
            else if (command == App.refreshCommand) {
                this.onRefresh();
            }
            else if (command == App.customCommand) {
                this.onCustom();
            }
            else {
                this.onCommand(command);
            }
        }
    }
    
    /**
     * Must run before constructing screens while autoScroll is on.
     */
    public static final void setCanvases(final ScreenCanvas windowCanvas, final ScreenCanvas fullCanvas) {
        App.windowCanvas = windowCanvas;
        App.fullCanvas = fullCanvas;
    }
    
    /**
     * Set-up hook: ScreensLoader runs it once, right after building the screen.
     */
    public void dismiss() {
    }
    
    public ScreenNode[] getChildren() {
        return null;
    }
    
    /**
     * Acts only when the flag is true. Indices 499, 5, 504 and 404 trigger fixed navigator
     * actions, and any other child is pushed as a screen.
     */
    public void attachChild(final ScreenNode screenNode, final boolean b) {
        if (b) {
            switch (screenNode.getIndex()) {
                case 499: {
                    App.navigator.refreshSidePanel();
                    break;
                }
                case 5: {
                    App.navigator.showMainMenu();
                    break;
                }
                case 504: {
                    App.navigator.closeSidePanel();
                    break;
                }
                case 404: {
                    App.navigator.closeInfo();
                    break;
                }
                default: {
                    App.navigator.pushScreen(screenNode);
                    break;
                }
            }
        }
    }
    
    /**
     * Builds the shared commands with labels from StringPool. The extra and next-page commands
     * exist only when code 700 is valid, and info only when code 8 is; attachCommands and
     * detachCommands check the same code 8 before using infoCommand. Left and default commands
     * both start as backCommand.
     */
    public static final void initCommands(final ScreenListener navigator, final Command optionCommand, final Command secondaryCommand) {
        App.navigator = navigator;
        App.backCommand = App.navigator.createCommand(3, StringPool.getString(276));
        App.okCommand = App.navigator.createCommand(3, StringPool.getString(278));
        App.closeCommand = App.navigator.createCommand(2, StringPool.getString(277));
        App.defaultCommand = (App.leftCommand = App.backCommand);
        App.selectCommand = App.navigator.createCommand(4, StringPool.getString(275));
        App.settingsCommand = App.navigator.createCommand(2, StringPool.getString(268));
        App.pageUpCommand = App.navigator.createCommand(2, StringPool.getString(269));
        App.helpCommand = App.navigator.createCommand(2, StringPool.getString(270));
        App.pageDownCommand = App.navigator.createCommand(2, StringPool.getString(271));
        App.searchCommand = App.navigator.createCommand(2, StringPool.getString(265));
        if (App.navigator.isValidCode(700)) {
            App.extraCommand = App.navigator.createCommand(2, StringPool.getString(266));
            App.nextPageCommand = App.navigator.createCommand(4, StringPool.getString(279));
        }
        if (App.navigator.isValidCode(8)) {
            App.infoCommand = App.navigator.createCommand(1, StringPool.getString(287));
        }
        App.refreshCommand = App.navigator.createCommand(1, StringPool.getString(445));
        App.fireCommand = App.navigator.createCommand(1, StringPool.getString(262));
        App.stopCommand = App.navigator.createCommand(1, StringPool.getString(263));
        App.cancelCommand = App.navigator.createCommand(1, StringPool.getString(264));
        App.optionCommand = optionCommand;
        App.secondaryCommand = secondaryCommand;
    }
    
    public static final void setCustomCommand(final Command customCommand) {
        App.customCommand = customCommand;
    }
    
    /**
     * Affects only later calls to addCustomCommand; a custom command already shown stays until it
     * is removed.
     */
    public void setSoftKeysEnabled(final boolean softKeysEnabled) {
        this.softKeysEnabled = softKeysEnabled;
    }
    
    public void resetState() {
    }
    
    /**
     * With this default of false, attachCommands never adds the custom command; a subclass has to
     * override it.
     */
    public boolean isOverlay() {
        return false;
    }
}
