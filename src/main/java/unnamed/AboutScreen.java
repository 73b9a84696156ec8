/*
 * Shows an about page. dismiss prepares the localized, bidi-processed text lines and the image,
 * and paintContents draws them top to bottom under a centered image, ending with either a support
 * image or a wrapped message block. The version, build and id lines are always drawn. The lines
 * from lastUpdateTime, localeName and userName appear only when those settings hold a value, so
 * the page height varies. The back command and item 0 both return through the owner's leaveScreen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AboutScreen extends ScrollableMenu {
    private Screen owner;
    private char[] versionText;
    private char[] buildText;
    private char[] rmsIdText;
    private char[] imsiText;
    private char[] pinText;
    /**
     * Fallback message, wrapped to the inner width less 8; it is drawn only when the support image
     * cannot be loaded.
     */
    private WrappedText messageBlock;
    private Image aboutImage;
    private TextStyle labelStyle;

    public AboutScreen(int titleId, Screen owner) {
        super(titleId, UiSettings.localeName);
        this.owner = owner;
        this.setSubtitle(null, -1);
        this.commandMask = 15;
        this.labelStyle = UiSettings.fontMediumBold;
    }

    public void dismiss() {
        super.dismiss();
        this.accentColor = 0xFFFFFF;
        // Each line puts a setting value in place of a placeholder in a pooled string and then
        // applies bidi ordering, so painting only draws ready char arrays.
        this.versionText = TextUtils.applyBidi(StringPool.replaceChars(227, "<version_num>", AppSettings.profileName));
        this.buildText = TextUtils.applyBidi(StringPool.replaceChars(228, "<build_num>", AppSettings.tokenValue));
        this.rmsIdText = TextUtils.applyBidi(StringPool.replaceChars(229, "<rms_id_num>", String.valueOf(AppSettings.accountKey)));
        this.imsiText = TextUtils.applyBidi(StringPool.replaceChars(502, "<imsi_num>", String.valueOf(AppSettings.lastUpdateTime)));
        this.pinText = TextUtils.applyBidi(StringPool.replaceChars(518, "<pin>", AppSettings.localeName));
        // Taking 8 off leaves a 4-pixel margin on each side, matching the x of 4 the block is
        // drawn at.
        int width = getInnerWidth() - 8;
        this.messageBlock = TextUtils.wrapResource(526, this.labelStyle, 10, width);
        this.aboutImage = ImageCache.getImage("/i/about_screen.png");
        addCommandSlot(App.backCommand);
        relayout();
    }

    public void paintContents(Graphics graphics) {
        int y = 0;
        boolean shouldContinue = super.beginPaint(graphics, this.labelStyle);
        int imageBottom = 0;
        if (shouldContinue) {
            // Lines sit one pixel closer than the style's line height, so with a line height of 16
            // each line is 15 below the one before.
            int lineHeight = this.labelStyle.lineHeight - 1;
            if (this.aboutImage != null) {
                // The +1 rounds the half up when the spare width is odd: an inner width of 101 and
                // an image width of 50 give x 26.
                int x = (getInnerWidth() - this.aboutImage.getWidth() + 1) / 2;
                graphics.drawImage(this.aboutImage, x, 0, 0);
                imageBottom = 0 + this.aboutImage.getHeight();
            }
            int y2 = imageBottom + lineHeight;
            graphics.setColor(this.textColor);
            drawText(this.versionText, 4, y2);
            int y3 = y2 + lineHeight;
            drawText(this.buildText, 4, y3);
            int y4 = y3 + lineHeight;
            drawText(this.rmsIdText, 4, y4);
            int y5 = y4 + lineHeight;
            // A value of -1 means unset, so the line is skipped and the lines below move up.
            if (AppSettings.lastUpdateTime != -1L) {
                drawText(this.imsiText, 4, y5);
                y5 += lineHeight;
            }
            if (AppSettings.localeName != null && AppSettings.localeName.length() > 0) {
                drawText(this.pinText, 4, y5);
                y5 += lineHeight;
            }
            if (AppSettings.userName != null && AppSettings.userName.length() > 0) {
                // This line is built on every paint, unlike the others prepared in dismiss.
                drawText(TextUtils.applyBidi(StringPool.replaceChars(516, "<mdn_num>", AppSettings.userName)), 4, y5);
                y5 += lineHeight;
            }
            Image image = ImageCache.getImage("/i/support_string.png");
            if (image != null) {
                int y6 = y5 + 4;
                // Anchor 17 is HCENTER plus TOP, so x is the horizontal center of the inner width.
                graphics.drawImage(image, getInnerWidth() / 2, y6, 17);
                y = y6 + image.getHeight();
            } else {
                // paintWrappedText returns the y below the last wrapped line, and that y becomes
                // the content height passed to super.paint.
                y = paintWrappedText(this.messageBlock, 4, y5, lineHeight);
            }
        }
        super.paint(graphics, y);
    }

    public void onCommand(Command cmd) {
        if (cmd == App.backCommand) {
            this.owner.leaveScreen();
        }
    }

    public void onItemSelected(ScreenItem event) {
        if (event.itemId == 0) {
            this.owner.leaveScreen();
        }
    }
}
