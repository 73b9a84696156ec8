/*
 * Draws a map view that follows the current route link and turns with the heading. renderSlide
 * first decides whether the new position moved far enough to need a repaint, then calls stepState
 * until it returns nonzero. Phase 0 sets heading, view centre, range and bounds. Phase 1 gathers
 * the link-id window around the current link and moves the cursor. Phase 2 draws the layers, route
 * links, highlighted section, trail arrows and camera blip, and phase 3 adds the position arrow.
 * bindTarget stores a pending zone in rightZone, which updateRange later copies into leftZone, the
 * zone that drives zooming and highlighting.
 */
package unnamed;

/**
 * Renders a slide view around the current link by stepping a small state machine; slidePhase is -1
 * when idle or after a failure, 0 to 3 while a frame is built, 9 when done.
 */
public final class SlideRenderer extends MapView
{
    /**
     * Counts renders that passed the movement test in renderSlide; skipped calls leave it
     * unchanged.
     */
    private int              renderCount            = 0;

    // Current slide link, distance to begin of link, distance to dest, heading...
    private int              slidePhase;
    /**
     * Incremented each time stepState reaches its final branch, including after a failed link
     * build.
     */
    private int              finishedCount;
    private int              currentLink;
    /**
     * Distance along currentLink at the last accepted render; renderSlide compares new positions
     * against it to decide whether to skip.
     */
    private int              startOnLink;
    /**
     * Distance to destination at the last accepted render; updateRange compares it with the zone
     * budgets, and drawTrail and drawBlips use it as their starting budget.
     */
    private int              position;
    private int              startHeading;
    private int              viewCentreX;
    private int              viewCentreY;
    /**
     * True once a position has been stored; until then every call repaints.
     */
    private boolean          hasStart;
    /**
     * False after resetState, so the first turnTo jumps straight to the wanted heading instead of
     * easing.
     */
    private boolean          hasHeading;
    /**
     * Set when turnTo assigned the heading directly; phase 3 then draws the arrow with heading,
     * otherwise with startHeading.
     */
    private boolean          headingDirty;

    private int              heading;
    private int              radiusSq;               // squared radius of network to render
    /**
     * View extent in map units; updateRange clamps it to panelWidth..maxValue and updateBounds
     * turns it into minX..maxX and minY..maxY.
     */
    private int              range                  = 210;
    /**
     * Position seen by the previous updateRange call; -1 means none yet, which makes the next
     * shrink a fixed 25.
     */
    private int              lastReading            = -1;

    // Left and right blips split nodes (turns, attach point, ...)
    private PathWalker      leftZone               = new PathWalker();
    /**
     * rightZone and rightZoneEnd hold the start and end marker set by bindTarget; leftZone and
     * leftZoneEnd hold the pair in use. Their speed field is used as the marker's link id, zero
     * meaning unset, and budget as its distance.
     */
    private PathWalker      leftZoneEnd            = new PathWalker();
    private PathWalker      rightZone              = new PathWalker();
    private PathWalker      rightZoneEnd           = new PathWalker();

    /**
     * Filled by world.findEventAhead in drawTrail; its start and end offsets bound where trail
     * arrows are spawned.
     */
    private TrafficEvent       sweepRange             = new TrafficEvent();
    // Sweeps (= cut out slices of events, block events, ...)
    private PathWalker[]    trail          = new PathWalker[6];

    /**
     * Filled by world.findCameraAhead in drawBlips with the camera's link and distance.
     */
    private SpeedCamera        timer                  = new SpeedCamera();

    // Constructors ///////////////////////////////////////////////////////

    public SlideRenderer(int width, int height)
    {
        super(width, height, false);
        // Trail slots are allocated once and reused; a slot with speed 0 counts as free.
        for (int i = 0; i < trail.length; i++)
        {
            trail[i] = new PathWalker();
        }
    }

    public void init()
    {
        super.init();
        // The leftZone start marker gets its widths from the scheme here, and the end marker gets
        // the spacing values used by painter.finishTo in drawCurrent.
        leftZone.pathLength = ((ColorScheme) config).cursorOffset;
        leftZone.segments = leftZone.pathLength;
        leftZone.offsetY = 0;

        leftZoneEnd.pathLength = ColorScheme.wideSpacing;
        leftZoneEnd.segments = ColorScheme.extraWideSpacing;
        leftZoneEnd.offsetY = -ColorScheme.borderSize;

        setRadius(ColorScheme.rowHeight);
        resetState();
    }

    private final void resetState()
    {
        // Brings the renderer back to idle: range returns to 210, lastReading to -1 and all four
        // zone markers are cleared, so the next render starts without a zone and without easing.
        slidePhase = -1;
        finishedCount = 0;
        range = 210;
        lastReading = -1;
        leftZone.reset();
        leftZoneEnd.reset();
        rightZone.reset();
        rightZoneEnd.reset();
        hasStart = false;
        hasHeading = false;
        error = null;
    }

    // Public API /////////////////////////////////////////////////////////

    public void renderSlide(LcResult position, RenderListener info)
    {
        error = null;
        // Cancel ongoing renders first
        try
        {
            // A render still reported in state 1 is told -2 before the new one starts; exceptions
            // thrown by the listener are swallowed so they cannot stop the new render.
            if ((listener != null) && (state == 1))
            {
                listener.onStateChanged(-2);
            }
        }
        catch (Exception e)
        {
            // ignored
        }

        try
        {
            // The graph is cleared on every call, including calls that end up skipped below.
            routeGraph.reset();

            // Decide if we have to repaint
            boolean startMoved = true;
            // The skip test applies only when a previous start exists, the last render reached
            // state 2 and the vehicle is still on the same link.
            if ((position != null) && hasStart && (state == 2)
                    && (position.linkId == currentLink))
            {
                int diff = position.distanceOnLink - startOnLink;
                boolean diffNegative = true;
                // The heading difference is folded into 0..180, e.g. stored 350 and new 10 give
                // 340, which becomes 20.
                int headDiff = startHeading - position.heading;
                if (headDiff < 0)
                {
                    headDiff = -headDiff;
                    diffNegative = !diffNegative;
                }
                if (headDiff > 180)
                {
                    headDiff = 360 - headDiff;
                    diffNegative = !diffNegative;
                }
                // A repaint needs more than 5 units forward along the link or more than 3 degrees
                // of turn; moving backwards never triggers it. Example: startOnLink 100 to 104
                // with heading 90 to 92 gives diff 4 and headDiff 2, so the call returns.
                startMoved = ((diff > 5) || (headDiff > 3));
            }
            if (!startMoved)
            {
                return;
            }
            // The listener is only replaced once the render is really going ahead.
            listener = info;
            ++renderCount;
            error = null;

            slidePhase = 0;
            // With a null position the stored link, distances, heading and centre from the last
            // call are drawn again.
            if (position != null)
            {
                currentLink = position.linkId;
                startOnLink = position.distanceOnLink;
                this.position = position.distanceToDestination;
                this.startHeading = position.heading;
                viewCentreX = position.xPosition;
                viewCentreY = position.yPosition;
                hasStart = true;
            }
            // The start time is passed to every step and ends the render and frame timers.
            start = System.currentTimeMillis();

            for (;;)
            {
                // stepState returns nonzero only from its final branch, so the loop ends after at
                // most five calls, starting from phase 0.
                if (stepState(start) != 0)
                {
                    break;
                }
            }
            painter.cancel();
        }
        catch (Throwable e)
        {
            // Any Throwable, errors included, is logged with the phase it stopped in; slidePhase
            // becomes -1 and the error is kept for the listener.
            Log.log("Render-slide: failed! " + slidePhase + "/ " + e.toString());
            slidePhase = -1;
            error = e;
        }
    }

    private final int stepState(long now)
    {
        int result = 0;
        switch (slidePhase)
        {
        // turnTo must run before setView, which reads the heading it sets, and updateRange before
        // updateBounds, which derives the bounds from range.
        case 0:
            beginFrame();
            turnTo(startHeading);
            setView(heading, viewCentreX, viewCentreY);
            updateRange();
            screen.fill(config.textColor);
            iconVisible = false;
            updateBounds();
            slidePhase = 1;
            break;
        case 1:
            // Search for new slide border links, advance current link
            if (buildLinks(now))
            {
                // A false result means no links were gathered, so drawing is skipped and the
                // render finishes at once.
                slidePhase = 2;
            }
            else
            {
                slidePhase = 9;
            }
            break;
        case 2:
            // runFrame returns true, so after drawing this step moves on to phase 3.
            if (runFrame(now))
            {
                slidePhase = 3;
            }
            else
            {
                slidePhase = 9;
            }
            break;
        case 3:
            // The position arrow is drawn only when no error has been recorded for this render.
            if (error == null)
            {
                int phi = headingDirty ? heading : startHeading;
                drawArrow(viewCentreX, viewCentreY, phi);
                updateIcon();
            }
            slidePhase = 9;
            // falls through
        default:
            // Reached from phase 3 by falling through and from phase 9; it hands the error, or
            // null, to setError and returns -1 to end the loop in renderSlide.
            setError(error);
            ++finishedCount;
            result = -1;
            break;
        }
        return result;
    }

    // Rendering -------------------------------------------------------------

    private final void turnTo(int phi)
    {
        // Can do soft turn or not ...
        if (!hasHeading || (world.addItem(currentLink, linkPath) != 1))
        {
            // A jump happens on the first call after a reset, or when the current link's geometry
            // cannot be loaded; loading it also fills linkPath, whose formOfWay the soft branch
            // reads.
            heading = phi;
            headingDirty = true;
        }
        else
        {
            // The largest step per frame; links whose formOfWay is 4 get two thirds of it and may
            // turn only in one direction, chosen by world.isLeftHand.
            int maxDeltaPerFrame = RasterMapLayer.heading;
            boolean rightDrive = linkPath.formOfWay != 4;
            boolean smallPhi = true;
            // smallPhi ends up true when reaching phi means lowering the heading. Example: heading
            // 350 and phi 10 give 340, folded to 20 with smallPhi false, so the heading rises and
            // wraps past 360.
            int currentHeadingDelta = this.heading - phi;
            if (currentHeadingDelta < 0)
            {
                currentHeadingDelta = -currentHeadingDelta;
                smallPhi = !smallPhi;
            }
            if (currentHeadingDelta > 180)
            {
                currentHeadingDelta = 360 - currentHeadingDelta;
                smallPhi = !smallPhi;
            }
            if (!rightDrive)
            {
                maxDeltaPerFrame = maxDeltaPerFrame * 2 / 3;
                if (world.isLeftHand())
                {
                    rightDrive = smallPhi;
                }
                else
                {
                    rightDrive = !smallPhi;
                }
            }
            if (rightDrive)
            {
                int newPhi = phi;
                // Decide direction depending on smaller angle-delta and arc
                if ((currentHeadingDelta > 10) && (currentHeadingDelta < 170))
                {
                    // In theory we could do this until currentHeadingDelta ==0,
                    // but let's keep it simple and soft
                    int deltaNew = 10 + ((currentHeadingDelta - 10) >> 1);
                    if (deltaNew > maxDeltaPerFrame)
                    {
                        deltaNew = maxDeltaPerFrame;
                    }
                    if (smallPhi)
                    {
                        // Negative
                        newPhi = this.heading - deltaNew;
                        if (newPhi < 0)
                        {
                            newPhi += 360;
                        }
                    }
                    else
                    {
                        // Positive
                        newPhi = this.heading + deltaNew;
                        if (newPhi >= 360)
                        {
                            newPhi -= 360;
                        }
                    }
                }

                this.heading = newPhi;
                headingDirty = false;
            }
            else
            {
                // When the turn direction is not allowed this frame, the heading stays where it
                // was.
                headingDirty = false;
            }
        }
        // From here on later calls may ease the turn.
        hasHeading = true;
    }

    private final void updateRange()
    {
        ColorScheme scheme = ((ColorScheme) config);
        if (currentLink == 0)
        {
            // Without a current link the view zooms fully out.
            range = scheme.maxValue;
            return;
        }
        int outOfRangeLimit = scheme.maxValue * 75 / 100;
        int closestProgress = 0;
        if (rightZone.speed != 0)
        {
            // The pending zone is adopted when the vehicle is under 120 units before it, or under
            // 75% of maxValue before it while no zone is active; copying only when link or budget
            // differ avoids overwriting the same zone.
            int distanceToMarker = position - rightZone.budget;
            if ((distanceToMarker < 120)
                    || ((distanceToMarker < outOfRangeLimit) && (leftZone.speed == 0)))
            {
                if ((leftZone.speed != rightZone.speed)
                        || (leftZone.budget != rightZone.budget))
                {
                    leftZone.copyFrom(rightZone);
                    leftZoneEnd.copyFrom(rightZoneEnd);
                }
            }
        }
        // A zone counts as near once the remaining distance to its start is under 75% of the
        // current range.
        int approachWindow = range * 75 / 100;
        if (leftZone.speed != 0)
        {
            // closestProgress 1 means approaching the zone start; 2 means inside the zone, up to
            // 50 past its start and not yet past its end.
            if (position > leftZone.budget)
            {
                if (position - leftZone.budget < approachWindow)
                {
                    closestProgress = 1;
                }
            }
            else
            {
                if ((position >= leftZoneEnd.budget)
                        && (position > leftZone.budget - 50))
                {
                    closestProgress = 2;
                }
            }
        }
        if (closestProgress > 0)
        {
            if (lastReading >= 0)
            {
                // The view shrinks by 85% of the distance covered since the last reading. Example:
                // 1000 to 900 shrinks range 210 by 85 to 125 before clamping; moving away gives a
                // negative shrink, which widens it.
                int shrink = (lastReading - position) * 85 / 100;
                range -= shrink;
            }
            else
            {
                range = range - 25;
            }
        }
        else
        {
            if (leftZoneEnd.speed == 0)
            {
                // Outside a zone the view grows by panelHeight each frame until the clamp below
                // stops it.
                range = range + scheme.panelHeight;
            }
            else if (position <= leftZoneEnd.budget)
            {
                range = range + scheme.panelHeight;
                // A zone passed by more than 100 units is dropped, and so is one whose pending
                // successor in rightZone already falls within range.
                if (position < leftZoneEnd.budget - 100)
                {
                    leftZone.reset();
                    leftZoneEnd.reset();
                }
                else if ((rightZone.speed != 0)
                        && (position - range + scheme.panelHeight < rightZone.budget))
                {
                    leftZone.reset();
                    leftZoneEnd.reset();
                }
            }
        }
        // Whatever path was taken, range ends within panelWidth..maxValue.
        if (range < scheme.panelWidth)
        {
            range = scheme.panelWidth;
        }
        else if (range > scheme.maxValue)
        {
            range = scheme.maxValue;
        }
        lastReading = position;
    }

    private final void updateBounds()
    {
        // Vertical range
        int yToCenter = range * 80 / 100;
        int yToBorder = range - yToCenter;
        maxY = CY + yToCenter;
        minY = CY - yToBorder;

        // Horizontal range
        int halfXRange = (range * width / (height << 1));
        minX = CX - halfXRange;
        maxX = CX + halfXRange;

        int xDiff = maxX - CX;
        int yDiff = maxY - CY;
        // Squared distance from the centre to the corner maxX, maxY; buildLinks stops walking once
        // a link end lies beyond it.
        radiusSq = xDiff * xDiff + yDiff * yDiff;
    }

    /**
     * Derives minLinkId and maxLinkId from the link ids ahead, fits the view and then advances the
     * cursor; false when no links were gathered.
     */
    private final boolean buildLinks(long now)
    {
        // The cursor is seeded from the world's start link on first use and kept between renders.
        if (cursor == 0)
        {
            cursor = world.getStartLink();
        }
        if (super.speed == 0)
        {
            // The lower id bound starts 100 below the current link's absolute id, with the upper
            // bound 50 above. Example: currentLink -300 gives speed 200 and last 350.
            super.speed = (currentLink > 0) ? currentLink : -currentLink;
            if (super.speed > 0)
            {
                last = super.speed + 50;
                super.speed = super.speed - 100;
            }
        }
        if (super.speed == 0)
        {
            super.speed = world.getStartLink();
            if (super.speed < 0)
            {
                super.speed = -super.speed;
            }
            last = super.speed + 50;
        }
        // Forces a positive lower bound so minLinkId never starts at zero or below.
        if (super.speed <= 0)
        {
            super.speed = 1;
        }
        minLinkId = super.speed;
        maxLinkId = last;

        // The cursor's absolute id widens the upper bound so the walk in advanceLink stays inside
        // the window.
        int cursorId = (cursor < 0) ? -cursor : cursor;
        if (cursorId > maxLinkId)
        {
            maxLinkId = cursorId;
        }

        // Walk the adjacent links and limit view
        int link = currentLink;
        int firstId = currentLink;
        while (link != 0)
        {
            if (world.addEntry(link, candidates) == 1)
            {
                for (int idx = 0; idx < candidates.linkCount; idx++)
                {
                    int neighbourId = candidates.links[idx];
                    if (neighbourId < 0)
                    {
                        neighbourId = -neighbourId;
                    }
                    if (neighbourId > maxLinkId)
                    {
                        maxLinkId = neighbourId;
                    }
                    else if ((neighbourId > 0) && (neighbourId < minLinkId))
                    {
                        minLinkId = neighbourId;
                    }
                }
                link = candidates.preferredLink;
                if (link == firstId)
                {
                    link = 0;
                }
                else if (world.addItem(link, linkPath) == 1)
                {
                    // A negative id means the link is travelled backwards, so its first point is
                    // its far end; a positive id uses the last point.
                    int pointIndex = ((link < 0) ? 0 : linkPath.count - 1);
                    int dx = linkPath.xs[pointIndex] - CX;
                    int dy = linkPath.ys[pointIndex] - CY;
                    if (dx * dx + dy * dy > radiusSq)
                    {
                        link = 0;
                    }
                }
            }
            else
            {
                link = 0;
            }
        }
        // Margins of 10 above and 20 below the collected ids widen the window before fitView.
        maxLinkId += 10;
        minLinkId -= 20;
        fitView();
        boolean hasLinks = routeGraph.nodes.count > 0;
        if (hasLinks)
        {
            advanceLink();
        }
        else
        {
            Log.log("Render-slide: empty link-list!");
        }
        // The timer is ended whether or not links were found.
        endRenderTimer(now);
        return hasLinks;
    }

    private final void advanceLink()
    {
        // Moves the cursor along preferred links until it lands on a link held in routeGraph; it
        // stops on a failed lookup or when the next link equals the cursor value the walk started
        // from.
        int link = cursor;
        while ((routeGraph.indexOfKey(cursor) < 0) && (world.addEntry(cursor, candidates) == 1))
        {
            if (link == candidates.preferredLink)
            {
                break;
            }
            cursor = candidates.preferredLink;
        }
    }

    private final boolean runFrame(long now)
    {
        ColorScheme scheme = ((ColorScheme) config);
        // Later draws cover earlier ones: layers from 6 down to 1, then route links, highlighted
        // section, trail arrows and the blip on top.
        setArrowColors(scheme.borderColor, scheme.focusColor);
        projector.setScaleThickness(scale, ColorScheme.largeSpacing + 1);

        // Layers from 6 down to 1
        for (int layer = 6; layer >= 1; --layer)
        {
            drawLayer(layer);
        }

        // Links before and after the current link
        drawLinks(scheme);

        // Highlighted route section
        drawCurrent(scheme);

        // Trail arrows
        drawTrail(scheme);

        drawBlips();

        endFrameTimer(now);
        return true;
    }

    private final void drawLinks(ColorScheme scheme)
    {
        // All route links go into one painter path: first from the cursor up to, but not
        // including, the current link, then from the current link onward.
        painter.startPathScaled(scheme.warningColor, scheme.dividerColor, 0, "-R-");
        painter.setPen(scheme.cursorOffset, false);
        painter.setShadowEnabled(false);
        painter.begin(true);
        int link = cursor;
        int firstLinkId = link;
        while ((link != 0) && (link != currentLink))
        {
            // In the first walk links outside routeGraph are skipped but still followed; in the
            // second walk they end it.
            if (routeGraph.indexOfKey(link) >= 0)
            {
                if (world.addItem(link, linkPath) == 1)
                {
                    // lineNo accumulates the point count of every drawn link.
                    lineNo = lineNo + linkPath.count;
                    linkPath.setDirection(link);
                    linkPath.transform(CX, CY, cosScaled, sinScaled, offsetX, offsetY);
                    linkPath.drawPath(projector, painter);
                }
            }
            if (world.addEntry(link, candidates) == 1)
            {
                link = candidates.preferredLink;
                if (link == firstLinkId)
                {
                    link = 0;
                }
            }
            else
            {
                link = 0;
            }
        }
        link = currentLink;
        int linkStart = currentLink;
        while ((link != 0))
        {
            if (routeGraph.indexOfKey(link) >= 0)
            {
                if (world.addItem(link, linkPath) == 1)
                {
                    lineNo = lineNo + linkPath.count;
                    linkPath.setDirection(link);
                    linkPath.transform(CX, CY, cosScaled, sinScaled, offsetX, offsetY);
                    linkPath.drawPath(projector, painter);
                }
                else
                {
                    link = 0;
                }
            }
            else
            {
                link = 0;
            }
            if (link != 0)
            {
                if (world.addEntry(link, candidates) == 1)
                {
                    link = candidates.preferredLink;
                }
                else
                {
                    link = 0;
                }
                if (link == linkStart)
                {
                    link = 0;
                }
            }
        }
        painter.finish();
        painter.cancel();
    }

    private final void drawCurrent(ColorScheme scheme)
    {
        PathWalker firstMarker;
        PathWalker endMarker;
        // The active leftZone pair wins; otherwise the pending rightZone pair is used, but only
        // when its start link is held in routeGraph.
        if (leftZone.speed == 0)
        {
            firstMarker = rightZone;
            endMarker = rightZoneEnd;
            if (routeGraph.indexOfKey(firstMarker.speed) < 0)
            {
                firstMarker = null;
            }
        }
        else
        {
            firstMarker = leftZone;
            endMarker = leftZoneEnd;
        }
        if (firstMarker == null)
        {
            return;
        }
        PathWalker segStart = firstMarker;
        PathWalker segEnd = null;
        int link = segStart.speed;
        painter.startPathScaled(scheme.highlightColor, scheme.selectionColor, 0, "-R-");
        painter.setPen(scheme.cursorOffset, false);
        painter.setShadowEnabled(false);
        painter.begin(true);

        // Draws from the start marker's link forward; the start marker is passed only for the
        // first link, and the walk ends on the link of the end marker or when a lookup fails.
        while (world.addItem(link, linkPath) == 1)
        {
            linkPath.setDirection(link);
            linkPath.transform(CX, CY, cosScaled, sinScaled, offsetX, offsetY);
            if (link == endMarker.speed)
            {
                segEnd = endMarker;
            }
            linkPath.drawPathWithMarkers(projector, painter, segStart, segEnd);
            segStart = null;
            if (segEnd == null)
            {
                if (world.addEntry(link, neighbors) == 1)
                {
                    link = neighbors.preferredLink;
                }
                else
                {
                    link = 0;
                }
            }
            else
            {
                link = 0;
            }
            if (link == 0)
            {
                if (segEnd == null)
                {
                    painter.finish();
                }
                else
                {
                    // Closes with the end marker's arrow head so the highlight ends exactly
                    // there.
                    painter.finishTo(segEnd.pathLength, segEnd.segments);
                }
            }
            if (link == 0)
            {
                break;
            }
        }
        painter.cancel();
    }

    private final void drawLayer(int layer)
    {
        ColorScheme scheme = ((ColorScheme) config);

        // Layer 1 uses colour index 0, so the scheme's colour and size arrays need at least six
        // entries.
        int layerIndex = layer - 1;
        painter.startPath(scheme.barColors[layerIndex],
            scheme.barBorderColors[layerIndex], "-D-");
        painter.setPen(scheme.barSizes[layerIndex], false);

        int linkCount = routeGraph.nodes.count;

        for (int link = 0; link < linkCount; link++)
        {
            int level = routeGraph.nodes.flags[link];
            // The low four flag bits hold the layer number; a set 16777216 bit excludes the link.
            // A clear 16 bit draws the key forward, 16 set with 32 clear draws it reversed through
            // the negated id, and both set let findSideTurn pick the id, with 0 meaning skip.
            if (((level & 15) != layer) || ((level & 16777216) != 0))
            {
                continue;
            }
            int index = routeGraph.nodes.keys[link];
            if ((level & 16) == 0)
            {
                painter.begin(true);
                drawLinkChain(link, index, layer);
                painter.finish();
                painter.cancel();
            }
            else if ((level & 32) == 0)
            {
                painter.begin(true);
                drawLinkChain(link, -index, layer);
                painter.finish();
                painter.cancel();
            }
            else
            {
                index = findSideTurn(index, layer);
                if (index != 0)
                {
                    painter.begin(true);
                    drawLinkChain(link, index, layer);
                    painter.finish();
                    painter.cancel();
                }
            }
        }

        // Second pass picks up remaining links for this layer until findUnmarkedOfType returns a
        // negative index.
        int link = 0;
        while (true)
        {
            link = routeGraph.findUnmarkedOfType(link, layer);
            if (link < 0)
            {
                return;
            }
            int index = routeGraph.nodes.keys[link];
            painter.begin(true);
            drawLinkChain(link, index, layer);
            painter.finish();
            painter.cancel();
            // The search resumes after the index just drawn.
            link++;
        }
    }

    private final void drawLinkChain(int graphIndex, int branch, int layer)
    {
        // Draws a chain of links on one layer in a single painter path, each step choosing the
        // continuation from the direction of the link's last segment.
        int loadStatus = world.addItem(branch, linkPath);
        int linkCount = routeGraph.nodes.count;
        for (; (graphIndex >= 0) && (graphIndex < linkCount)
                && (loadStatus == 1);)
        {
            // Each drawn graph index gets its flag set, and lineNo and segCount grow by its points
            // and one.
            routeGraph.setFlag(graphIndex, true);
            segCount++;
            lineNo = lineNo + linkPath.count;
            int lastPtX = 0;
            int lastPtY = 0;
            if (linkPath.count > 1)
            {
                // The exit direction is the final segment in travel direction: the last two points
                // for a positive id, the first two reversed for a negative id.
                if (branch > 0)
                {
                    int last = linkPath.count - 1;
                    lastPtX = linkPath.xs[last] - linkPath.xs[last - 1];
                    lastPtY = linkPath.ys[last] - linkPath.ys[last - 1];
                }
                else
                {
                    lastPtX = linkPath.xs[0] - linkPath.xs[1];
                    lastPtY = linkPath.ys[0] - linkPath.ys[1];
                }
            }
            linkPath.setDirection(branch);
            linkPath.transform(CX, CY, cosScaled, sinScaled, offsetX, offsetY);
            linkPath.drawPath(projector, painter);
            // graphIndex is cleared before the lookup, so a failed entry or a 0 result from
            // findNearestSegment ends the chain; otherwise matched gives the next index.
            graphIndex = -1;
            if (world.addEntry(branch, candidates) == 1)
            {
                branch = findNearestSegment(layer, branch, lastPtX, lastPtY);
                if (branch != 0)
                {
                    graphIndex = matched;
                }
            }
        }
    }

    private final void drawTrail(ColorScheme scheme)
    {
        for (int i = 0; i < trail.length; ++i)
        {
            // All slots are cleared every frame, so arrows exist only for the events found now.
            trail[i].reset();
        }

        int link = currentLink;
        int budget = position;
        // Walks preferred links inside routeGraph until the first marked entry; there the event
        // ahead is looked up, arrows are spawned along its links, and the walk ends.
        while ((link != 0) && (world.addEntry(link, neighbors) == 1))
        {
            if (neighbors.marked)
            {
                budget = neighbors.distance;
                if (world.findEventAhead(sweepRange, budget))
                {
                    // When the event starts before the entry's distance, spawning jumps to the
                    // event's start link and offset.
                    if (budget > sweepRange.startOffset)
                    {
                        budget = sweepRange.startOffset;
                        link = sweepRange.startLink;
                        if (world.addEntry(link, neighbors) != 1)
                        {
                            link = 0;
                        }
                    }
                    while ((link != 0) && (budget > sweepRange.endOffset)
                            && (routeGraph.indexOfKey(link) >= 0)
                            && (world.addItem(link, linkPath) == 1))
                    {
                        linkPath.setDirection(link);
                        linkPath.transform(CX, CY, cosScaled, sinScaled, offsetX, offsetY);
                        budget = spawnTrail(link, budget);
                        link = neighbors.preferredLink;
                        if (world.addEntry(link, neighbors) != 1)
                        {
                            link = 0;
                        }
                    }
                }
                link = 0;
            }
            else
            {
                link = neighbors.preferredLink;
                if (routeGraph.indexOfKey(link) < 0)
                {
                    link = 0;
                }
            }
        }
        // Slots are filled from index 0, so an empty first slot means nothing to draw and the
        // first empty slot ends the loop below.
        if (trail[0].speed == 0)
        {
            return;
        }

        painter.startPath(scheme.caretColor, scheme.overlayColor, "++T++");
        painter.setShadowEnabled(false);

        for (int trailSlot = 0; trailSlot < trail.length; ++trailSlot)
        {
            PathWalker track = trail[trailSlot];
            if (track.speed == 0)
            {
                break;
            }
            // Scales fixed point coordinates by scale/1024 with rounding; the y axis is
            // flipped against the height.
            int baseX = (track.curX * scale + 511) >> 10;
            int pixelY = (track.curY * scale + 511) >> 10;
            int baseY = height - pixelY;
            // The tip lies at the walker offset from the base; the base half-width is 80% of that
            // offset turned by 90 degrees and mirrored for left-hand traffic. Example: offset 10,
            // 0 gives tip base+(10,0) and corners base±(0,4).
            int tipDx = track.offsetX;
            int tipDy = -track.offsetY;
            int tipX = baseX + tipDx;
            int tipY = baseY + tipDy;
            tipDx = (tipDy * 8) / 10;
            tipDy = (-track.offsetX * 8) / 10;
            if (world.isLeftHand())
            {
                tipDx = -tipDx;
                tipDy = -tipDy;
            }
            int halfDx = tipDx >> 1;
            int halfDy = tipDy >> 1;
            painter.setCapacity(5);
            painter.moveTo(tipX, tipY);
            painter.moveTo(baseX + halfDx, baseY + halfDy);
            painter.moveTo(baseX - halfDx, baseY - halfDy);
            painter.closeTo(tipX, tipY);
        }
    }

    private final int spawnTrail(int link, int budget)
    {
        // Placements are checked against maxX and maxY shifted right by 10, and anything on or
        // beyond an edge, or at or below zero, is dropped.
        int maxCol = maxX >> 10;
        int maxRow = maxY >> 10;

        // Get first free marker
        int freeIndex = -1;
        for (int slot = 0; slot < trail.length; ++slot)
        {
            if (trail[slot].speed == 0)
            {
                freeIndex = slot;
                break;
            }
        }
        if (freeIndex < 0)
        {
            // With every slot taken nothing is placed and -1 is returned as the budget.
            return -1;
        }
        int startLimit = neighbors.distance;
        int endLimit = sweepRange.endOffset;
        // The end limit is raised to the next link's distance so arrows placed here stay on this
        // link.
        if (world.addEntry(neighbors.preferredLink, candidates) == 1)
        {
            if (candidates.distance > endLimit)
            {
                endLimit = candidates.distance;
            }
        }
        // Arrows are placed every 80 units of budget; a dropped placement keeps its slot for the
        // next try. Example: budget 400 and endLimit 200 try 400, 320 and 240, then return 160.
        for (; (freeIndex < trail.length) && (budget > endLimit); budget -= 80)
        {
            PathWalker trailItem = trail[freeIndex];
            trailItem.initPath(startLimit - budget, startLimit, link, linkPath, 0xA, true);
            if ((trailItem.curX >= maxCol) || (trailItem.curX <= 0)
                    || (trailItem.curY >= maxRow) || (trailItem.curY <= 0))
            {
                trailItem.reset();
                continue;
            }
            // lastX carries the event's severity for the arrow.
            trailItem.lastX = sweepRange.severity;
            ++freeIndex;
        }

        return budget;
    }

    /**
     * Positions the selected marker at the first timer on the route ahead, offset sideways;
     * without an end icon nothing is placed.
     */
    private final void drawBlips()
    {
        if (marker == null)
        {
            return;
        }
        selected.reset();
        int link = currentLink;
        int budget = position;

        // Walks preferred links to the first marked entry, caps the budget by that entry's
        // distance and looks up the first camera ahead; any failed lookup ends the search.
        while ((link != 0) && (world.addEntry(link, candidates) == 1))
        {
            if (!candidates.marked)
            {
                link = candidates.preferredLink;
                continue;
            }

            if (budget > candidates.distance)
            {
                budget = candidates.distance;
            }
            if (!world.findCameraAhead(timer, budget))
            {
                break;
            }
            int markLink = timer.linkId;
            if ((routeGraph.indexOfKey(markLink) < 0)
                    || (world.addEntry(markLink, candidates) != 1)
                    || (world.addItem(markLink, linkPath) != 1))
            {
                break;
            }
            linkPath.setDirection(markLink);
            linkPath.transform(CX, CY, cosScaled, sinScaled, offsetX, offsetY);
            budget = timer.distance;
            int step = candidates.distance;
            PathWalker item = selected;
            // The blip sits at the camera's distance from the start of its link, found as the
            // entry distance minus the camera distance.
            item.initPath(step - budget, step, markLink, linkPath, 0xE, true);
            int maxCol = maxX >> 10;
            int maxRow = maxY >> 10;
            if ((item.curX >= maxCol) || (item.curX <= 0) || (item.curY >= maxRow)
                    || (item.curY <= 0))
            {
                item.reset();
            }
            else
            {
                // The sideways shift uses the walker offsets turned by 90 degrees, with half the y
                // share, converted to map units through << 10 / scale and flipped unless traffic
                // is left-hand.
                int dx = item.offsetY;
                int dy = -(item.offsetX >> 1);
                dx = (dx << 10) / scale;
                dy = (dy << 10) / scale;
                if (!world.isLeftHand())
                {
                    dx = -dx;
                    dy = -dy;
                }
                item.curX += dx;
                item.curY += dy;
            }
            // Only one blip is placed per frame.
            link = 0;
        }
    }

    public void bindTarget(MapActionData hints)
    {
        // Null hints clear the pending zone; the active leftZone pair is kept until updateRange
        // drops it.
        if (hints == null)
        {
            rightZone.reset();
            rightZoneEnd.reset();
        }
        else
        {
            int linkCount = hints.linkCount;

            // Later hints overwrite markers set by earlier ones; a hint whose link geometry cannot
            // be loaded is ignored.
            for (int i = 0; i < linkCount; i++)
            {
                RouteSegmentInfo hint = hints.links[i];
                int link = hint.routeId;
                if (world.addItem(link, linkPath) == 1)
                {
                    linkPath.setDirection(link);
                    // -1 stands for a link distance when the entry lookup fails.
                    int linkDistance = -1;
                    if (world.addEntry(link, neighbors) == 1)
                    {
                        linkDistance = neighbors.distance;
                    }
                    // Type 3 on the first switch sets the pending zone start, and types 1 and 2 on
                    // the second switch set its end.
                    if (hint.firstSwitchType == 3)
                    {
                        rightZone.initPath(hint.firstSwitchPos, linkDistance,
                            link, linkPath, 0, false);
                    }

                    switch (hint.secondSwitchType)
                    {
                    case 1:
                    case 2:
                        short endPos = hint.secondSwitchPos;
                        rightZoneEnd.initPath(endPos, linkDistance, link, linkPath, 0,
                            false);
                        break;
                    }
                }
            }
        }
    }

    public void reset()
    {
        // Base state is reset first, then the slide state goes back to idle.
        super.reset();
        resetState();
    }
}
