/*
 * Trip-info panel that draws two stacked outlined boxes, each with a small title over a large
 * value: one for total distance and one for total time. dismiss loads both titles from resources.
 * refreshData copies the start and destination texts from the route state, then calls
 * updateEstimates, which reformats the values only when the owner's route totals have changed.
 * drawColumns paints from these stored arrays, so dismiss and an estimate update must have
 * happened before it runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PairTextPanel extends TripInfoScreen {
   /**
    * Both totals start at 0, so a first update that also reports zero distance and zero time
    * leaves the formatted texts unset.
    */
   private int cachedDistance;
   private int cachedTime;
   private char[] totalDistanceTitle;
   private char[] totalTimeTitle;
   private char[] totalTimeText;
   private ScreenHolder owner;

   public PairTextPanel(int id, Screen parent) {
      super(id, parent);
      // The parent must be a ScreenHolder; route totals are always read through it.
      this.owner = (ScreenHolder)parent;
   }

   public void dismiss() {
      super.dismiss();
      this.totalDistanceTitle = TextUtils.loadBidiResource(239);
      this.totalTimeTitle = TextUtils.loadBidiResource(240);
   }

   public void refreshData() {
      super.startText = super.routeState.routeStart.getDisplayText(false);
      super.destinationText = super.routeState.routeDestination.getDisplayText(false);
      this.updateEstimates();
   }

   public int drawColumns(Graphics g, int startY) {
      TextStyle smallFont = UiSettings.fontMedium;
      TextStyle bigFont = UiSettings.fontMediumBold;
      int smallLineHeight = smallFont.lineHeight;
      int bigLineHeight = bigFont.lineHeight;
      final int innerWidth = this.getInnerWidth();
      int boxLeft = 2;
      // The box spans x 2 to innerWidth - 3, so its drawn width is innerWidth - 5.
      int boxRight = innerWidth - 3;
      int currentY = startY+1;
      // Height is both line heights plus 6: 2 pixels above the title, 2 between the lines and 2
      // below. With line heights of 14 and 18, that is 38 pixels.
      int boxHeight = smallLineHeight + bigLineHeight + 6;
      int boxTop = currentY;
      int boxBottom = currentY + boxHeight;
      g.setColor(10063043);
      g.drawRect(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
      g.setColor(super.textColor);
      int centerX = (boxLeft + boxRight) / 2;
      currentY+=2;
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on centerX with its
      // top at currentY.
      smallFont.drawChars(this.totalDistanceTitle, g, 0, this.totalDistanceTitle.length, centerX, currentY, 17);
      currentY += smallLineHeight + 2;
      super.textBlock.setChars(super.totalDistanceText, true);
      // Limited to one line at the box's width, so a long value stays on a single line.
      TextUtils.layoutLines(super.textBlock, bigFont, 1, boxRight - boxLeft);
      super.textBlock.drawLine(g, bigFont, centerX, currentY, 17);
      boxLeft = 2;
      boxRight = innerWidth - 3;
      // The second box starts 2 pixels below the first. Its bottom is returned so the caller can
      // continue drawing beneath it.
      currentY = boxBottom + 2;
      boxHeight = smallLineHeight + bigLineHeight + 6;
      boxTop = currentY;
      boxBottom = currentY + boxHeight;
      g.setColor(10063043);
      g.drawRect(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
      g.setColor(super.textColor);
      centerX = (boxLeft + boxRight) / 2;
      currentY += 2;
      smallFont.drawChars(this.totalTimeTitle, g, 0, this.totalTimeTitle.length, centerX, currentY, 17);
      currentY += smallLineHeight + 2;
      super.textBlock.setChars(this.totalTimeText, true);
      TextUtils.layoutLines(super.textBlock, bigFont, 1, boxRight - boxLeft);
      super.textBlock.drawLine(g, bigFont, centerX, currentY, 17);
      return boxBottom;
   }

   public void updateEstimates() {
      // A change in either total reformats both values.
      if (this.cachedDistance != this.owner.getRouteInfo().getTotalDistance() || this.cachedTime != this.owner.getRouteInfo().getTotalTime()) {
         this.cachedDistance = this.owner.getRouteInfo().getTotalDistance();
         this.cachedTime = this.owner.getRouteInfo().getTotalTime();
         // Distance unit 0 selects formatDecimal, and any other unit selects formatDistance; both
         // get the same precision, separator and flag.
         if (AppSettings.distanceUnit == 0) {
            super.totalDistanceText = TextUtils.formatDecimal(this.cachedDistance, (byte)2, '\u001a', false);
         } else {
            super.totalDistanceText = TextUtils.formatDistance(this.cachedDistance, (byte)2, '\u001a', false);
         }

         this.totalTimeText = TextUtils.formatDuration(this.cachedTime, false, (byte)0);
      }

   }
}
