/*
 * Shows a welcome page as a scrollable menu for its LoginForm parent. onLoad wraps a localized
 * greeting, with the midlet name substituted in, to the inner width. paintContents draws a
 * centered icon with that text below it, then hands the y below the text to the inherited paint.
 * onShow adds soft commands depending on whether a GPS receiver code is saved, and both those
 * commands and item selections end in a call to the LoginForm's toggleGps.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WelcomeScreen extends ScrollableMenu {
    private Command gpsCommand;
    private Command okCommand;
    private Command setupCommand;
    private WrappedText layoutHelper;
    private LoginForm controller;

    public WelcomeScreen(int screenNumber, Screen parent) {
        super(screenNumber, null);
        // The parent must be a LoginForm or the cast throws ClassCastException; the superclass is
        // given null as its parent.
        controller = (LoginForm) parent;
        super.commandMask = 15;
        layoutHelper = new WrappedText();
    }

    /**
     * With a GPS receiver saved, this offers it (labelled with its connection) and OK. Without one,
     * it offers only setup.
     */
    public void onShow() {
        super.onShow();
        String label = controller.context.host.getSavedCode();
        if (label != null && label.length() > 0) {
            gpsCommand = App.navigator.createCommand(4, label);
            okCommand = App.navigator.createCommand(3, StringPool.getString(306));
            addCommandSlot(gpsCommand);
            addCommandSlot(okCommand);
        } else {
            setupCommand = App.navigator.createCommand(4, StringPool.getString(305));
            addCommandSlot(setupCommand);
            relayout();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Subtracting 8 leaves a margin matching the 4 passed to paintWrappedText in
        // paintContents.
        int availableWidth = getInnerWidth() - 8;
        char[] chars = StringPool.replaceChars(33, "<MIDLET_NAME>", UiSettings.localeName);
        layoutHelper.setChars(chars);
        TextUtils.layoutLines(layoutHelper, UiSettings.fontMediumBold, 30, availableWidth);
    }

    @Override
    public void paintContents(Graphics g) {
        int startY = 0;
        if (super.beginPaint(g, UiSettings.fontMediumBold)) {
            int top = UiSettings.fontMediumBold.lineHeight - 1;
            g.setColor(super.textColor);

            Image image = ImageCache.getImage("/i/polaris_icon.png");
            if (image != null) {
                // Centers the icon horizontally: an inner width of 176 with a 48-pixel image gives
                // a left of 64. Without the image, the text starts at y 0.
                int left = (getInnerWidth() - image.getWidth()) / 2;
                g.drawImage(image, left, 0, 0);
                startY = image.getHeight();
            }
            // paintWrappedText returns the y below the text, so the inherited paint draws its
            // content after it.
            startY = super.paintWrappedText(layoutHelper, 4, startY, top);
        }
        super.paint(g, startY);
    }

    /**
     * The saved receiver enables GPS; OK and setup both disable it.
     */
    public void onCommand(Command command) {
        if (command == gpsCommand) {
            controller.toggleGps(true);
        } else if (command == okCommand || command == setupCommand) {
            controller.toggleGps(false);
        }
    }

    /**
     * Event type 0 turns GPS on and type 1 turns it off, the same as the GPS and OK commands.
     */
    public void onItemSelected(ScreenItem event) {
        if (event.itemId == 0) {
            controller.toggleGps(true);
        } else if (event.itemId == 1) {
            controller.toggleGps(false);
        }
    }
}
