/*
 * Renders a maneuver view: the listed route links are rotated and scaled to fit the screen, graph
 * entries are drawn in two passes, the path between a start and an end walker is drawn as a
 * marker, and afterwards a moving position arrow is kept on top of that image. begin resets state
 * and drives step through phases 0 to 3 in one call: clear the screen, collect links and derive
 * bounds and scale, draw the pass 2 lines, the type 3 route and the marker, then finish in phase
 * 9. moveTo accepts positions only in phase 9. It restores the pixels saved under the previous
 * arrow, saves those under the new spot and draws the arrow there, using the shared pixel buffer
 * and last-position fields.
 */
package unnamed;

public final class ManeuverRenderer extends MapView {
   /**
    * Source of the links, view angle and pivot, set by bindTarget and read from phase 0 on; it
    * must be bound before begin, or step throws and begin records the error.
    */
   private MapActionData linkList;
   /**
    * Render phase: -1 idle or failed, 0 to 3 while begin runs, 9 once a frame finished; it stays 3
    * when an error was already set. moveTo works only in 9.
    */
   private int phase;
   /**
    * Counts frames that ended through step's final branch; init resets it.
    */
   private int stepCount;
   /**
    * Walkers for the start and end switch points; this class compares their speed field with route
    * ids and uses it as a route id.
    */
   private PathWalker startLink;
   private PathWalker endLink;
   /**
    * Row stride and side of the square savedPixels buffer, 3 * arrowSize + 3 after init, wider
    * than the 2 * arrowSize + 3 box copied around the arrow.
    */
   private int gridSize;
   private int[] savedPixels;
   /**
    * Screen position and heading of the arrow as last drawn; flushRegion rebuilds the saved box
    * from this position.
    */
   private int lastX;
   private int lastY;
   private int lastAngle;
   /**
    * After a moveTo these hold the union of the box restored by flushRegion and the box saved by
    * copyRegion.
    */
   private int dirtyMinX;
   private int dirtyMaxX;
   private int dirtyMinY;
   private int dirtyMaxY;
   /**
    * True while savedPixels holds the pixels under a drawn arrow, so flushRegion knows there is
    * something to put back.
    */
   private boolean dirty;

   public ManeuverRenderer(int width, int height) {
      super(width, height, true);
      this.startLink = new PathWalker();
      this.endLink = new PathWalker();
      // Starting at -1 makes moveTo refuse positions until a render has finished.
      this.phase = -1;
      this.stepCount = 0;
      this.error = null;
   }

   public void init() {
      super.init();
      this.stepCount = 0;
      // The start walker's sizes come from the content width; the end walker's come from text and
      // button heights and are shifted up by the grid border.
      this.startLink.pathLength = ((LayoutMetrics)this.config).contentWidth;
      this.startLink.segments = this.startLink.pathLength;
      this.startLink.offsetY = 0;
      this.endLink.pathLength = LayoutMetrics.largeTextHeight;
      this.endLink.segments = LayoutMetrics.buttonHeight;
      this.endLink.offsetY = -LayoutMetrics.gridBorderWidth;
      int rowHeight = LayoutMetrics.listRowHeight;
      // A nonpositive row height falls back to 20 pixels, which then sets the arrow size, the
      // saved-pixel buffer and the radius.
      if (rowHeight <= 0) {
         rowHeight = 20;
      }

      this.dirty = false;
      this.arrowSize = rowHeight;
      // buffer for the pixels hidden under the position marker
      this.gridSize = ((this.arrowSize << 1) + 2) * 3 / 2;
      // With rowHeight 20 the grid is 63 by 63 ints, enough for the 43 by 43 box that copyRegion
      // saves.
      this.savedPixels = new int[this.gridSize * this.gridSize];
      this.setRadius(rowHeight);
      this.resetState();
   }

   private final void resetState() {
      this.phase = -1;
      this.startLink.reset();
      this.endLink.reset();
      this.routeGraph.reset();
      this.error = null;
   }

   public void bindTarget(MapActionData list) {
      this.linkList = list;
   }

   public void begin(RenderListener listener) {
      this.error = null;

      try {
         // A previous listener still in state 1 is told -2 before it is replaced; any exception it
         // throws is ignored so the new render still starts.
         if (this.listener != null && this.state == 1) {
            this.listener.onStateChanged(-2);
         }
      } catch (Exception e) {
      }

      try {
         this.listener = listener;
         this.resetState();
         this.phase = 0;
         // The same start time is passed to every step; step returns 0 while phases remain and -1
         // once the frame ends.
         this.start = System.currentTimeMillis();

         // run the render phases until step reports the end
         while (this.step(this.start) == 0) {
         }
      } catch (Throwable e) {
         // Any throwable leaves phase -1, so moveTo refuses positions, and is kept in error.
         Log.log("Render-maneuver: failed! " + this.phase + "/ " + e.toString());
         this.phase = -1;
         this.error = e;
      }
   }

   public int step(long now) {
      int result = 0;
      switch (this.phase) {
      case 0:
         // Phase 0 clears the screen to the text color and forgets any saved arrow pixels, since
         // they no longer match the new image.
         this.beginFrame();
         this.setView(this.linkList.mapAngle, this.linkList.pivotX, this.linkList.pivotY);
         this.screen.fill(this.config.textColor);
         this.dirty = false;
         this.iconVisible = false;
         this.phase = 1;
         break;
      case 1:
         // An empty link list or a failed render jumps to phase 9, whose next step ends in the
         // default branch.
         if (this.processLinks(now)) {
            this.phase = 2;
         } else {
            this.phase = 9;
         }
         break;
      case 2:
         if (this.renderLinks(now)) {
            this.phase = 3;
         } else {
            this.phase = 9;
         }
         break;
      case 3:
         // With an error already set, phase stays 3 and only the default branch runs.
         if (this.error == null) {
            this.updateIcon();
            this.phase = 9;
         }
         // falls through to finish the rendering
      default:
         // Every render ends here: report the error, which is null on success, count the frame and
         // return -1 so begin's loop stops.
         this.setError(this.error);
         ++this.stepCount;
         result = -1;
      }

      return result;
   }

   private boolean processLinks(long now) {
      boolean found = this.collectLinks();
      // fitBounds works on bounds relative to the center and padBounds moves them to absolute
      // coordinates, so the two must run in this order.
      if (found) {
         this.fitBounds();
         this.padBounds();
         this.computeExtremes();
         this.markReachable();
      } else {
         Log.log("Render-maneuver: empty link-list!");
      }

      // The render timer is ended whether or not any link was found.
      this.endRenderTimer(now);
      return found;
   }

   private boolean collectLinks() {
      // A zero cursor is filled from the first link whose first switch type is 3, or else
      // from the first link with accessType 3.
      this.cursor = this.linkList.linkIndex;
      int found = 0;
      int count = this.linkList.linkCount;

      for (int i = 0; i < count; ++i) {
         RouteSegmentInfo link = this.linkList.links[i];
         int routeId = link.routeId;
         // Links the world cannot load are skipped and not counted.
         if (this.world.addItem(routeId, this.linkPath) == 1) {
            ++found;
            this.linkPath.setDirection(routeId);
            this.linkPath.transform(this.CX, this.CY, this.cosScaled, this.sinScaled, this.CX, this.CY);
            short mileStart = link.mileStart;
            short mileEnd = link.mileEnd;
            int segmentIndex = -1;
            // segmentIndex stays -1 when the link has no neighbor entry.
            if (this.world.addEntry(routeId, this.neighbors) == 1) {
               segmentIndex = this.neighbors.distance;
            }

            if (link.firstSwitchType == 3) {
               this.startLink.initPath(link.firstSwitchPos, segmentIndex, routeId, this.linkPath, 0, true);
               this.startLink.lastX = 3;
               this.startLink.lastY = 4;
               if (this.cursor == 0) {
                  this.cursor = link.routeId;
               }
            }

            // Types 1 and 2 fall through to default, so every loaded link also extends the bounds;
            // the end walker's lastY becomes 2 or 3, which renderChain compares with the pass and
            // markReachable tests.
            switch (link.secondSwitchType) {
            case 1:
            case 2:
               short switchPos = link.secondSwitchPos;
               this.endLink.lastX = 4;
               this.endLink.lastY = link.secondSwitchType == 1 ? 2 : 3;
               this.endLink.initPath(switchPos, segmentIndex, routeId, this.linkPath, 0, true);
            default:
               if (this.cursor == 0 && link.accessType == 3) {
                  this.cursor = routeId;
               }

               // mileStart and mileEnd limit the bounds to the used part of the link; -1 means no
               // limit on that side.
               this.extendBounds(this.linkPath, mileStart, mileEnd);
            }
         }
      }

      return found > 0;
   }

   // grows the bounds by the part of the line between the start and end offsets
   private void extendBounds(PolylineRenderer line, int startOffset, int endOffset) {
      int remaining = line.count - 1;
      int step;
      int index;
      // A negative direction walks the points from last to first.
      if (line.direction < 0) {
         step = -1;
         index = remaining;
      } else {
         step = 1;
         index = 0;
      }

      // pending counts offsets not yet reached; with an offset of -1, startLeft stays -1 and skips
      // nothing, and endLeft stays at the int maximum.
      int pending = 0;
      int startLeft = -1;
      int endLeft = 2147483647;
      if (startOffset != -1) {
         startLeft = startOffset;
         ++pending;
      }

      if (endOffset != -1) {
         endLeft = endOffset;
         ++pending;
      }

      // Points carry 10 fractional bits; adding 511 before the shift rounds to whole units.
      int x = line.xs[index] + 511 >> 10;
      int y = line.ys[index] + 511 >> 10;

      while (remaining-- > 0) {
         index += step;
         int prevX = x;
         // Each iteration adds the segment's first point to the bounds, or the interpolated offset
         // point when one falls inside the segment.
         int pointX = x;
         int prevY = y;
         int pointY = y;
         x = line.xs[index] + 511 >> 10;
         y = line.ys[index] + 511 >> 10;
         if (pending > 0) {
            int dx = x - prevX;
            int dy = y - prevY;
            int length = FixedMath.intSqrt(dx * dx + dy * dy);
            endLeft -= length;
            // The end is tested before the start. Example: endLeft 4 before a segment of length 10
            // drops to -6, part is 4, and the point lies 4/10 along the segment, rounded by adding
            // length / 2.
            if (endLeft <= 0) {
               int part = length + endLeft;
               pointX = prevX + (part * dx + (length >> 1)) / length;
               pointY = prevY + (part * dy + (length >> 1)) / length;
               endLeft = -1;
               --pending;
            } else if (startLeft > 0) {
               startLeft -= length;
               if (startLeft <= 0) {
                  int part = length + startLeft;
                  pointX = prevX + (part * dx + (length >> 1)) / length;
                  pointY = prevY + (part * dy + (length >> 1)) / length;
                  startLeft = -1;
                  --pending;
               }
            }
         }

         // Points before the start offset are not added to the bounds.
         if (startLeft > 0) {
            continue;
         }

         if (pointX < this.minX) {
            this.minX = pointX;
         }

         if (pointX > this.maxX) {
            this.maxX = pointX;
         }

         if (pointY < this.minY) {
            this.minY = pointY;
         }

         if (pointY > this.maxY) {
            this.maxY = pointY;
         }

         // Once the end point has been added, the rest of the line is ignored.
         if (endLeft < 0) {
            return;
         }
      }

   }

   private void fitBounds() {
      // The x range is made symmetric about zero using the larger side, which keeps the center
      // horizontally in the middle.
      int halfWidth = -this.minX;
      int right = this.maxX;
      if (right > halfWidth) {
         halfWidth = right;
      }

      this.minX = -halfWidth;
      this.maxX = halfWidth;
      // scale is pixels per unit with 10 fractional bits, the smallest of four limits: at least
      // 100 units of height and 60 of width stay visible, and both spans fit. Example: 240 by 320
      // with spans 200 and 100 gives 3276, 4096, 3276 and 1228, so scale is 1228.
      int scale = (this.height << 10) / 100;
      int candidate = (this.width << 10) / 60;
      if (candidate < scale) {
         scale = candidate;
      }

      candidate = (this.height << 10) / (this.maxY - this.minY);
      if (candidate < scale) {
         scale = candidate;
      }

      candidate = (this.width << 10) / (this.maxX - this.minX);
      if (candidate < scale) {
         scale = candidate;
      }

      this.scale = scale;
      // Each range is widened by half the gap between what the screen shows at this scale and the
      // span; in the example x gains 0 per side and y gains (266 - 100 + 1) >> 1 = 83.
      int padding = (this.width << 10) / scale - (this.maxX - this.minX) + 1 >> 1;
      this.minX -= padding;
      this.maxX += padding;
      padding = (this.height << 10) / scale - (this.maxY - this.minY) + 1 >> 1;
      this.minY -= padding;
      this.maxY += padding;
   }

   private void padBounds() {
      // From here on the bounds and walker positions are absolute, offset by the center.
      this.minX += this.CX;
      this.maxX += this.CX;
      this.minY += this.CY;
      this.maxY += this.CY;
      if (this.startLink.speed != 0) {
         this.startLink.curX += this.CX;
         this.startLink.curY += this.CY;
      }

      if (this.endLink.speed != 0) {
         this.endLink.curX += this.CX;
         this.endLink.curY += this.CY;
      }

      if (this.endLink.speed != 0) {
         // The end walker's marker box is fitted into the bounds before the margin is added.
         this.fitViewport(this.endLink, 0);
      }

      // margin is (contentWidth + 1) * 2 pixels; half of it is divided by the scale of the screen
      // minus the margin, giving units per side. Example: contentWidth 4, width 240 and x span 200
      // give margin 10, scale 1177 and 4 units per side.
      int margin = ((LayoutMetrics)this.config).contentWidth + 1 << 1;
      int padding = (margin << 9) / ((this.width - margin << 10) / (this.maxX - this.minX));
      this.minX -= padding;
      this.maxX += padding;
      padding = (margin << 9) / ((this.height - margin << 10) / (this.maxY - this.minY));
      this.minY -= padding;
      this.maxY += padding;
   }

   /**
    * Tracks the largest absolute route id in maxLinkId and the smallest nonzero one in minLinkId.
    * These come from the links and the edges of the first link's route.
    */
   private void computeExtremes() {
      this.minLinkId = Integer.MAX_VALUE;
      this.maxLinkId = Integer.MIN_VALUE;
      int firstId = this.linkList.links[0].routeId;
      // This lookup uses the negated id, which is the first link's entry walked backwards.
      if (this.world.addEntry(-firstId, this.candidates) == 1) {
         for (int i = 0; i < this.candidates.linkCount; ++i) {
            int edge = this.candidates.links[i];
            if (edge < 0) {
               edge = -edge;
            }

            if (edge > this.maxLinkId) {
               this.maxLinkId = edge;
            } else if (edge > 0 && edge < this.minLinkId) {
               this.minLinkId = edge;
            }
         }
      }

      for (int i = 0; i < this.linkList.linkCount; ++i) {
         int routeId = this.linkList.links[i].routeId;
         if (routeId < 0) {
            routeId = -routeId;
         }

         if (routeId > this.maxLinkId) {
            this.maxLinkId = routeId;
         } else if (routeId > 0 && routeId < this.minLinkId) {
            this.minLinkId = routeId;
         }

         if (this.world.addEntry(firstId, this.candidates) == 1) {
            for (int j = 0; j < this.candidates.linkCount; ++j) {
               int edge = this.candidates.links[j];
               if (edge < 0) {
                  edge = -edge;
               }

               if (edge > this.maxLinkId) {
                  this.maxLinkId = edge;
               } else if (edge > 0 && edge < this.minLinkId) {
                  this.minLinkId = edge;
               }
            }
         }
      }

      // fitView runs after both extremes are set.
      super.fitView();
   }

   private void markReachable() {
      int start = this.cursor;
      this.routeGraph.setLowBits(2);

      // The cursor follows preferredLink until it reaches a route in the graph; the walk stops at
      // a link with no neighbors or when it comes back to the start.
      while (this.routeGraph.indexOfKey(this.cursor) < 0 && this.world.addEntry(this.cursor, this.neighbors) == 1 && start != this.neighbors.preferredLink) {
         this.cursor = this.neighbors.preferredLink;
      }

      int first = this.cursor;
      int node = this.cursor;

      // Routes from the cursor are marked type 3, which renderLinks draws last; the walk ends
      // outside the graph, at a dead end, on returning to the first node, or at the end walker's
      // route unless its lastY is 3.
      while (node != 0) {
         int entry = this.routeGraph.indexOfKey(node);
         if (entry < 0) {
            break;
         }

         this.routeGraph.setType(entry, 3);
         if (node == this.endLink.speed && this.endLink.lastY != 3 || this.world.addEntry(node, this.neighbors) != 1 || (node = this.neighbors.preferredLink) == first) {
            break;
         }
      }

   }

   private boolean renderLinks(long now) {
      boolean result = true;
      LayoutMetrics metrics = (LayoutMetrics)this.config;
      // Pass 2 lines use the padding as line thickness.
      this.setArrowColors(metrics.borderColor, metrics.focusColor);
      this.projector.setScaleThickness(this.scale, metrics.padding);
      this.painter.startPath(metrics.cursorY, metrics.cursorX, "-N-");
      this.painter.setPen(metrics.padding, false);

      for (int i = 0; i < this.routeGraph.nodes.count; ++i) {
         int code = this.routeGraph.nodes.flags[i];
         // The low 4 bits hold the type and bit 24 marks entries already drawn; if 16 is unset the
         // id is drawn forward, if 16 is set without 32 it is drawn negated, and with both set
         // findSideTurn supplies the start or the entry is skipped when it returns 0.
         if ((code & 15) == 2 && (code & 16777216) == 0) {
            int routeId = this.routeGraph.nodes.keys[i];
            if ((code & 16) == 0) {
               this.painter.begin(true);
               this.walkRoute(i, routeId, 2, false);
               this.painter.finish();
               this.painter.cancel();
            } else if ((code & 32) == 0) {
               this.painter.begin(true);
               this.walkRoute(i, -routeId, 2, false);
               this.painter.finish();
               this.painter.cancel();
            } else {
               int side = this.findSideTurn(routeId, 2);
               if (side != 0) {
                  this.painter.begin(true);
                  this.walkRoute(i, side, 2, false);
                  this.painter.finish();
                  this.painter.cancel();
               }
            }
         }
      }

      // After the flagged entries come the chain along the cursor and then any type 2 entry still
      // unmarked.
      this.painter.begin(true);
      this.renderChain(this.cursor, 2);
      this.painter.finish();
      this.painter.cancel();
      int index = 0;

      do {
         // A negative index means none remain and ends the loop; otherwise the search resumes
         // after the entry just drawn.
         index = this.routeGraph.findUnmarkedOfType(index, 2);
         if (index >= 0) {
            int routeId = this.routeGraph.nodes.keys[index];
            this.painter.begin(true);
            this.walkRoute(index, routeId, 2, false);
            this.painter.finish();
            this.painter.cancel();
            ++index;
         }
      } while (index >= 0);

      // The type 3 route is drawn after all pass 2 lines with the content width as pen, following
      // preferredLink from the cursor.
      int routeIndex = this.routeGraph.findIndexOfType(this.cursor, 3);
      if (routeIndex >= 0) {
         this.projector.setScaleThickness(this.scale, metrics.contentWidth);
         this.painter.startPath(metrics.scrollLimit, metrics.visibleRows, "-R-");
         this.painter.setPen(metrics.contentWidth, false);
         this.painter.begin(true);
         this.walkRoute(routeIndex, this.cursor, 3, true);
         this.painter.finish();
         this.painter.cancel();
      }

      // The marker between the two walkers is drawn after the route.
      this.renderMarker();
      this.endFrameTimer(now);
      // result is never changed, so phase 2 always moves on to 3.
      return result;
   }

   private void renderChain(int node, int pass) {
      if (node != 0) {
         // reverse keeps the start node's opposite direction for the branches drawn at the end.
         int reverse = -node;
         int first = node;

         while (this.world.addEntry(node, this.neighbors) == 1) {
            int back = -node;
            node = this.neighbors.preferredLink;
            int edgeCount = this.neighbors.linkCount;

            for (int i = 0; i < edgeCount; ++i) {
               int edge = this.neighbors.links[i];
               // Edges other than the next node and the way back are branches; those in the graph
               // with this pass type are drawn.
               if (edge != node && edge != back) {
                  int index = this.routeGraph.findIndexOfType(edge, pass);
                  if (index >= 0) {
                     this.walkRoute(index, edge, pass, false);
                  }
               }
            }

            // The chain stops on a U-turn, on leaving the graph, or on returning to the first
            // node, which ends loops.
            if (node == back) {
               node = 0;
            } else if (this.routeGraph.indexOfKey(node) < 0) {
               node = 0;
            } else if (node == first) {
               node = 0;
            }

            if (node == 0) {
               break;
            }
         }

         int endId = this.endLink.speed;
         // The end walker's link is drawn with markers only when its lastY matches this pass and
         // the route is in the graph.
         if (endId != 0 && this.endLink.lastY == pass && this.routeGraph.indexOfKey(endId) >= 0 && this.world.addItem(endId, this.linkPath) == 1) {
            this.linkPath.setDirection(endId);
            this.linkPath.transform(this.CX, this.CY, this.cosScaled, this.sinScaled, this.offsetX, this.offsetY);
            this.linkPath.drawPathWithMarkers(this.projector, this.painter, this.endLink, null);
         }

         if (this.world.addEntry(reverse, this.neighbors) == 1) {
            int edgeCount = this.neighbors.linkCount;

            for (int i = 0; i < edgeCount; ++i) {
               int edge = this.neighbors.links[i];
               // The start link is skipped in both directions.
               if (edge != reverse && edge != -reverse) {
                  int index = this.routeGraph.findIndexOfType(edge, pass);
                  if (index >= 0) {
                     this.walkRoute(index, edge, pass, false);
                  }
               }
            }
         }

      }
   }

   /**
    * With follow set, it steps through preferredLink. Otherwise it continues with the segment
    * nearest the last heading (dx, dy). A negative routeId means the segment is walked
    * backwards, so the heading is taken from its first two points.
    */
   private void walkRoute(int index, int routeId, int pass, boolean follow) {
      int found = this.world.addItem(routeId, this.linkPath);

      while (index >= 0 && index < this.routeGraph.nodes.count && found == 1) {
         // flag the entry as drawn
         this.routeGraph.nodes.flags[index] |= 16777216;
         // segCount and lineNo tally the segments and points drawn.
         ++this.segCount;
         this.lineNo += this.linkPath.count;
         int dx = 0;
         int dy = 0;
         // The heading is taken before setDirection and transform run; follow mode needs none.
         if (this.linkPath.count > 1 && !follow) {
            if (routeId > 0) {
               int last = this.linkPath.count - 1;
               dx = this.linkPath.xs[last] - this.linkPath.xs[last - 1];
               dy = this.linkPath.ys[last] - this.linkPath.ys[last - 1];
            } else {
               dx = this.linkPath.xs[0] - this.linkPath.xs[1];
               dy = this.linkPath.ys[0] - this.linkPath.ys[1];
            }
         }

         this.linkPath.setDirection(routeId);
         this.linkPath.transform(this.CX, this.CY, this.cosScaled, this.sinScaled, this.offsetX, this.offsetY);
         this.linkPath.drawPath(this.projector, this.painter);
         // A route without a neighbor entry ends the walk.
         if (this.world.addEntry(routeId, this.candidates) != 1) {
            break;
         }

         if (follow) {
            routeId = this.candidates.preferredLink;
            index = this.routeGraph.findIndexOfType(routeId, pass);
            // When the next route is not of this pass type, index is negative and the loop ends.
            if (index >= 0) {
               found = this.world.addItem(routeId, this.linkPath);
            }
         } else {
            routeId = this.findNearestSegment(pass, routeId, dx, dy);
            // findNearestSegment returns 0 when nothing fits; otherwise matched holds the graph
            // index of its choice.
            index = routeId == 0 ? -1 : this.matched;
         }
      }

   }

   private void renderMarker() {
      PathWalker walker = this.startLink;
      PathWalker target = null;
      // The start walker's speed field gives the first route, and nothing is drawn when it is
      // zero.
      int routeId = walker.speed;
      if (routeId != 0) {
         LayoutMetrics metrics = (LayoutMetrics)this.config;
         this.projector.setScaleThickness(this.scale, metrics.contentWidth - 2);
         this.painter.startPath(metrics.marginLeft, metrics.marginTop, "-M-");
         this.painter.setShadowEnabled(false);
         this.painter.setPen(metrics.contentWidth, true);
         this.painter.begin(true);

         while (this.world.addItem(routeId, this.linkPath) == 1) {
            this.linkPath.setDirection(routeId);
            this.linkPath.transform(this.CX, this.CY, this.cosScaled, this.sinScaled, this.offsetX, this.offsetY);
            if (routeId == this.endLink.speed) {
               target = this.endLink;
            }

            // The start walker is passed only with the first route, and the end walker only once
            // its route is reached.
            this.linkPath.drawPathWithMarkers(this.projector, this.painter, walker, target);
            walker = null;
            // The chain follows preferredLink until the end walker's route or a dead end.
            if (target == null) {
               if (this.world.addEntry(routeId, this.neighbors) == 1) {
                  routeId = this.neighbors.preferredLink;
               } else {
                  routeId = 0;
               }
            } else {
               routeId = 0;
            }

            if (routeId == 0) {
               if (target == null) {
                  this.painter.finish();
               } else {
                  // Reaching the end walker ends the path at its pathLength and segments;
                  // otherwise the path simply finishes.
                  this.painter.finishTo(target.pathLength, target.segments);
               }
            }

            if (routeId == 0) {
               break;
            }
         }

         // cancel also runs when the first route fails to load and no path was finished.
         this.painter.cancel();
      }

   }

   // widens the bounds so that the walker with its marker stays in view
   private void fitViewport(PathWalker walker, int extra) {
      // size is the walker's larger dimension plus extra, in pixels.
      int size = (walker.pathLength > walker.segments ? walker.pathLength : walker.segments) + extra;
      // The scale for the screen minus that size is held to at least 511, about half a pixel per
      // unit, so halfWidth is at most about twice size.
      int scale = (this.width - size << 10) / (this.maxX - this.minX);
      if (scale < 511) {
         scale = 511;
      }

      int halfWidth = (size << 10) / scale;
      int left = walker.curX - halfWidth;
      // Overflow on one side moves that bound out and the other bound by the same amount, keeping
      // the x range centered.
      if (left < this.minX) {
         this.maxX += this.minX - left;
         this.minX = left;
      }

      int right = walker.curX + halfWidth;
      if (right > this.maxX) {
         this.minX -= right - this.maxX;
         this.maxX = right;
      }

      int halfHeight = (size << 10) / ((this.height - size << 10) / (this.maxY - this.minY));
      int top = walker.curY - halfHeight;
      // Vertically the opposite bound moves only half the overflow.
      if (top < this.minY) {
         this.maxY += this.minY - top >> 1;
         this.minY = top;
      }

      int bottom = walker.curY + halfHeight;
      if (bottom > this.maxY) {
         this.minY -= bottom - this.maxY >> 1;
         this.maxY = bottom;
      }

   }

   public boolean moveTo(int x, int y, int heading) {
      if (this.phase != 9) {
         return false;
      } else {
         // Starts true when no arrow is on screen, so the first position after a render is always
         // attempted.
         boolean changed = !this.dirty;
         int dx = x - this.CX;
         int dy = y - this.CY;
         // The world point is rotated about CX, CY with the 10-bit cos and sin, shifted by the
         // view offset and scaled to pixels, and y is flipped because screen rows grow downward.
         int rotatedX = dx * this.cosScaled - dy * this.sinScaled;
         int rotatedY = dx * this.sinScaled + dy * this.cosScaled;
         int mapX = (rotatedX + 511 >> 10) + this.CX - this.offsetX;
         int mapY = (rotatedY + 511 >> 10) + this.CY - this.offsetY;
         int screenX = mapX * this.scale + 511 >> 10;
         int screenY = this.screen.height - (mapY * this.scale + 511 >> 10);
         if (screenX != this.lastX || screenY != this.lastY) {
            changed = true;
         }

         if (heading != this.lastAngle) {
            changed = true;
         }

         // On a change the old background is restored, the new one saved and the arrow painted; if
         // the box is clipped away the arrow is skipped and dirty stays false.
         if (changed) {
            this.flushRegion();
            if (this.copyRegion(screenX, screenY)) {
               this.drawPosition(screenX, screenY, heading);
            }
         }

         // Returns whether a redraw was attempted.
         return changed;
      }
   }

   private void drawPosition(int x, int y, int heading) {
      this.lastX = x;
      this.lastY = y;
      this.lastAngle = heading;
      // The arrow turns by the heading relative to the map angle; FixedMath results are divided by
      // 100000000 and multiplied by 1024 to give 10-bit factors.
      int rotation = (heading - this.angle) * 1000000;
      long scale = 1024L;
      long unit = 100000000L;
      long sine = FixedMath.sine(rotation);
      long cosine = FixedMath.cosine(rotation);
      int sinScaled = (int)(sine * scale / unit);
      int cosScaled = (int)(cosine * scale / unit);
      this.painter.startPath(this.arrowColor, this.arrowOutline, "++P++");
      this.painter.setShadowEnabled(false);
      this.painter.setCapacity(4);
      // The polygon starts at the tip, passes the three table points rotated about it and closes
      // at the tip, four points in all.
      this.painter.moveTo(this.lastX, this.lastY);

      for (int i = 0; i < 3; ++i) {
         int pointX = this.lastX + (this.dxTable[i] * sinScaled - this.dyTable[i] * cosScaled >> 10);
         int pointY = this.lastY + (this.dxTable[i] * cosScaled + this.dyTable[i] * sinScaled >> 10);
         this.painter.moveTo(pointX, pointY);
      }

      this.painter.closeTo(this.lastX, this.lastY);
   }

   // saves the screen pixels around the given point into the buffer
   private boolean copyRegion(int x, int y) {
      // The box reaches arrowSize + 1 pixels each way and is kept strictly inside the clip edges;
      // rows are stored gridSize apart in savedPixels.
      int left = x - this.arrowSize - 1;
      int right = x + this.arrowSize + 1;
      if (left <= this.screen.clipLeft) {
         left = this.screen.clipLeft + 1;
      }

      if (right >= this.screen.clipRight) {
         right = this.screen.clipRight - 1;
      }

      int top = y - this.arrowSize - 1;
      int bottom = y + this.arrowSize + 1;
      if (top <= this.screen.clipTop) {
         top = this.screen.clipTop + 1;
      }

      if (bottom >= this.screen.clipBottom) {
         bottom = this.screen.clipBottom - 1;
      }

      // The dirty bounds only grow here, so after flushRegion they cover both the old box and the
      // new one.
      if (left < this.dirtyMinX) {
         this.dirtyMinX = left;
      }

      if (right > this.dirtyMaxX) {
         this.dirtyMaxX = right;
      }

      if (top < this.dirtyMinY) {
         this.dirtyMinY = top;
      }

      if (bottom > this.dirtyMaxY) {
         this.dirtyMaxY = bottom;
      }

      int columns = right - left + 1;
      int rows = bottom - top + 1;
      // An empty box saves nothing and returns false, so no arrow is drawn.
      if (rows > 0 && columns > 0) {
         int[] pixels = this.screen.getPixels();
         int stride = this.screen.width;
         int bufferRow = 0;
         int screenRow = top * stride + left;

         while (rows-- > 0) {
            int remaining = columns;
            int dst = bufferRow;
            int src = screenRow;

            while (remaining-- > 0) {
               this.savedPixels[dst++] = pixels[src++];
            }

            screenRow += stride;
            bufferRow += this.gridSize;
         }

         this.dirty = true;
         return true;
      } else {
         return false;
      }
   }

   // restores the screen pixels saved by copyRegion
   private void flushRegion() {
      if (this.dirty) {
         this.dirty = false;
         // The box is rebuilt from lastX and lastY with the same clipping as copyRegion, so it
         // matches the saved rows as long as the clip is unchanged.
         this.dirtyMinX = this.lastX - this.arrowSize - 1;
         this.dirtyMaxX = this.lastX + this.arrowSize + 1;
         if (this.dirtyMinX <= this.screen.clipLeft) {
            this.dirtyMinX = this.screen.clipLeft + 1;
         }

         if (this.dirtyMaxX >= this.screen.clipRight) {
            this.dirtyMaxX = this.screen.clipRight - 1;
         }

         this.dirtyMinY = this.lastY - this.arrowSize - 1;
         this.dirtyMaxY = this.lastY + this.arrowSize + 1;
         if (this.dirtyMinY <= this.screen.clipTop) {
            this.dirtyMinY = this.screen.clipTop + 1;
         }

         if (this.dirtyMaxY >= this.screen.clipBottom) {
            this.dirtyMaxY = this.screen.clipBottom - 1;
         }

         int columns = this.dirtyMaxX - this.dirtyMinX + 1;
         int rows = this.dirtyMaxY - this.dirtyMinY + 1;
         if (rows > 0 && columns > 0) {
            int[] pixels = this.screen.getPixels();
            int stride = this.screen.width;
            int bufferRow = 0;
            int screenRow = this.dirtyMinY * stride + this.dirtyMinX;

            while (rows-- > 0) {
               int remaining = columns;
               int dst = screenRow;
               int src = bufferRow;

               while (remaining-- > 0) {
                  pixels[dst++] = this.savedPixels[src++];
               }

               screenRow += stride;
               bufferRow += this.gridSize;
            }
         }
      }

   }
}
