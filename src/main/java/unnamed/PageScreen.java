/*
 * Shows a two-line page title and a current/total page counter in a header bar above the content
 * of a NavigationForm. dismiss computes the header geometry, places the form content below the bar
 * and refills the action menu. onShow marks the title dirty, so the next refreshHeader re-wraps
 * the page title before the base header update runs. Up and down soft keys turn pages through the
 * PedestrianRouteHandler passed in as the screen. Menu choices go to the pan menu while
 * isPanned(true) holds, and to runAction otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PageScreen extends NavigationForm {
   private int marginX; // 1 + (UiSettings.textLeftToRight ? UiSettings.maxVolume : UiSettings.maxLevel)
   private int labelX; // screenWidth - marginX - font.stringWidth("88/88") - 3 - (UiSettings.textLeftToRight ? UiSettings.maxLevel : 0)
   private int barY; // font.lineHeight * 2 + 2
   private TextStyle font;
   private WrappedText pageText;
   private StringBuffer pageLabel;
   /**
    * Set when the page or the screen changes; refreshHeader re-wraps the page title only while
    * this is true, then clears it.
    */
   private boolean dirty;
   private Menu menu;
   /**
    * The same object as the constructor's screen argument, cast; a screen of any other type makes
    * the constructor throw ClassCastException.
    */
   private PedestrianRouteHandler pedestrianRoute;

   public PageScreen(int id, Screen screen) {
      super(id, screen);
      this.pedestrianRoute = (PedestrianRouteHandler)screen;
      this.menu = new Menu(502, this);
      this.commandMask = 5;
      // Reused on every counter repaint, so painting does not build a new buffer; StringBuffer
      // grows past the initial capacity of 16 if needed.
      this.pageLabel = new StringBuffer(16);
   }

   public void dismiss() {
      super.dismiss();
      this.font = UiSettings.fontMediumBold;
      // The bar holds two font lines plus 2 px, matching the two lines the title is wrapped into;
      // with lineHeight 14, barY is 30.
      this.barY = this.font.lineHeight * 2 + 2;
      this.marginX = 1 + (UiSettings.textLeftToRight ? UiSettings.maxVolume : UiSettings.maxLevel);
      // Leaves room for a counter as wide as "88/88" plus 3 px, and labelX is also the wrap width
      // for the title; for example 176 - 5 - 40 - 3 = 128.
      this.labelX = this.screenWidth - this.marginX - this.font.stringWidth("88/88") - 3;
      if(UiSettings.textLeftToRight) {
         this.labelX -= UiSettings.maxLevel;
      }

      // Starts with no text; refreshHeader supplies the title.
      this.pageText = new WrappedText((char[])null, 2);
      int i = this.screenHeight - this.barY;
      // The content area starts at barY, so rows 0 to barY are painted only by paintPageInfo.
      this.setBounds(0, this.barY, this.screenWidth, i);
      this.buildMenu();
      this.buildActionMenu();
   }

   private void buildActionMenu() {
      // Resetting first keeps repeated dismiss calls from adding the items twice.
      this.menu.reset();
      this.menu.addItem(0, 387);
      this.menu.addItem(2, 377);
      this.menu.addItem(6, 378);
      this.menu.addItem(5, 379);
      this.menu.addItem(10, 384);
      this.menu.addItem(11, 383);
      this.menu.addItem(7, 385);
      this.menu.addItem(12, 386);
   }

   public void onShow() {
      this.dirty = true;
      // The first item's label follows the pan state; isPanned(false) is tested before
      // isPanned(true), so when both hold, string 389 is used.
      if(this.isPanned(false)) {
         this.menu.getItem(0).setText(StringPool.getString(389));
      } else if(this.isPanned(true)) {
         this.menu.getItem(0).setText(StringPool.getString(388));
      } else {
         this.menu.getItem(0).setText(StringPool.getString(387));
      }

      this.refreshMenu();
      super.onShow();
   }

   public ScreenNode[] getChildren() {
      // Returns null when titles are hidden; otherwise the array lists this form, its menu, three
      // holder nodes and navigator screen 101.
      return !UiSettings.showTitle?null:new ScreenNode[] {this, this.menu, this.pedestrianRoute.holder.getRouteLayer(), this.pedestrianRoute.holder.getMapItem(), this.pedestrianRoute.holder.getRouteItem(), App.navigator.getScreen(101)};
   }

   public void onUnload() {
      // Page handling is paused while unloaded and resumed in onLoad, after the base class has
      // loaded.
      this.pedestrianRoute.pausePages();
   }

   public void onLoad() {
      super.onLoad();
      this.pedestrianRoute.resumePages();
   }

   public void keyReleased(int key) {
      // While active, only the release of the key equal to UiSettings.minLevel is handled; an
      // inactive form passes every release to onKeyEvent with false.
      if(this.active) {
         if(key == UiSettings.minLevel) {
            this.onToggle(true);
         }
      } else {
         super.onKeyEvent(key, false);
      }

   }

   public void onLeftSoftKey(int left) {
      if(left == 1) {
         super.resetPan(false);
      }

   }

   public void onRightSoftKey(int right) {
      if(right == 0) {
         // In pan mode the base navMenu is refreshed and pushed; otherwise the action menu built
         // in buildActionMenu is pushed.
         if(this.isPanned(true)) {
            super.refreshMenu();
            App.navigator.pushScreen(super.navMenu);
         } else {
            App.navigator.pushScreen(this.menu);
         }
      }

   }

   public void onFire(int select) {
      if(select == 1) {
         this.confirmPan(true);
      }

   }

   /**
    * The pan mode menu (navMenu) is only shown in pan mode; any other choice comes from menu.
    */
   public void onMenu(int id) {
      if(this.isPanned(true)) {
         super.onMenu(id);
      } else {
         this.runAction(id, true);
      }

   }

   public void onDown(int softKey) {
      // Outside pan mode, soft key 1 turns forward; on success the title is marked dirty and
      // redrawn, and on failure errorText is shown for 3000 ms.
      if(softKey == 1 && !this.panMode) {
         if(this.pedestrianRoute.turnPage(true)) {
            this.dirty = true;
            this.refreshHeader(true);
         } else {
            String string = this.pedestrianRoute.errorText();
            this.pedestrianRoute.showMessage(string, 3000);
         }
      } else {
         super.onDown(softKey);
      }

   }

   public void onUp(int softKeyRelease) {
      // Mirrors onDown but turns backward with turnPage(false).
      if(softKeyRelease == 1 && !this.panMode) {
         if(this.pedestrianRoute.turnPage(false)) {
            this.dirty = true;
            this.refreshHeader(true);
         } else {
            String string = this.pedestrianRoute.errorText();
            this.pedestrianRoute.showMessage(string, 3000);
         }
      } else {
         super.onUp(softKeyRelease);
      }

   }

   public void paintContents(Graphics graphics) {
      super.paintContents(graphics);
      // A repaint whose clip starts at or below barY lies wholly in the content area, so the
      // header is skipped.
      if(graphics.getClipY() < this.barY) {
         this.paintPageInfo(graphics);
      }

   }

   private void paintPageInfo(Graphics graphics) {
      graphics.setColor(this.selectionColor);
      graphics.drawLine(0, this.barY, this.screenWidth, this.barY);
      // The divider sits at marginX + labelX from the left and is mirrored to screenWidth - x for
      // right-to-left text.
      int x = this.marginX + this.labelX;
      if(!UiSettings.textLeftToRight) {
         x = this.screenWidth - x;
      }

      graphics.drawLine(x, 0, x, this.barY);
      this.pageLabel.setLength(0);
      // Both values are shown one higher than stored: currentPage 0 with pageCount 4 prints "1/5".
      this.pageLabel.append(this.pedestrianRoute.currentPage + 1);
      this.pageLabel.append('/');
      this.pageLabel.append(this.pedestrianRoute.pageCount + 1);
      graphics.setColor(4066658);
      int lineHeight = this.font.lineHeight;
      // Centres one line vertically in the bar: with barY 30 and lineHeight 14, counterY is 8.
      int counterY = (this.barY - lineHeight) / 2;
      // Midpoint between the divider and the right edge, plus 1: with divider 133 and width 176, x
      // is 155; left-to-right text then shifts it left by half of maxLevel.
      x = (this.marginX + this.labelX + this.screenWidth) / 2 + 1;
      if(!UiSettings.textLeftToRight) {
         x = this.screenWidth - x;
      } else {
         x -= UiSettings.maxLevel / 2;
      }

      // Anchor 17 is Graphics.HCENTER | TOP, so x is the centre of the counter.
      this.font.drawString(this.pageLabel.toString(), graphics, x, counterY, 17);
      int textY = 0;
      int textX;
      int anchor;
      // Left-to-right text uses LEFT | TOP (20) at marginX; otherwise RIGHT | TOP (24) at
      // screenWidth - marginX.
      if(UiSettings.textLeftToRight) {
         textX = this.marginX;
         anchor = 20;
      } else {
         textX = this.screenWidth - this.marginX;
         anchor = 24;
      }

      if(this.pageText.hasLines()) {
         // The loop relies on drawLine returning a negative value once no lines remain, and steps
         // one font line per drawn line.
         while(this.pageText.drawLine(graphics, this.font, textX, textY, anchor) >= 0) {
            textY += lineHeight;
         }
      }

   }

   public void refreshHeader(boolean b) {
      if(this.dirty) {
         String string = this.pedestrianRoute.getPageTitle();
         this.pageText.setText(string);
         // Wraps with 2 and width labelX, so the title stays left of the counter divider.
         TextUtils.layoutLines(this.pageText, this.font, 2, this.labelX);
         this.dirty = false;
      }

      super.updateHeader(b);
   }

   public final void runAction(int action, boolean always) {
      // The always flag is passed unchanged to each holder call.
      ScreenHolder holder = this.pedestrianRoute.holder;
      switch(action) {
      // The menu is closed after any of the three branches.
      case 0:
         if(this.isPanned(false)) {
            this.resetPan(false);
         } else if(this.isPanned(true)) {
            this.confirmPan(false);
         } else {
            this.startPan(3, -1, -1, true);
         }

         App.navigator.dropScreensAndShow(1);
         break;
      case 1:
      case 3:
      case 4:
      case 8:
      case 9:
      // Ids 1, 3, 4, 8, 9 and any unknown id do nothing.
      default:
         break;
      case 2:
         holder.showRouteLayer(always);
         break;
      case 5:
         holder.showRoute(always);
         break;
      case 6:
         holder.showMap(always);
         break;
      case 7:
         holder.showSettings(always);
         break;
      case 10:
         holder.showHome(always);
         break;
      case 11:
         holder.showNavigation(always);
         break;
      case 12:
         holder.toggleTraffic(always);
      }

   }
}
