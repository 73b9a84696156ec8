package unnamed;

import javax.microedition.lcdui.Graphics;

public class PairTextPanel extends TripInfoScreen {
   private int cachedWidth;
   private int cachedHeight;
   private char[] lineBufferA;
   private char[] lineBufferB;
   private char[] lineBufferC;
   private ScreenHolder owner;

   public PairTextPanel(int id, Screen parent) {
      super(id, parent);
      this.owner = (ScreenHolder)parent;
   }

   public void dismiss() {
      super.dismiss();
      this.lineBufferA = TextUtils.loadBidiResource(239);
      this.lineBufferB = TextUtils.loadBidiResource(240);
   }

   public void refreshData() {
      super.elapsedText = super.routeState.routeStart.getDisplayText(false);
      super.nextTurnText = super.routeState.routeDestination.getDisplayText(false);
      this.updateEstimates();
   }

   public int drawColumns(Graphics g, int startY) {
      TextStyle smallFont = UiSettings.fontMedium;
      TextStyle bigFont = UiSettings.fontMediumBold;
      int smallLineHeight = smallFont.lineHeight;
      int bigLineHeight = bigFont.lineHeight;
      final int innerWidth = this.getInnerWidth();
      int boxLeft = 2;
      int boxRight = innerWidth - 3;
      int currentY = startY+1;
      int boxHeight = smallLineHeight + bigLineHeight + 6;
      int boxTop = currentY;
      int boxBottom = currentY + boxHeight;
      g.setColor(10063043);
      g.drawRect(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
      g.setColor(super.textColor);
      int centerX = (boxLeft + boxRight) / 2;
      currentY+=2;
      smallFont.drawChars(this.lineBufferA, g, 0, this.lineBufferA.length, centerX, currentY, 17);
      currentY += smallLineHeight + 2;
      super.textBlock.setChars(super.distanceTextLong, true);
      TextUtils.layoutLines(super.textBlock, bigFont, 1, boxRight - boxLeft);
      super.textBlock.drawLine(g, bigFont, centerX, currentY, 17);
      boxLeft = 2;
      boxRight = innerWidth - 3;
      currentY = boxBottom + 2;
      boxHeight = smallLineHeight + bigLineHeight + 6;
      boxTop = currentY;
      boxBottom = currentY + boxHeight;
      g.setColor(10063043);
      g.drawRect(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
      g.setColor(super.textColor);
      centerX = (boxLeft + boxRight) / 2;
      currentY += 2;
      smallFont.drawChars(this.lineBufferB, g, 0, this.lineBufferB.length, centerX, currentY, 17);
      currentY += smallLineHeight + 2;
      super.textBlock.setChars(this.lineBufferC, true);
      TextUtils.layoutLines(super.textBlock, bigFont, 1, boxRight - boxLeft);
      super.textBlock.drawLine(g, bigFont, centerX, currentY, 17);
      return boxBottom;
   }

   public void updateEstimates() {
      if (this.cachedWidth != this.owner.getRouteInfo().getTotalDistance() || this.cachedHeight != this.owner.getRouteInfo().getTotalTime()) {
         this.cachedWidth = this.owner.getRouteInfo().getTotalDistance();
         this.cachedHeight = this.owner.getRouteInfo().getTotalTime();
         if (AppSettings.distanceUnit == 0) {
            super.distanceTextLong = TextUtils.formatDecimal(this.cachedWidth, (byte)2, '\u001a', false);
         } else {
            super.distanceTextLong = TextUtils.formatDistance(this.cachedWidth, (byte)2, '\u001a', false);
         }

         this.lineBufferC = TextUtils.formatDuration(this.cachedHeight, false, (byte)0);
      }

   }
}
