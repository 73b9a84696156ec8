package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows wrapped text centred in a framed panel, with an optional bottom button for dialog
 * commands.
 */
public class ListCanvas extends App {
    private boolean armed;
    private IconTextRow bottomButton, activeButton;
    private WrappedText listModel;
    private int leftMargin, listBottom, listWidth;
    private Messenger controller;

    public ListCanvas(int canvasHandle, Screen controller) {
        super(canvasHandle, false, Settings2.localeName);
        this.controller = (Messenger) controller;
        this.commandMask = 15;
        this.listModel = new WrappedText();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.bottomButton = null;
        this.armed = false;
        // Example: with a width of 240, listWidth = 240 - 12 - 12 = 216. With no button and a
        // height of 320, listBottom = 320 - 8 - 29 = 283.
        this.leftMargin = 12;
        this.listWidth = this.screenWidth - this.leftMargin - this.leftMargin;
        this.listBottom = this.bottomButton == null ? this.screenHeight - 8 : this.bottomButton.top;
        this.listBottom -= 29;
    }

    @Override
    public void onLoad() {
        this.armed = false;
        this.listModel.setChars(this.controller.getText(), true);
        ToggleListener tm = this.controller.getTextModel();
        // Setup bottom button for dialog commands
        this.activeButton = tm == null ? null : this.bottomButton;
        this.showMenu(tm, this.leftMargin, this.listBottom, this.listWidth,
                this.activeButton, StringPool.getString(333));
    }

    public void update() {
        this.listModel.setChars(this.controller.getText(), true);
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
        int bottom = this.bottomButton == null ? this.screenHeight - 8 : this.bottomButton.top - 8;
        g.fillRect(margin, 8, right - margin, bottom - 8);
        g.setColor(0x998cc3);
        g.drawLine(margin + 1, 8, right - 1, 8);
        g.drawLine(margin + 1, bottom, right - 1, bottom);
        g.drawLine(margin, 8 + 1, margin, bottom - 1);
        g.drawLine(right, 8 + 1, right, bottom - 1);
        // Draw list text
        TextStyle ts = Settings2.defaultFont;
        g.setColor(0x3e0d62);
        int left = margin * 2;
        int top = 16;
        right = this.screenWidth - margin * 2;
        bottom = this.listBottom - 4 - 4;
        // Draw message in center of line
        if (this.listModel.lineLength == 0) {
            int lineCount = (bottom + 1 - top - 2) / (ts.lineHeight + 2);
            TextUtils.layoutLines(this.listModel, ts, lineCount, right - left);
        }
        if (this.listModel.hasLines()) {
            int lh = ts.lineHeight;
            int y = 17;
            int x = this.screenWidth / 2;
            // Starts drawing at a y that centres lineLength lines between top and bottom.
            int last, yPos = top + (bottom - top - this.listModel.lineLength * lh) / 2;
            do {
                last = this.listModel.drawLine(g, ts, x, yPos, y);
                // A positive result moves down a full line, zero moves down half a line, and a
                // negative result ends the loop.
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
            // The first select press only arms the button; a second press fires onToggle.
            case 1:
                if (bottomButton != null) {
                    if (this.armed) {
                        this.listModel.setChars(StringPool.getChars(105));
                        ((Canvas) this.canvas).repaint();
                        controller.getTextModel().onToggle(true);
                    } else this.armed = true;
                }
                break;
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        // A press inside the button only arms it. The command fires on release, and only if the
        // release is still inside the button.
        if (bottomButton != null && x >= bottomButton.left && x <= ((CommandEvent) bottomButton).right &&
                y >= bottomButton.top && y <= bottomButton.bottom) {
            this.armed = true;
            ((Canvas) this.canvas).repaint();
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        if (this.armed && x >= this.bottomButton.left && x <= ((CommandEvent) this.bottomButton).right &&
                y >= this.bottomButton.top && y <= this.bottomButton.bottom) {
            this.listModel.setChars(StringPool.getChars(105));
            ((Canvas) this.canvas).repaint();
            controller.getTextModel().onToggle(true);
        }
        // Any release disarms the button, whether or not it fired.
        this.armed = false;
    }

    @Override
    public void keyPressed(int keyCode) {
        if (this.active) {
            // With custom keys on, only the key equal to Settings2.maxScore fires the command.
            // Every other key is ignored rather than passed on.
            if (keyCode == Settings2.maxScore) {
                this.listModel.setChars(StringPool.getChars(105));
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
