/*
 * Shows an optional title followed by label and value pairs, each wrapped to the screen width,
 * with labels in bold and values in the regular font. Back or cancel leaves through the owning
 * screen. OK fetches the login form from handler 209, disables it and shows it as screen 203.
 * dismiss must run before onShow, because it creates the OK command that onShow adds.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class DetailForm extends ScrollableMenu {
    private Screen controller;

    private String title;
    private String[][] items;
    private int itemCount;

    private Command okCommand;

    public DetailForm(int id, Screen screen) {
        super(id, StringPool.getString(446));
        controller = screen;
        commandMask = 15;
        // Starts with room for five pairs; addItem grows the array when needed.
        items = new String[5][2];
        itemCount = 0;
    }

    public void dismiss() {
        super.dismiss();

        okCommand = App.navigator.createCommand(2, StringPool.getString(500));
    }

    public void setTitle(String s) {
        title = s;
    }

    public void addItem(String itemLabel, String itemValue) {
        // Once five pairs are stored, each add allocates an array five rows larger and copies the
        // row references into it. Adding the sixth pair gives 10 rows.
        if(itemCount >= 5) {
            String[][] newItems = new String[itemCount + 5][2];
            System.arraycopy(items, 0, newItems, 0, itemCount);
            items = newItems;
        }
        items[itemCount][0] = itemLabel;
        items[itemCount][1] = itemValue;
        itemCount++;
    }

    public void onShow() {
        super.onShow();

        clearCommandSlots();
        addCommandSlot(okCommand);
        addCommandSlot(App.backCommand);
    }

    public void onHide() {
        clearCommandSlots();
    }

    public void paintContents(Graphics g) {
        // Text is drawn at x 4, so the wrap width leaves 4 pixels on each side.
        int w = getInnerWidth() - 8;
        WrappedText lines = null;
        int y = 0;
        // If beginPaint returns false, nothing is drawn and y stays 0 for super.paint.
        if(super.beginPaint(g, UiSettings.fontMediumBold)) {
            int extraSpace = UiSettings.fontMediumBold.lineHeight - 1;
            g.setColor(textColor);

            if(title != null) {
                lines = TextUtils.wrapText(title, UiSettings.fontMediumBold, 15, w);
                y = super.paintWrappedText(lines, 4, y, extraSpace);
                y += UiSettings.fontMediumBold.lineHeight;
            }

            for(int i=0; i<itemCount; i++) {
                // painter is set to the same font used to wrap each block.
                painter = UiSettings.fontMediumBold;
                lines = TextUtils.wrapText(items[i][0], UiSettings.fontMediumBold, 20, w);
                y = super.paintWrappedText(lines, 4, y, extraSpace);

                painter = UiSettings.fontMedium;
                lines = TextUtils.wrapText(items[i][1], UiSettings.fontMedium, 20, w);
                // Half the extra line space separates one pair from the next; the final y is the
                // content height passed to super.paint.
                y = super.paintWrappedText(lines, 4, y, extraSpace) + (extraSpace / 2);
            }
        }
        super.paint(g, y);
    }

    public void onCommand(Command c) {
        if(c == App.backCommand || c == App.cancelCommand) {
            controller.leaveScreen();
        } else if(c == okCommand) {
            LoginForm loginForm = (LoginForm) controller.context.getHandler(209);
            loginForm.setEnabled(false);
            controller.context.showNewScreen(203, loginForm);
        }
    }

    public void onItemSelected(ScreenItem e) {
        if(e.itemId == 0) {
            controller.leaveScreen();
        }
    }
}
