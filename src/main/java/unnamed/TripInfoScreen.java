/*
 * Shows route start and destination plus four figures for the current route, read from the
 * session's RoadState. dismiss prepares the text holder, back command and all label strings, and
 * must run before painting or refreshing; onLoad then calls refreshData to fill the value strings,
 * while refreshAndRepaint and resetState recompute only the live estimates. paintContents draws
 * the header, feeds its bottom into the box grid and passes the final height on. The static
 * NodeHeader and LinkList are scratch objects shared by every lookup here, so values read from
 * them must be copied before the next lookup.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Trip summary screen: a header with the start and the destination, then a 2x2 grid of boxes. State
 * code 5 selects the finished-trip labels and values; other states show live estimates.
 */
public class TripInfoScreen extends ScrollableMenu {

    /**
     * Overwritten by each addEntry call in updateEstimates and getRemainingDistance; being static,
     * all instances share them.
     */
    private static NodeHeader tmpNode = new NodeHeader();
    private static LinkList tmpNodeAlt = new LinkList();

    public char[] distanceText;
    public char[] totalDistanceText;
    public char[] remainingTimeText;
    public char[] durationText;
    public char[] arrivalText;
    public char[] tripEndText;
    public char[] speedText;

    private Date clockDate;
    private Calendar clockCalendar;

    public char[] startLabel;
    public char[] destinationLabel;
    public char[] tripDistanceTitle;
    public char[] tripTimeTitle;
    public char[] tripEndTitle;
    public char[] speedTitle;
    public char[] distanceLeftTitle;
    public char[] timeLeftTitle;
    public char[] arrivalTitle;
    public String startText;
    public String destinationText;
    public WrappedText textBlock;
    public RoadState routeState;
    private TrafficNavigator controller;

    public TripInfoScreen(int id, Screen previous) {
        super(id, StringPool.getString(131));
        // The previous screen must be a TrafficNavigator; it also supplies applyDst and
        // leaveScreen.
        controller = (TrafficNavigator) previous;
        routeState = previous.context.session;
    }

    public void dismiss() {
        super.dismiss();
        background = null;
        super.accentColor = 15848681;
        textBlock = new WrappedText();
        addCommandSlot(App.backCommand);
        relayout();

        clockCalendar = Calendar.getInstance();
        clockDate = new Date();
        // The two header labels get a colon appended and pass through applyBidi; the box titles
        // below are used as loaded.
        startLabel = TextUtils.applyBidi(StringPool.getCharsAppended(182, ":"));
        destinationLabel = TextUtils.applyBidi(StringPool.getCharsAppended(183, ":"));

        tripDistanceTitle = StringPool.getChars(231);
        tripTimeTitle = StringPool.getChars(232);
        tripEndTitle = StringPool.getChars(233);
        speedTitle = StringPool.getChars(234);
        distanceLeftTitle = StringPool.getChars(235);
        timeLeftTitle = StringPool.getChars(237);
        arrivalTitle = StringPool.getChars(238);
    }

    public void onCommand(Command cmd) {
        if (cmd == App.backCommand) {
            controller.leaveScreen();
        }
    }

    /**
     * When beginPaint returns false nothing is drawn and 0 is passed on as the content height.
     */
    public void paintContents(Graphics g) {
        int y = 0;
        if (super.beginPaint(g, UiSettings.fontMedium)) {
            y = drawColumns(g, drawHeader(g));
        }
        super.paint(g, y);
    }

    /**
     * Each half prints the regular-font label at x 3, then the bold value wrapped to at most 4
     * lines, indented 10 px with the same margin on the right, followed by half a bold line of
     * space. A separator is drawn one pixel above the returned y, which is where the grid starts.
     */
    public int drawHeader(Graphics g) {
        TextStyle style = UiSettings.fontMedium;
        TextStyle boldStyle = UiSettings.fontMediumBold;
        int x = 0;
        int y = 0;
        g.setColor(textColor);

        painter = style;
        int h = painter.lineHeight;
        super.drawText(startLabel, 3, y);
        y = y + h;

        painter = boldStyle;
        int bh = painter.lineHeight;
        textBlock.setText(startText);
        TextUtils.layoutLines(textBlock, boldStyle, 4, getInnerWidth() - 10 - 10);
        y = super.paintWrappedText(textBlock, 10, y, bh);
        y = y + (bh >> 1);

        painter = style;
        h = painter.lineHeight;
        super.drawText(destinationLabel, 3, y);
        y += h;

        painter = boldStyle;
        bh = painter.lineHeight;
        textBlock.setText(destinationText);
        TextUtils.layoutLines(textBlock, boldStyle, 4, getInnerWidth() - 10 - 10);
        y = super.paintWrappedText(textBlock, 10, y, bh);
        y = y + (bh >> 1);

        g.setColor(borderColor);
        g.drawLine(x, y - 1, getInnerWidth(), y - 1);

        return y;
    }

    /**
     * Draws two rows of two boxes. The left column spans x 2 to innerWidth/2 - 3 and the right one
     * starts 2 px later and ends at innerWidth - 2; with innerWidth 240 that is 2..117 and
     * 119..238. Each box holds a title wrapped to at most 2 regular lines and one bold value line,
     * centred.
     */
    public int drawColumns(Graphics g, int startY) {
        TextStyle style = UiSettings.fontMedium;
        TextStyle boldStyle = UiSettings.fontMediumBold;
        int h = style.lineHeight;
        int gap = 2;
        int bh = boldStyle.lineHeight;
        int innerWidth = getInnerWidth();
        int anchor = Graphics.TOP | Graphics.HCENTER;

        int x1 = 2;
        int x2 = innerWidth / 2 - gap - 1;
        int rowTop = startY + 1;
        // Box height is two regular lines, one bold line and the gap: with h 14 and bh 16 the box
        // ends 46 px below rowTop.
        int y5 = rowTop + (h * 2) + bh + gap;
        int y = rowTop;
        g.setColor(10063043);
        g.drawRect(x1, y, x2 - x1, y5 - y);
        g.setColor(textColor);
        textBlock = TextUtils.wrapText(new String(
                routeState.routeState == 5 ? tripDistanceTitle : distanceLeftTitle),
                style, 2, x2 - x1 - 2);
        // A one-line title gets half a line above and below, so the value sits at the same y as
        // under a two-line title.
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        for (int i = 0; i < textBlock.numLines; i++) {
            textBlock.drawLine(g, style, (x1 + x2) / 2, y, anchor);
            y = y + h;
        }
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        // State 5 shows the total trip distance, other states the remaining distance; the value is
        // laid out on a single line as wide as the box.
        textBlock.setChars(routeState.routeState == 5 ? totalDistanceText : distanceText, true);
        TextUtils.layoutLines(textBlock, boldStyle, 1, x2 - x1);
        textBlock.drawLine(g, boldStyle, (x1 + x2) / 2, y, anchor);

        x1 = x2 + gap;
        x2 = innerWidth - 2;
        y = rowTop;
        g.setColor(10063043);
        g.drawRect(x1, y, x2 - x1, y5 - y);
        g.setColor(textColor);
        textBlock = TextUtils.wrapText(new String(
                routeState.routeState == 5 ? tripTimeTitle : timeLeftTitle),
                style, 2, x2 - x1 - 2);
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        for (int i = 0; i < textBlock.numLines; i++) {
            textBlock.drawLine(g, style, (x1 + x2) / 2, y, anchor);
            y = y + h;
        }
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        textBlock.setChars(routeState.routeState == 5 ? durationText : remainingTimeText, true);
        TextUtils.layoutLines(textBlock, boldStyle, 1, x2 - x1);
        textBlock.drawLine(g, boldStyle, (x1 + x2) / 2, y, anchor);

        x1 = 2;
        x2 = innerWidth / 2 - gap - 1;
        // The second row starts one gap below the first row's bottom and has the same height.
        rowTop = y5 + gap;
        y5 = rowTop + (h * 2) + bh + gap;
        y = rowTop;
        g.setColor(10063043);
        g.drawRect(x1, y, x2 - x1, y5 - y);
        g.setColor(textColor);
        textBlock = TextUtils.wrapText(new String(
                routeState.routeState == 5 ? tripEndTitle : arrivalTitle),
                style, 2, x2 - x1 - 2);
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        for (int i = 0; i < textBlock.numLines; i++) {
            textBlock.drawLine(g, style, (x1 + x2) / 2, y, anchor);
            y += h;
        }
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        textBlock.setChars(routeState.routeState == 5 ? tripEndText : arrivalText, true);
        TextUtils.layoutLines(textBlock, boldStyle, 1, x2 - x1);
        textBlock.drawLine(g, boldStyle, (x1 + x2) / 2, y, anchor);

        x1 = x2 + gap;
        x2 = innerWidth - 2;
        y = rowTop;
        g.setColor(10063043);
        g.drawRect(x1, y, x2 - x1, y5 - y);
        g.setColor(textColor);
        // The speed box has the same title in every state.
        textBlock = TextUtils.wrapText(new String(speedTitle), style, 2, x2 - x1 - 2);
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        for (int i = 0; i < textBlock.numLines; i++) {
            textBlock.drawLine(g, style, (x1 + x2) / 2, y, anchor);
            y = y + h;
        }
        if (textBlock.numLines == 1) {
            y += (h >> 1);
        }
        textBlock.setChars(speedText, true);
        TextUtils.layoutLines(textBlock, boldStyle, 1, x2 - x1);
        textBlock.drawLine(g, boldStyle, (x1 + x2) / 2, y, anchor);

        // Returns one pixel below the second row, which paintContents passes on as the content
        // height.
        return y5 + 1;
    }

    /**
     * In state 5 the figures come from the recorded start and end times; otherwise updateEstimates
     * computes live values.
     */
    public void refreshData() {
        startText = routeState.routeStart.getDisplayText(false);
        destinationText = routeState.routeDestination.getDisplayText(false);
        if (routeState.routeState == 5) {
            int tripTime;
            {
                int totalDistance = sumRemainingDistance();

                // Elapsed time in whole seconds, raised to 1 so the divisions below cannot divide
                // by zero.
                int elapsed = (int) ((routeState.endTime - routeState.startTime) / 1000);
                if (elapsed <= 0) {
                    elapsed = 1;
                }
                // Unit setting 0 selects formatDecimal and formatKmh, any other value
                // formatDistance and formatMph.
                if (AppSettings.distanceUnit == 0) {
                    totalDistanceText = TextUtils.formatDecimal(
                            totalDistance, (byte) 1,
                            '\u001a', false);
                    // Speed is the integer quotient of distance and seconds, shown only while
                    // below 85; otherwise the formatter gets -1. Example: 5000 over 600 s gives 8.
                    if (totalDistance / elapsed < 85) {
                        speedText = TextUtils.formatKmh(totalDistance / elapsed, '\u001a');
                    } else {
                        speedText = TextUtils.formatKmh(-1, '\u001a');
                    }
                } else {
                    totalDistanceText = TextUtils.formatDistance(
                            totalDistance, (byte) 1,
                            '\u001a', false);
                    if (totalDistance / elapsed < 85) {
                        speedText = TextUtils.formatMph(totalDistance / elapsed, '\u001a');
                    } else {
                        speedText = TextUtils.formatMph(-1, '\u001a');
                    }
                }

                tripTime = elapsed;
            }

            durationText = TextUtils.formatDuration(tripTime, false, (byte) 0);
            // The end time is adjusted by the controller's applyDst before the hour, minute and
            // AM/PM fields are read.
            clockDate.setTime(controller.applyDst(routeState.endTime));
            clockCalendar.setTime(clockDate);
            tripEndText = TextUtils.formatClock(clockCalendar.get(Calendar.HOUR_OF_DAY),
                    clockCalendar.get(Calendar.MINUTE), clockCalendar.get(Calendar.AM_PM));
        } else {
            updateEstimates();
        }
    }

    public void onLoad() {
        super.onLoad();
        refreshData();
    }

    /**
     * Finished trips (state 5) keep their fixed figures, so only live trips are recalculated and
     * repainted.
     */
    public void refreshAndRepaint() {
        if (routeState.routeState != 5) {
            updateEstimates();
            canvas.repaint();
        }
    }

    /**
     * Remaining distance is the current node's distance less the distance already covered on the
     * link; remaining time starts from the node's remaining seconds and is corrected using the
     * next node on the preferred link. A link id of 0 falls back to the start link, and the texts
     * only change when the lookup returns 1.
     */
    public void updateEstimates() {
        int segId = routeState.lastFix.linkId;
        if (segId == 0) {
            segId = routeState.repository.getStartLink();
        }
        if (routeState.repository.addEntry(segId, tmpNode) == 1) {
            int nodeDistance = tmpNode.distance;
            int remainingDistance = nodeDistance - routeState.lastFix.distanceOnLink;
            if (AppSettings.distanceUnit == 0) {
                distanceText = TextUtils.formatDecimal(remainingDistance, (byte) 1,
                        '\u001a', false);
            } else {
                distanceText = TextUtils.formatDistance(remainingDistance, (byte) 1,
                        '\u001a', false);
            }
            // Both values are copied before the next addEntry overwrites tmpNode.
            int remainingSec = tmpNode.remainingSeconds;
            if (routeState.repository.addEntry(tmpNode.preferredLink, tmpNode) == 1) {
                // Takes off the part of the current segment's time proportional to the distance
                // covered on it. Example: segTime 60 s, segDist 1000, current distance 250 takes
                // off 15 s.
                int segTime = remainingSec - tmpNode.remainingSeconds;
                int segDist = nodeDistance - tmpNode.distance;
                if (segDist > 0) {
                    remainingSec -= ((segTime * routeState.lastFix.distanceOnLink) / segDist);
                }
            }
            remainingTimeText = TextUtils.formatDuration(remainingSec, false, (byte) 0);
            // Arrival is now plus the remaining seconds, adjusted through the controller's
            // applyDst, formatted as a clock time.
            clockDate.setTime(controller.applyDst(System.currentTimeMillis() + (remainingSec * 1000)));
            clockCalendar.setTime(clockDate);
            arrivalText = TextUtils.formatClock(clockCalendar.get(Calendar.HOUR_OF_DAY),
                    clockCalendar.get(Calendar.MINUTE), clockCalendar.get(Calendar.AM_PM));
        }

        {
            // Runs after the tmpNode reads above, since sumRemainingDistance also reuses tmpNode
            // through getRemainingDistance.
            int sumRemaining = sumRemainingDistance();
            int elapsed = (int) ((System.currentTimeMillis() - routeState.startTime) / 1000);
            if (elapsed <= 0) {
                elapsed = 1;
            }
            // At 85 or more the previous speed text is kept rather than replaced.
            if (sumRemaining / elapsed < 85) {
                if (AppSettings.distanceUnit == 0) {
                    speedText = TextUtils.formatKmh(sumRemaining / elapsed, '\u001a');
                } else {
                    speedText = TextUtils.formatMph(sumRemaining / elapsed, '\u001a');
                }
            }
        }
    }

    /**
     * Sums link lengths along pathList starting from -1. Only fix status 1 or 4 counts as being on
     * a link. If that link is the start link, the result is the absolute gap between the position
     * on it and the start offset; otherwise the current link contributes the distance covered on
     * it and each other link its length from getRemainingDistance, which may be -1.
     */
    private int sumRemainingDistance() {
        int sum = -1;
        int lastSegId = 0;
        if (routeState.lastFix.status == 1 || routeState.lastFix.status == 4) {
            lastSegId = routeState.lastFix.linkId;
        }
        if (lastSegId == routeState.repository.getStartLink()) {
            sum = routeState.lastFix.distanceOnLink - routeState.repository.getStartOffset();
            if (sum < 0) {
                sum = -sum;
            }
        } else {
            int pathSize = routeState.pathList.size();
            NodeHeader node = new NodeHeader();
            for (int i = 0; i < pathSize; i++) {
                int segId = routeState.pathList.get(i);
                if (segId == lastSegId) {
                    sum += routeState.lastFix.distanceOnLink;
                } else if (routeState.repository.addEntry(segId, node) == 1) {
                    sum += getRemainingDistance(routeState.repository, node);
                }
            }
        }
        return sum;
    }

    /**
     * Length of a link: for a resolved node not among the first two destination links, its
     * distance minus the smaller distance of the next node on the preferred link, so 1200 and 900
     * give 300. Failing that, the geometric length of the link's shape from addItem; -1 if neither
     * lookup returns 1.
     */
    private static int getRemainingDistance(RouteStore tracker, NodeHeader node) {
        int result = -1;
        if (node.isResolved) {
            boolean onPath = false;
            int[] keys = tracker.getDestinationLinks();
            if (keys != null && (keys[0] == node.id || (keys.length > 1 && keys[1] == node.id))) {
                onPath = true;
            }
            if (!onPath && tracker.addEntry(node.preferredLink, tmpNode) == 1 && tmpNode.distance < node.distance) {
                result = node.distance - tmpNode.distance;
            }
        }
        if (result < 0 && tracker.addItem(node.id, tmpNodeAlt) == 1) {
            result = GeomUtils.getPathLength(tmpNodeAlt);
        }
        return result;
    }

    /**
     * Recomputes live estimates and repaints, exactly as refreshAndRepaint does.
     */
    public void resetState() {
        refreshAndRepaint();
    }
}
