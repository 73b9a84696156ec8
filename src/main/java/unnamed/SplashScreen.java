package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash: the logo centred on the background colour with an optional line of text below it.
 * It is shown before the main controller, strings, fonts and the shared canvases exist, so it is a
 * canvas of its own painting with a system font. dismiss prepares it before it is made current;
 * onResume, when the login is done, lets the logo go.
 */
public class SplashScreen extends Canvas implements ScreenNode {
    /** The colours App screens start with. */
    public int backgroundColor = 15848681;
    public int textColor = 4066658;
    public int selectionColor = 10063043;
    public int screenId;
    public Image logo;
    public String text;

    public SplashScreen(int screenId, boolean fullScreen) {
        this.screenId = screenId;
        setFullScreenMode(fullScreen);
    }

    public Displayable getDisplayable() {
        return this;
    }

    /**
     * The logo is loaded only once; later calls just repaint.
     */
    public void dismiss() {
        if (this.logo == null) {
            this.logo = ImageCache.getImage("/i/splash.png");
        }
        repaint();
    }

    public int getIndex() {
        return this.screenId;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void refresh() {
        repaint();
    }

    public void onResume() {
        // Dropping the logo makes later paints show only the text, at a third of the height.
        this.logo = null;
    }

    public void resetState() {
    }

    public void update() {
        repaint();
    }

    public ScreenNode[] getChildren() {
        // Has no children; attachChild ignores whatever it is given.
        return null;
    }

    public void attachChild(ScreenNode screen, boolean setDefault) {
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, width, height);
        // A system font is used because the app's own fonts are not ready this early.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        // Without a logo the text sits at a third of the height, where the logo would be.
        int y = height / 3;
        if (this.logo != null) {
            g.drawImage(this.logo, width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            // The text starts 10 pixels below the logo's bottom edge. For example, height 300 and
            // a 100-pixel logo give y = 100 + 50 + 10 = 160.
            y += this.logo.getHeight() / 2 + 10;
        }
        if (this.text != null) {
            g.setColor(this.textColor);
            g.drawString(this.text, width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
