/*
 * Draws a full-screen message panel: a bordered box whose wrapped text, taken from the Messenger
 * controller, is laid out once and centred vertically, with an optional bottom button under it.
 * dismiss fixes the margin and message area, and onLoad and painting read those values afterwards.
 * The button calls the text model's onToggle(true) after the message is swapped for a pooled
 * string. A touch must press and release inside the button, while the fire action needs two
 * presses, the first one only arming it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MessageCanvas extends App {
    private boolean armed;
    private IconTextRow bottomButton, activeButton;
    private WrappedText messageText;
    private int leftMargin, messageBottom, messageWidth;
    private Messenger controller;

    public MessageCanvas(int canvasHandle, Screen controller) {
        super(canvasHandle, false, UiSettings.localeName);
        this.controller = (Messenger) controller;
        this.commandMask = 15;
        // Created once and reused; each load or update replaces its characters instead of making a
        // new object.
        this.messageText = new WrappedText();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.bottomButton = null;
        this.armed = false;
        // Example: with a width of 240, messageWidth = 240 - 12 - 12 = 216. With no button and a
        // height of 320, messageBottom = 320 - 8 - 29 = 283.
        this.leftMargin = 12;
        this.messageWidth = this.screenWidth - this.leftMargin - this.leftMargin;
        // The message area ends 8 pixels above the screen bottom, or at the button's top edge when
        // a button exists, before the further 29 is taken off.
        this.messageBottom = this.bottomButton == null ? this.screenHeight - 8 : this.bottomButton.top;
        this.messageBottom -= 29;
    }

    @Override
    public void onLoad() {
        this.armed = false;
        // Text is reloaded on every load, so a reused canvas shows the controller's current
        // message.
        this.messageText.setChars(this.controller.getText(), true);
        ToggleListener tm = this.controller.getTextModel();
        // Setup bottom button for dialog commands
        this.activeButton = tm == null ? null : this.bottomButton;
        // Passes the area computed in dismiss and the button chosen above; the label comes from
        // the string pool.
        this.showMenu(tm, this.leftMargin, this.messageBottom, this.messageWidth,
                this.activeButton, StringPool.getString(333));
    }

    /**
     * Also reached through onRefresh; painting lays the text out again only while numLines is
     * zero.
     */
    public void update() {
        this.messageText.setChars(this.controller.getText(), true);
        ((Canvas) this.canvas).repaint();
    }

    @Override
    public void paintContents(Graphics g) {
        int margin = 4;
        // Clear canvas
        g.setColor(0xf7e7f3);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Draw list background
        g.setColor(0xf1d4e9);
        int right = this.screenWidth - margin;
        // The box bottom sits 8 pixels above the button, or above the screen bottom when there is
        // none; the four lines below outline the fill but stop one pixel short, leaving the
        // corners open.
        int bottom = this.bottomButton == null ? this.screenHeight - 8 : this.bottomButton.top - 8;
        g.fillRect(margin, 8, right - margin, bottom - 8);
        g.setColor(0x998cc3);
        g.drawLine(margin + 1, 8, right - 1, 8);
        g.drawLine(margin + 1, bottom, right - 1, bottom);
        g.drawLine(margin, 8 + 1, margin, bottom - 1);
        g.drawLine(right, 8 + 1, right, bottom - 1);
        // Draw list text
        TextStyle ts = UiSettings.defaultFont;
        g.setColor(0x3e0d62);
        int left = margin * 2;
        int top = 16;
        right = this.screenWidth - margin * 2;
        // The text area runs from x 8 to screenWidth minus 8 and from y 16 down to messageBottom
        // minus 8.
        bottom = this.messageBottom - 4 - 4;
        // Draw message in center of line
        if (this.messageText.numLines == 0) {
            // Example: messageBottom 283 gives bottom 275; with lineHeight 14, (275 + 1 - 16 - 2)
            // / 16 = 258 / 16, so 16 lines.
            int lineCount = (bottom + 1 - top - 2) / (ts.lineHeight + 2);
            TextUtils.layoutLines(this.messageText, ts, lineCount, right - left);
        }
        if (this.messageText.hasLines()) {
            int lh = ts.lineHeight;
            int anchor = Graphics.TOP | Graphics.HCENTER;
            int x = this.screenWidth / 2;
            // Starts drawing at a y that centres numLines lines between top and bottom.
            int last, yPos = top + (bottom - top - this.messageText.numLines * lh) / 2;
            // drawLine's result sets the step: positive moves a full line down, zero moves half a
            // line, negative ends the loop.
            do {
                last = this.messageText.drawLine(g, ts, x, yPos, anchor);
                if (last > 0) {
                    yPos += lh;
                } else yPos += lh >> 1;
            } while (last >= 0);
        }
        // Draw the bottom button
        if (this.activeButton != null) {
            this.activeButton.draw(g, this.armed);
        }
    }

    @Override
    public void onFire(int action) {
        switch (action) {
            case 1:
                if (bottomButton != null) {
                    if (this.armed) {
                        // Second fire while armed: the text is swapped and repainted before the
                        // toggle is called.
                        this.messageText.setChars(StringPool.getChars(105));
                        ((Canvas) this.canvas).repaint();
                        controller.getTextModel().onToggle(true);
                    } else this.armed = true;
                }
                break;
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        // A press arms the button only inside its bounds, edges included.
        if (bottomButton != null && x >= bottomButton.left && x <= bottomButton.right &&
                y >= bottomButton.top && y <= bottomButton.bottom) {
            this.armed = true;
            ((Canvas) this.canvas).repaint();
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        // Fires only when the press armed it and the release also lands inside the button; armed
        // is cleared either way, so sliding off before release cancels.
        if (this.armed && x >= this.bottomButton.left && x <= this.bottomButton.right &&
                y >= this.bottomButton.top && y <= this.bottomButton.bottom) {
            this.messageText.setChars(StringPool.getChars(105));
            ((Canvas) this.canvas).repaint();
            controller.getTextModel().onToggle(true);
        }
        this.armed = false;
    }

    @Override
    public void keyPressed(int keyCode) {
        if (this.active) {
            // With custom keys on, only the key equal to UiSettings.maxScore fires the command.
            // Every other key is ignored rather than passed on.
            if (keyCode == UiSettings.maxScore) {
                this.messageText.setChars(StringPool.getChars(105));
                ((Canvas) this.canvas).repaint();
                controller.getTextModel().onToggle(true);
            }
        } else super.keyPressed(keyCode);
    }

    @Override
    public void onRefresh() {
        this.update();
    }
}
