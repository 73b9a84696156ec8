/*
 * Menu screen owned by a LoginForm. It paints a header image, text wrapped from resource 34 and a
 * second image above its scrolling list, and forwards every command and item choice to the form.
 * dismiss creates the three commands only when the form is enabled, and onLoad adds them to the
 * command slots under the same test; otherwise the only command is App.exitCommand. The wrapped
 * text is built lazily in onLoad and dropped in onUnload, so paintContents depends on onLoad
 * having run.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapMenuScreen extends ScrollableMenu {
   public LoginForm listener;
   public Command selectCommand;
   public Command backCommand;
   public Command closeCommand;
   public WrappedText contentLayout;

   public MapMenuScreen(int id, Screen parent) {
      super(id, StringPool.getString(135));
      this.contentLayout = null;
      super.commandMask = 15;
      // The parent must be a LoginForm; any other screen makes this cast throw ClassCastException.
      this.listener = (LoginForm)parent;
   }

   public void dismiss() {
      super.dismiss();
      // onLoad reads these three fields under the same getEnabled test, so they are only set if
      // dismiss ran before it.
      if (this.listener.getEnabled()) {
         this.closeCommand = App.navigator.createCommand(3, StringPool.getString(310));
         this.selectCommand = App.navigator.createCommand(4, StringPool.getString(501));
         this.backCommand = App.navigator.createCommand(2, StringPool.getString(517));
      }

   }

   public void onLoad() {
      super.onLoad();
      if (this.listener.getEnabled()) {
         this.addCommandSlot(this.backCommand);
         this.addCommandSlot(this.closeCommand);
         this.addCommandSlot(this.selectCommand);
      } else {
         this.clearCommandSlots();
         this.addCommandSlot(App.exitCommand);
      }

      if (this.contentLayout == null) {
         // Subtracting 8 leaves a 4-pixel margin on each side, which matches the x offset of 4
         // used when the text is painted.
         int contentWidth = this.getInnerWidth() - 8;
         this.contentLayout = TextUtils.wrapResource(34, UiSettings.fontMediumBold, 200, contentWidth);
      }

   }

   public void paintContents(Graphics g) {
      // listY collects the height of the content above the list; if beginPaint returns false, the
      // list is painted from y 0.
      int listY = 0;
      if (super.beginPaint(g, UiSettings.fontMediumBold)) {
         int textHeight = UiSettings.fontMediumBold.lineHeight - 1;
         g.setColor(super.textColor);
         Image headerImage = ImageCache.getImage("/i/telmap_icon.png");
         if (headerImage != null) {
            // Centred horizontally: with an inner width of 176 and an image 40 wide, x is 68. The
            // list then starts below the image.
            g.drawImage(headerImage, (this.getInnerWidth() - headerImage.getWidth()) / 2, 0, 0);
            listY = headerImage.getHeight();
         }

         listY = super.paintWrappedText(this.contentLayout, 4, listY, textHeight);
         Image polarisImg = ImageCache.getImage("/i/polaris_icon.png");
         if (polarisImg != null) {
            int imgX = (this.getInnerWidth() - polarisImg.getWidth()) / 2;
            listY += 4;
            g.drawImage(polarisImg, imgX, listY, 0);
            // Leaves 4 pixels above the second image and 2 below it before the list begins.
            listY += polarisImg.getHeight() + 2;
         }
      }

      super.paint(g, listY);
   }

   public void onUnload() {
      this.clearCommandSlots();
      this.contentLayout = null;
   }

   public void onCommand(Command c) {
      if (c == this.selectCommand) {
         this.listener.setMode(1);
      } else if (c == this.backCommand) {
         this.listener.setMode(2);
      } else if (c == this.closeCommand) {
         this.listener.onBack(false);
      } else if (c == App.exitCommand) {
         this.listener.onExit();
      }

   }

   public void onItemSelected(ScreenItem e) {
      // Item ids 0, 1 and 2 map to select, close and exit. No item matches the back command's
      // setMode(2).
      if (e.itemId == 0) {
         this.listener.setMode(1);
      } else if (e.itemId == 1) {
         this.listener.onBack(false);
      } else if (e.itemId == 2) {
         this.listener.onExit();
      }

   }
}
