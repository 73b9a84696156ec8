/*
 * Lays out a Messenger's text on load and paints it centred on screen. Next, item 0 and fire call
 * the handler's onClose; previous and item 1 call its onUpdate. dismiss must run before onLoad,
 * because it sets the font used for layout.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the text of a Messenger centred on screen, with next and previous commands that
 * forward to its handler.
 */
public class TextViewer extends ScrollableMenu {
    private Messenger textSource;
    private WrappedText textLayout;
    private TextStyle textFont;

    private Command nextCommand;
    private Command prevCommand;

    public TextViewer(int id, Screen src) {
        super(id, null);

        super.commandMask = 15;
        textSource = (Messenger) src;
    }

    public void dismiss() {
        super.dismiss();

        nextCommand = App.navigator.createCommand(4, StringPool.getString(273));
        prevCommand = App.navigator.createCommand(3, StringPool.getString(274));

        addCommandSlot(nextCommand);
        addCommandSlot(prevCommand);

        textFont = UiSettings.defaultFont;
    }
    
    public void onLoad() {
        super.onLoad();
        char[] chars = textSource.getText();
        // WrappedText accepts at most 8 initial line slots, so the 20 passed here gives 8.
        textLayout = new WrappedText(chars, 20);
        // Leaves 10 pixels of the inner width unused, 5 on each side of the centred lines.
        int w = getInnerWidth() - 10;
        TextUtils.layoutLines(textLayout, textFont, 20, w);
    }

    public void onUnload() {
        // Once the layout is dropped, onLoad must run again before the next paint.
        textLayout = null;
    }

    public void onShow() {
        super.onShow();
        super.selectIndex(-1);
        
        // Like the about alert: backlight on and the notice sound.
        textSource.context.host.setMode((byte) 1);
        App.navigator.sendKey(16);
    }

    public void onHide() {
        super.onHide();
    }

    public void onItemSelected(ScreenItem e) {
        if(e.itemId == 0) {
            textSource.getHandler().onClose();
        } else if(e.itemId == 1) {
            textSource.getHandler().onUpdate();
        }
    }

    public void paintContents(Graphics g) {
        int lineHeight = textFont.lineHeight;
        // Centres the block vertically when it fits. Example: 3 lines of 16 pixels give 58, so
        // with a scroll range of 200 painting starts at row 71.
        int totalHeight = textLayout.numLines * lineHeight + 10;

        int row = 0;
        if(totalHeight < getScrollRange()) {
            row = (getScrollRange() - totalHeight) / 2;
        }

        if(super.beginPaint(g, textFont)) {
            g.setColor(textColor);
            int lineWidth;
            int x = getInnerWidth() / 2;
            if(textLayout.hasLines()) {
                // hasLines has rewound the cursor. Each drawn line adds a full line height, while
                // an empty line or the end adds half. A drawLine result of -1 ends the loop, so
                // row ends half a line below the last text and is passed to super.paint.
                for(int anchor = Graphics.HCENTER | Graphics.TOP;;) {
                    lineWidth = textLayout.drawLine(g, textFont, x, row, anchor);
                    if(lineWidth > 0) {
                        row += lineHeight;
                    } else {
                        row += lineHeight >> 1;
                    }

                    if(lineWidth < 0) {
                        break;
                    }
                }
            }
        }
        super.paint(g, row);
    }

    public void onCommand(Command c) {
        if(c == nextCommand) {
            textSource.getHandler().onClose();
        } else if(c == prevCommand) {
            textSource.getHandler().onUpdate();
        }
    }

    public void onFire(int index) {
        if(index == 1) {
            textSource.getHandler().onClose();
        }
    }
}
