package unnamed;

import javax.microedition.lcdui.Graphics;

public class PageScreen extends NavigationForm {
   private int marginX; // 1 + (Settings2.soundEnabled ? Settings2.maxVolume : Settings2.maxLevel)
   private int labelX; // screenWidth - marginX - font.stringWidth("88/88") - 3 - (Settings2.soundEnabled ? Settings2.maxLevel : 0)
   private int barY; // font.lineHeight * 2 + 2
   private TextStyle font;
   private WrappedText pageText;
   private StringBuffer pageLabel;
   private boolean dirty;
   private Menu menu;
   private ListHandler roadScreen;

   public PageScreen(int id, Screen screen) {
      super(id, screen);
      this.roadScreen = (ListHandler)screen;
      this.menu = new Menu(502, this);
      this.commandMask = 5;
      this.pageLabel = new StringBuffer(16);
   }

   public void dismiss() {
      super.dismiss();
      this.font = Settings2.fontMediumBold;
      this.barY = this.font.lineHeight * 2 + 2;
      // The left margin takes the volume slot when sound is on, and the level slot otherwise.
      // labelX reserves room for an "88/88" counter, which is the widest two-digit page label.
      this.marginX = 1 + (Settings2.soundEnabled ? Settings2.maxVolume : Settings2.maxLevel);
      this.labelX = this.screenWidth - this.marginX - this.font.stringWidth("88/88") - 3;
      if(Settings2.soundEnabled) {
         this.labelX -= Settings2.maxLevel;
      }

      this.pageText = new WrappedText((char[])null, 2);
      int i = this.screenHeight - this.barY;
      this.setBounds(0, this.barY, this.screenWidth, i);
      this.buildMenu();
      this.buildActionMenu();
   }

   private void buildActionMenu() {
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

   /**
    * The first menu entry's text follows the current mode. The dirty flag forces the title to be
    * re-wrapped on the next update.
    */
   public void onShow() {
      this.dirty = true;
      if(this.hasRoute(false)) {
         this.menu.getItem(0).setText(StringPool.getString(389));
      } else if(this.hasRoute(true)) {
         this.menu.getItem(0).setText(StringPool.getString(388));
      } else {
         this.menu.getItem(0).setText(StringPool.getString(387));
      }

      this.refreshMenu();
      super.onShow();
   }

   public ScreenNode[] getChildren() {
      return !Settings2.showTitle?null:new ScreenNode[] {this, this.menu, this.roadScreen.holder.getRouteLayer(), this.roadScreen.holder.getMapItem(), this.roadScreen.holder.getRouteItem(), App.navigator.getScreen(101)};
   }

   public void onUnload() {
      this.roadScreen.pauseList();
   }

   public void onLoad() {
      super.onLoad();
      this.roadScreen.resumeList();
   }

   public void keyReleased(int key) {
      if(this.active) {
         if(key == Settings2.minLevel) {
            this.onToggle(true);
         }
      } else {
         super.onKeyEvent(key, false);
      }

   }

   public void onLeftSoftKey(int left) {
      if(left == 1) {
         super.pauseRoute(false);
      }

   }

   public void onRightSoftKey(int right) {
      if(right == 0) {
         if(this.hasRoute(true)) {
            super.refreshMenu();
            App.navigator.pushScreen(super.navMenu);
         } else {
            App.navigator.pushScreen(this.menu);
         }
      }

   }

   public void onFire(int select) {
      if(select == 1) {
         this.confirmRoute(true);
      }

   }

   /**
    * The pan mode menu (navMenu) is only shown in pan mode; any other choice comes from menu.
    */
   public void onMenu(int id) {
      if(this.hasRoute(true)) {
         super.onMenu(id);
      } else {
         this.runAction(id, true);
      }

   }

   /**
    * A press and a release each attempt a move in opposite directions. A refusal shows the error
    * text for 3000 ms instead.
    */
   public void onDown(int softKey) {
      if(softKey == 1 && !this.blocked) {
         if(this.roadScreen.canMove(true)) {
            this.dirty = true;
            this.refreshHeader(true);
         } else {
            String string = this.roadScreen.errorText();
            this.roadScreen.showMessage(string, 3000);
         }
      } else {
         super.onDown(softKey);
      }

   }

   public void onUp(int softKeyRelease) {
      if(softKeyRelease == 1 && !this.blocked) {
         if(this.roadScreen.canMove(false)) {
            this.dirty = true;
            this.refreshHeader(true);
         } else {
            String string = this.roadScreen.errorText();
            this.roadScreen.showMessage(string, 3000);
         }
      } else {
         super.onUp(softKeyRelease);
      }

   }

   public void paintContents(Graphics graphics) {
      super.paintContents(graphics);
      if(graphics.getClipY() < this.barY) {
         this.paintPageInfo(graphics);
      }

   }

   private void paintPageInfo(Graphics graphics) {
      graphics.setColor(this.selectionColor);
      graphics.drawLine(0, this.barY, this.screenWidth, this.barY);
      // Without sound the divider and counter are mirrored from the right edge.
      int i = this.marginX + this.labelX;
      if(!Settings2.soundEnabled) {
         i = this.screenWidth - i;
      }

      graphics.drawLine(i, 0, i, this.barY);
      this.pageLabel.setLength(0);
      // Pages are zero-based internally, so 1 is added for display. The total is also pageCount +
      // 1, which means pageCount holds the last index.
      this.pageLabel.append(this.roadScreen.currentPage + 1);
      this.pageLabel.append('/');
      this.pageLabel.append(this.roadScreen.pageCount + 1);
      graphics.setColor(4066658);
      int j = this.font.lineHeight;
      int j1 = (this.barY - j) / 2;
      // The counter is centred between the divider and the screen edge. With sound on, it is moved
      // left by half the level slot.
      i = (this.marginX + this.labelX + this.screenWidth) / 2 + 1;
      if(!Settings2.soundEnabled) {
         i = this.screenWidth - i;
      } else {
         i -= Settings2.maxLevel / 2;
      }

      this.font.drawString(this.pageLabel.toString(), graphics, i, j1, 17);
      int k1 = 0;
      int k;
      int b;
      // Anchor 20 is top-left from the left margin. Anchor 24 is top-right from the mirrored
      // margin.
      if(Settings2.soundEnabled) {
         k = this.marginX;
         b = 20;
      } else {
         k = this.screenWidth - this.marginX;
         b = 24;
      }

      if(this.pageText.hasLines()) {
         while(this.pageText.drawLine(graphics, this.font, k, k1, b) >= 0) {
            k1 += j;
         }
      }

   }

   /**
    * The title is re-wrapped only when marked dirty, to at most 2 lines of labelX width. Content
    * always refreshes.
    */
   public void refreshHeader(boolean b) {
      if(this.dirty) {
         String string = this.roadScreen.getPageTitle();
         this.pageText.setText(string);
         TextUtils.layoutLines(this.pageText, this.font, 2, this.labelX);
         this.dirty = false;
      }

      super.updateHeader(b);
   }

   public final void runAction(int action, boolean always) {
      ScreenHolder holder = this.roadScreen.holder;
      switch(action) {
      // The menu is closed after any of the three branches.
      case 0:
         if(this.hasRoute(false)) {
            this.pauseRoute(false);
         } else if(this.hasRoute(true)) {
            this.confirmRoute(false);
         } else {
            this.moveTo(3, -1, -1, true);
         }

         App.navigator.dropScreensAndShow(1);
         break;
      case 1:
      case 3:
      case 4:
      case 8:
      case 9:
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
