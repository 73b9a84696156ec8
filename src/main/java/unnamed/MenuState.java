package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash: the logo centred on the background colour with an optional line of text below it.
 * It is shown before strings, fonts and the navigator exist, so it paints with a system font and
 * ignores the scrolling keys. dismiss prepares it before it is made current; App.onResume takes it
 * off the canvas once the login is done.
 */
public class MenuState extends App {
    public Image logo;
    public String text;

    public MenuState(int screenId, boolean fullScreen) {
        super(screenId, fullScreen, null);
    }

    public void dismiss() {
        if (this.logo == null) {
            this.logo = ImageCache.getImage("/i/splash.png");
        }
        this.canvas.setGame(this);
        this.canvas.repaint();
    }

    public void setText(String text) {
        this.text = text;
        this.canvas.repaint();
    }

    public void paintContents(Graphics g) {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, width, height);
        // Without a logo the text sits at a third of the height, where the logo would be.
        int y = height / 3;
        if (this.logo != null) {
            g.drawImage(this.logo, width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            y += this.logo.getHeight() / 2 + 10;
        }
        if (this.text != null) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);
            g.setColor(this.textColor);
            g.drawString(this.text, width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void onLeft(int n) {
    }

    public void onRight(int n) {
    }
}
