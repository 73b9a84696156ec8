package unnamed;

/**
 * Scan-converts polygon edges into shaded spans on a PixelBuffer, one scan-line at a time from the
 * bottom of the edges up to the top clip bound.
 */
public final class Rasterizer {

  // configuration
  public static final int ROUND = Painter.ROUND;
  public static final int SHIFT = Painter.SHIFT;
  
  private int minBound, maxBound;  // horizontal clip bounds
  private int minCoord, maxCoord;  // vertical clip bounds
  private PixelBuffer target;
  private Painter drawer;
  private Edge[] edges;
  private int edgeCount;
  private int mode;
  private int phase;
  /**
   * Mode 1 uses the Painter to build edges from projected points; mode 0 adds edges directly
   * through moveTo.
   */
  private boolean smooth = true;  // if true, adjust the sketch smoothly
  private boolean dirty = true; // if true, redraw needed
  private boolean hasLast = false;  // true if there is previous coordinates
  private int lastX, lastY;
  private int minY, maxY;  // current edges Y boundaries
  private int scanY;  // current scan-line being drawn

  // edge flag bits
  private static final int BORDER = 4;
  /**
   * The low two flag bits give the side of an edge, bit 8 marks an inner edge, and BORDER requests
   * a border mark on the drawn pixels.
   */
  private static final int EDGE_MASK = 3;

  // constructors

  public Rasterizer(PixelBuffer pbuf) {
    phase = 0;
    this.target = pbuf;
    // set target clip boundary
    minBound = pbuf.clipLeft;
    maxBound = pbuf.clipRight;
    minCoord = pbuf.clipTop;
    maxCoord = pbuf.clipBottom;
    drawer = new Painter(this);
    this.minY = Integer.MAX_VALUE;
    // minY starts at Integer.MAX_VALUE and maxY at its negation, so the first edge added always
    // replaces both bounds.
    this.maxY = -minY;
  }

  public final void trimEdges() {
    // Releases an array that has grown past 80 entries; the next begin or setCapacity call
    // allocates it again.
    if (edges != null && edges.length > 80) {
      edges = null;
    }
  }
  
  /**
   * Grows the array to count+1 entries so it always keeps a spare slot for the sentinel, copies
   * the old edges, and fills only the new slots. For example, old length 41 and count 56 give 57
   * slots, with new edges in slots 41 to 56.
   */
  private final void ensureEdges(int count) {
    Edge[] old = edges;
    if (edges == null || edges.length <= count) {
      edges = new Edge[count+1]; // add sentinel node
      int i = 0;
      if (old != null) {
        i = old.length;
        System.arraycopy(old, 0, edges, 0, old.length);
      }
      do {
        edges[i] = new Edge(this);
      } while (++i <= count);
    }
  }
  
  public final void startPath(int foreColor, int backColor, String pal) {
    target.setPalette(foreColor, backColor, pal);
    // reset state
    this.dirty = true;
    this.hasLast = false;
    this.phase = 0;
    drawer.palette = pal;
  }
  
  public final void startPathScaled(int foreColor, int backColor, int shadowStyle, String pal) {
    target.setPaletteWithShadow(foreColor, backColor, shadowStyle, pal);
    // reset state
    this.dirty = true;
    this.hasLast = false;
    this.phase = 0;
    drawer.palette = pal;
  }

  public final void setShadowEnabled(boolean enabled) {
    target.setShadowEnabled(enabled);
  }

  /**
   * Sets the drawer's pen for mode 1: width is the stroke width in pixels, round asks for round caps.
   */
  public final void setPen(int width, boolean round) {
    drawer.setPen(width, round);
  }
  
  public final boolean differsFromLast(int x, int y) {
    if (hasLast) {
      return x != lastX || y != lastY;
    } else {
      return true;
    }
  }

  public final void begin(boolean smooth) {
    this.mode = 1;
    this.smooth = smooth;
    ensureEdges(40);
    this.dirty = true;
    this.hasLast = false;
    this.phase = 0;
    drawer.segmentIndex = -1;
  }

  /**
   * isLast allows smoothing only at the final point of a run; a point equal to the previous one is
   * dropped so no zero-length edge is made.
   */
  public final void lineTo(int x, int y, boolean isLast) {
    if (hasLast && x == lastX && y == lastY) {
      return;  // avoid zero-length edges
    }
    boolean smooth = this.smooth && isLast;
    // Phase 0 waits for the first point, phase 1 for the first segment, and phase 2 is the general
    // case once the drawer reports output.
    switch (phase) {
      case 0:
        // project first point
        drawer.moveTo(x, y);
        phase = 1;
        dirty = true;
        break;
      case 1:
        // project second point
        dirty = drawer.firstLineTo(x, y, smooth);
        if (dirty) {
          phase = 2; // switch to general mode
        }
        break;
      default:
        // project other points
        dirty = drawer.lineTo(x, y, smooth);
    }
    lastX = x;
    lastY = y;
    hasLast = true;
  }

  public final void finish() {
    if (mode != 1) {
      return;
    }
    // draw any remaining lines
    if (phase > 0 && !dirty) {
      if (phase > 1) {
        dirty = drawer.lineTo(lastX, lastY, true);
      } else {
        dirty = drawer.firstLineTo(lastX, lastY, true);
      }
    }
    if (phase == 2 && drawer.segmentIndex > 0) {
      // finish first and last edge segments
      drawer.close();
    }
    // Discards the collected edges when they lie fully below the clip bottom or above zero.
    if (minY > maxCoord || maxY < 0) {
      // path is out of clip windows, ignore it
      edgeCount = 0;
      this.minY = Integer.MAX_VALUE;
      this.maxY = -minY;
    }
    this.hasLast = false;
    this.dirty = true;
    this.phase = 0;
    drawer.segmentIndex = -1;
  }
  
  /**
   * Same steps as finish(), but the path is closed toward the given end point.
   */
  public final void finishTo(int x, int y) {
    if (mode != 1) {
      return;
    }
    // draw any remaining lines
    if (phase > 0 && !dirty) {
      if (phase > 1) {
        dirty = drawer.lineTo(lastX, lastY, true);
      } else {
        dirty = drawer.firstLineTo(lastX, lastY, true);
      }
    }
    if (phase == 2 && drawer.segmentIndex > 0) {
      // finish with a specific end point
      drawer.closeTo(x, y);
    }
    if (minY > maxCoord || maxY < 0) {
      // path is out of clip windows, ignore it
      edgeCount = 0;
      this.minY = Integer.MAX_VALUE;
      this.maxY = -minY;
    }
    this.hasLast = false;
    this.dirty = true;
    this.phase = 0;
    drawer.segmentIndex = -1;
  }

  /**
   * Edges already collected are still drawn before the state is reset.
   */
  public final void cancel() {
    if (edgeCount > 0) {
      sweep();  // flush current edges
    }
    this.hasLast = false;
    this.phase = 0;
    this.edgeCount = 0;
    drawer.segmentIndex = -1;
  }

  /**
   * Switches to direct edge mode with room for at least 40 edges.
   */
  public final void setCapacity(int count) {
    this.mode = 0;
    if (count < 40) { // minimum capacity
      count = 40;
    }
    ensureEdges(count);
    this.hasLast = false;
    this.phase = 0;
    this.edgeCount = 0;
    this.minY = Integer.MAX_VALUE;
  }
  
  public final void moveTo(int x, int y) {
    if (mode != 0) {
      return;
    }
    if (phase == 0) {
      phase = 1;
      lastX = x;
      lastY = y;
    } else {
      // create actual edge if the squared distance is greater than 5
      int minSquaredDist = 5; // minimum squared distance
      int dx = x - lastX;
      int dy = y - lastY;
      // Points within a squared distance of 5 of the last kept point are skipped. For example,
      // dx=2 and dy=1 give 5, which is not enough for an edge.
      if (dx*dx + dy*dy > minSquaredDist) {
        int endX = (x << SHIFT);
        int endY = addEdge(
            (lastX << SHIFT), (lastY << SHIFT), endX, (y << SHIFT),
            4096);
        // Continues from the end point that addEdge returned, which can be one row off when a
        // horizontal edge was bent.
        lastX = (endX >> SHIFT);
        lastY = (endY >> SHIFT);
      }
    }
    this.hasLast = true;
  }

  public final void closeTo(int x, int y) {
    moveTo(x, y);
    // scan fill the sketch path
    if (edgeCount > 2) {
      sweep();
    }
    this.hasLast = false;
    this.edgeCount = 0;
    this.phase = 0;
  }

  /**
   * Coordinates arrive in fixed point shifted by SHIFT and are rounded to whole pixels. The return
   * value is the end y in fixed point, moved by one row if the edge was bent.
   */
  public final int addEdge(int a, int b, int c, int d, int flags) {
    int result = d;
    // normalize the coordinates
    a += ROUND;
    c += ROUND;
    a >>= SHIFT;
    c >>= SHIFT;

    b += ROUND;
    d += ROUND;
    b >>= SHIFT;
    d >>= SHIFT;

    int x1, y1, x2, y2;
    x1 = a;
    y1 = b;
    x2 = c;
    y2 = d;
    
    int i = (x2 - x1);
    int j = (y2 - y1);
    if (j == 0) {
      if (i == 0 // zero-length edge
          || flags == 12288 || flags == 20480) { // horizontal edges of these kinds are skipped
        return result;
      } else { // move the end point one row to avoid a horizontal edge
        // A horizontal edge is bent by one row, upward when x grows and downward otherwise, so
        // every stored edge spans at least one scan-line.
        y2 += (i > 0) ? -1 : 1;
        j = (y2 - y1);
        result = (y2 << SHIFT);
      }
    }
    int win = 0;  // side and kind bits
    // The flag kind and the edge's vertical direction together select the side bits 1 or 2. Kinds
    // 12288 and 20480 also set the inner bit 8, and 24576 and 28672 set BORDER.
    switch (flags) {
      case 8192:
      case 12288:
        win = (j < 0) ? 1 : 2;
        if (flags == 12288) {
          win |= 8;
        }
        break;
      case 16384:
      case 20480:
        win = (j < 0) ? 2 : 1;
        if (flags == 20480) {
          win |= 8;
        }
        break;
      case 24576:
        win = (j < 0) ? (2|4) : (1|4);
        break;
      case 28672:
        win = (j < 0) ? (1|4) : (2|4);
        break;
    }

    int edgeSlots = edges.length;
    // Grows by 16 spare edges when full, rather than one at a time.
    if (edgeCount >= edgeSlots) {
      ensureEdges(edgeCount + 16);
    }

    Edge e = edges[edgeCount++];

    e.setEdge(x1, y1, x2, y2);

    e.order = (short)drawer.segmentIndex;
    e.flags = flags | win;

    // update current edges boundaries
    if (e.minY < minY) {
      minY = e.minY;
    }
    if (e.maxY > maxY) {
      maxY = e.maxY;
    }
    return result;
  }
  
  /**
   * Advances every edge from e0 up to, but not including, nx by one scan-line using its Bresenham
   * error term.
   */
  private final void resolveEdges(Edge e0, Edge nx) {
    // update current scan position of all edges
    for (Edge e = e0; e != nx; e = e.next) {
      if (e.steep) {
        // at most one pixel step per scan-line
        e.xPrev = e.xCur;  // we should keep the previous position for spans
        if (e.error >= 0) {
          e.error += e.errorDec;
          e.xCur += e.direction;
        } else {
          e.error += e.errorInc;
        }
      } else {
        // several pixel steps per scan-line
        if ((e.flags & 8) != 0) {
          e.xPrev = e.xCur;  
        }
        int err = e.error;
        short errInc = e.errorInc;
        int xCur = e.xCur;
        if (e.direction < 0) {
          while (err < 0) {
            err += errInc;
            xCur--;
          }
          xCur--;
        } else {
          while (err < 0) {
            err += errInc;
            xCur++;
          }
          xCur++;
        }
        err += e.errorDec;
        // On the edge's final scan-line the x value snaps to its end so rounding drift cannot
        // spill past it.
        if (e.minY == scanY) {
          // last scan-line of the edge ends at its x bound
          if (e.direction < 0) {
            xCur = e.minX;
          } else {
            xCur = e.maxX;
          }
        }
        // State is stored as short, so coordinates and error terms must fit in 16 bits.
        e.xCur = (short)xCur;
        e.error = (short)err;
      }
    }
  }
  
  /**
   * Walks scan-lines downward through the edges sorted by maxY. bucketStart and bucketEnd bracket the active
   * bucket, and the sentinel ends the list.
   */
  private final void sweep() {
    prepareEdges();
    
    Edge bucketStart;
    Edge bucketEnd;
    bucketStart = bucketEnd = edges[0];  // start of the sorted edge list
    
    // Rows at or above minCoord are never scanned.
    if (minY <= minCoord) { // clip to the top bound
      minY = minCoord+1;
    }

    short spanStartX;
    // draw one scan-line at a time until the last one
    for (this.scanY = bucketStart.maxY - 1; scanY >= minY; scanY--) {
      // find the end of the active edges
      while (bucketEnd.maxY > scanY) {
        bucketEnd = bucketEnd.next;
      }
      while (bucketStart.minY > scanY) {
        bucketStart = bucketStart.next;  // skip edges that have not started yet
      }

      // process the current bucket
      if (bucketStart == bucketEnd) {
        continue;
      }
      // unlink edges that are not active on this scan-line
      Edge prevEdge = null;
      Edge curEdge = bucketStart;
      while (curEdge != bucketEnd) {
        if (curEdge.minY <= scanY) { // keep only active edges
          if (prevEdge != null) {
            prevEdge.next = curEdge;
          }
          prevEdge = curEdge;
        }
        curEdge = curEdge.next;
      }
      if (prevEdge != null) {
        prevEdge.next = bucketEnd;
      }
      
      resolveEdges(bucketStart, bucketEnd);
      if (scanY >= maxCoord) {
        // rows below the clip window are not drawn, so a flat edge starts its next run here
        for (Edge e = bucketStart; e != bucketEnd; e = e.next) {
          if (!e.steep) {
            e.xPrev = (short)(e.xCur + e.direction);
          }
        }
        continue;
      }

      // reorder bucket edges
      if (bucketStart.next == bucketEnd) {
        // ignore one-edge buckets
      } else if (bucketStart.next.next == bucketEnd) {
        // sort two-edge buckets
        boolean sw = false;
        Edge e1 = bucketStart;
        Edge e2 = bucketStart.next;
        // Edges are ordered by the midpoint of their previous and current x on this row, with ties
        // broken by slope.
        int xc1 = (e1.xCur + e1.xPrev) >> 1;
        int xc2 = (e2.xCur + e2.xPrev) >> 1;
        if (xc2 < xc1) {
          sw = true;
        } else if (xc2 == xc1 && e2.slope < e1.slope) {
          sw = true;
        }
        if (sw) {
          // swap bucket edges if needed
          e1 = e2;
          e2 = bucketStart;
          // Swaps the two edges in the linked list, and bucketEnd is read again from the new second
          // edge.
          e2.next = bucketStart.next.next;
          bucketStart = e1;
          bucketStart.next = e2;
          bucketEnd = e2.next;
        }
        if (scanY < maxCoord) { // check if inside the clip window
          spanStartX = e1.xPrev < e1.xCur ? e1.xPrev : e1.xCur;
          emitSpan(e1, e2, spanStartX);
        }
      } else {
        // general sorting for multi-edge buckets
        boolean sw = true;
        Edge bucketHead = bucketStart;
        // Bubble sort on the linked list, repeated until a pass makes no swap.
        while (sw) {
          // sort all unordered bucket edges
          sw = false;
          Edge prev = bucketHead;
          Edge lastSorted = bucketHead;
          int xc1 = (lastSorted.xCur + lastSorted.xPrev) >> 1;
          Edge nextEdge = lastSorted.next;
          while (nextEdge != bucketEnd) {
            curEdge = nextEdge;
            nextEdge = curEdge.next;
            // check if we need swap the edges
            boolean swap = false;
            int xc2= (curEdge.xCur + curEdge.xPrev) >> 1;
            if (xc2 < xc1) {
              swap = true;
            } else if (xc2 == xc1 && curEdge.slope < lastSorted.slope) {
              swap = true;
            }
            
            if (swap) {  // try to swap lines
              if (bucketHead == lastSorted) { // keep a record of the first bucket edge
                bucketHead = curEdge;
              } else {
                prev.next = curEdge;
              }
              lastSorted.next = curEdge.next;
              curEdge.next = lastSorted;
              sw = true;
              prev = curEdge;
            } else {
              prev = lastSorted;
              lastSorted = curEdge;
            }
            xc1 = (lastSorted.xCur + lastSorted.xPrev) >> 1;
          }
        }
        bucketStart = bucketHead;
        // In direct mode, edges are paired in order (1 with 2, 3 with 4). An odd last edge is left
        // undrawn.
        if (mode == 0) {
          // pair consecutive edges into spans
          prevEdge = bucketHead;
          while (prevEdge != bucketEnd && prevEdge.next != bucketEnd && prevEdge.next != bucketEnd) {    
            if (scanY < maxCoord) { // check if inside the clip window
              if (prevEdge.xPrev < prevEdge.xCur) {
                spanStartX = prevEdge.xPrev;
              } else {
                spanStartX = prevEdge.xCur;
              }
              emitSpan(prevEdge, prevEdge.next, spanStartX);
            }
            //next pair
            prevEdge = prevEdge.next.next;
          }
        } else {
          // pair each edge with the matching edge of the opposite side,
          // skipping nested edges of the same side
          Edge following;
          for (Edge start = bucketHead; start != null; start = following) {
            int depth = 0;
            following = start.next;
            Edge left = start;
            if ((left.flags & 8) != 0) {
              left.xCur = left.xPrev;
              left = following;
              following = following.next;
              depth = 1;
            }
            spanStartX = left.xPrev < left.xCur ? left.xPrev : left.xCur;
            int side = left.flags & EDGE_MASK;
            Edge right = null;
            while (following != null && following != bucketEnd) {
              Edge cur = following;
              following = following.next == bucketEnd ? null : following.next;
              if ((cur.flags & EDGE_MASK) == side) {
                depth++;
              } else if (depth > 0) {
                depth--;
              } else {
                right = cur;
              }
              if (right == null) {
                // inner edges widen the span start
                if (cur.xCur > spanStartX) {
                  spanStartX = cur.xCur;
                }
                cur.xPrev = cur.xCur;
                continue;
              }
              if (scanY < maxCoord) { // check if inside the clip window
                emitSpan(left, right, spanStartX);
              }
              break;
            }
            if (following != null && following.next == bucketEnd) {
              following = null;
            }
          }
        }
      }
    }
    this.edgeCount = 0;  // free all edges for next sweep
    this.minY = Integer.MAX_VALUE;
    this.maxY = -minY;
  }

  /**
   * Draws one scan-line span from e1 to e2. Steep edges give a single shaded end pixel, and flat
   * edges are first shaded pixel by pixel through shadeEdgeRun.
   */
  private final void emitSpan(Edge e1, Edge e2, int spanStartX) {
    int leftShade = 0, rightShade = 0;
    int xs, xe;

    Edge edge = e1;
    if (edge.steep) {
      xs = edge.xCur;
      int kind = 64;
      if ((edge.flags & BORDER) != 0) {
        kind |= 0x100;
      }
      // coverage of the edge pixel
      int res = 151;
      if (edge.direction != 0) {
        int f = (255 - edge.fraction); // sloping correction factor
        int dx = edge.error;
        int steps = edge.errorInc - edge.errorDec+1;
        if (edge.direction > 0) {
          dx -= edge.errorDec ;
        } else {
          dx = edge.errorInc - dx;
        }
        res = (f * dx / steps);
      }
      leftShade = kind | (res << 16);
    } else {
      // draw the shaded run of the left edge first
      int rightX = e2.xPrev > e2.xCur ? e2.xPrev : e2.xCur;
      xs = shadeEdgeRun(edge, rightX + 1, true) + 1;
      spanStartX = xs;
    }

    edge = e2;
    if (edge.steep) {
      xe = edge.xCur;
      int kind = 128;
      if ((edge.flags & BORDER) != 0) {
        kind |= 0x100;
      }
      // coverage of the edge pixel
      int res = 151;
      if (edge.direction != 0) {
        int f = (255 - edge.fraction);  // sloping correction factor
        int dx = edge.error;
        int steps = edge.errorInc - edge.errorDec+1;
        if (edge.direction < 0) {
          dx -= edge.errorDec ;
        } else {
          dx = edge.errorInc - dx;
        }
        res = (f * dx / steps);
      }
      rightShade = kind | (res << 16);
    } else {
      // draw the shaded run of the right edge
      xe = shadeEdgeRun(edge, spanStartX - 1, false) - 1;
    }

    target.drawCappedLine(scanY, xs, leftShade, xe, rightShade);
  }
  
  /**
   * Shades the pixel run a flat edge covers on this row, clipped to the window and to limit. It
   * returns the run's inner end, and for the left edge the span starts after it.
   */
  private final int shadeEdgeRun(Edge edge, int limit, boolean left) {
    int color = edge.fraction;
    int kind;
    int lo, hi;
    if (edge.direction < 0) {
      if (left) {
        kind = 32;
      } else {
        kind = 16;
        // step one pixel ahead when the error term is exactly zero
        if (edge.error == 0 && edge.xCur > edge.minX) {
          edge.error += edge.errorInc;
          edge.xCur--;
          color = color >> 1;
        }
      }
      hi = edge.xPrev;
      lo = edge.xCur;
      edge.xPrev = (short)(lo-1); // the next pixel to the left
    } else {
      if (left) {
        kind = 16;
        // step one pixel ahead when the error term is exactly zero
        if (edge.error == 0 && edge.xCur < edge.maxX) {
          edge.error += edge.errorInc;
          edge.xCur++;
          color = color >> 1;
        }
      } else {
        kind = 32;
      }
      lo = edge.xPrev;
      hi = edge.xCur;
      edge.xPrev = (short)(hi+1); // the next pixel to the right
    }

    if (lo > hi) {
      // nothing to shade
      return left ? hi : lo;
    }
    // The shade spreads evenly over the run plus one. For example, color 55 over a 3-pixel run
    // gives incr 200/5 = 40 and a start of 95.
    int incr = (255 - color) / (hi - lo + 2);   // color step per pixel
    color = incr + color;
    if (edge.direction<0 && kind == 32 || edge.direction>0 && kind == 16) {
      // shade in the opposite direction
      color = 255 - color;
      incr = -incr;
    }
    
    int minX, maxX;
    if (left) {
      minX = minBound;
      maxX = limit < maxBound ? limit : maxBound;
    } else {
      maxX = maxBound;
      minX = limit > minBound ? limit : minBound;
    }
    // When the run starts left of the clip, the color advances by the skipped pixels so the
    // gradient stays continuous.
    if (lo <= minX) {
      // clip the shading to the window
      color += ((minX-lo) * incr);
      lo = minX + 1;
    }
    if (hi >= maxX) {
      hi = maxX-1;
    }
    if ((edge.flags & BORDER) != 0) { // add border mark.
      kind |= 0x100;
    }
    target.drawShadowedSegment(scanY, lo, hi, color, incr, kind);
    return left ? hi : lo;
  }
  
  /**
   * Sorts the edges by descending maxY, then descending minY, links them in that order, and ends
   * the list with a sentinel whose bounds lie below every real row.
   */
  private final void prepareEdges() {
    // The sentinel needs a slot after the last edge, so a full array grows by one.
    if (edgeCount == edges.length) {
      // grow to have always one empty space left at the end
      ensureEdges(edgeCount+1);
      edges[edgeCount] = new Edge(this);
    }
    // order the edges by descending maxY, then descending minY
    int n = edgeCount;

    // (simple selection sort)
    // edges has n+1 elements
    for (int i = 0; i < n-1; i++) {
      int best = i;
      for (int z = i+1; z < n; z++) {
        Edge a = edges[best];
        Edge b = edges[z];
        if (b.maxY > a.maxY) {
          best = z;
        } else if (b.maxY == a.maxY && b.minY > a.minY) {
          best = z;
        }
      }
      if (i != best) {
        Edge ya = edges[i];
        edges[i] = edges[best];
        edges[best] = ya;
      }
    }
    Edge bucketEnd = edges[n];
    bucketEnd.next = null;
    bucketEnd.flags = 0;
    bucketEnd.xPrev = -1;
    bucketEnd.xCur = -1;
    bucketEnd.minY = -134217727;
    bucketEnd.maxY = -134217727;
    
    // now set the next field on ordered edges
    for (int i = 0; i < n; i++) {
      Edge e = edges[i];
      e.next = edges[i+1];
    }
  }
}
