/*
 * Renders a rotated map view into a pixel buffer and draws it on an LCDUI Graphics with overlays.
 * world, config, mapData and screen must be set before init loads the icons and builds the painter
 * and clipper. Each frame, beginFrame clears the counters, and setView fixes the angle, center and
 * destination keys. fitView then derives the scale and collects the paths in view into
 * routeGraph.nodes, and updateIcon places the destination icon. worldToScreen, drawArrow and paint
 * use the rotation, offset and scale left in the fields, and setError and the timer methods record
 * the outcome.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MapView {
   public int maxLinkId;
   public Throwable error;//错误原因
   public RenderListener listener;// 状态监听器
   public boolean vectorMode;
   /**
    * Starts at 0, becomes 1 in beginFrame or setView, then 2 or -1 through setError.
    */
   public int state;//状态
   public int width;
   public int height;
   public RouteStore world;
   public Style config;// 配置
   public RasterMapLayer mapData;
   public PixelBuffer screen;//像素缓存区
   public Rasterizer painter;// 绘图机
   public int cx;
   public int cy;
   public int CX;
   public int CY;
   public int angle;//角度
   /**
    * A value of 1024 stands for 1.0, so every rotation shifts its products right by 10.
    */
   public int cosScaled;
   public int sinScaled;
   public LineClipper projector;// 投影

   /**
    * setView sets these to plus or minus half the item height. fitView widens one axis, moves them
    * to start at 0 and multiplies them by 1024.
    */
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   public int offsetX;
   public int offsetY;
   public int minLinkId;
   public FlaggedIntList routeGraph;
   public PolylineRenderer linkPath;
   public NodeHeader neighbors;
   public NodeHeader candidates;
   public PathWalker route;
   public PathWalker selected;
   public int[] destKeys;
   private int[] cornerX;
   private int[] cornerY;
   public int cursor;
   public int matched;
   public int last;
   public int speed;
   public int segCount;
   public int lineNo;
   /**
    * Pixels per world unit times 1024: 2560 means 2.5 pixels per unit.
    */
   public int scale;
   public int elapsedMs;
   public int frameCount;
   public int fakeMs;
   public int dRgbMs;
   public Image icon;
   public Image marker;
   private int iconX;
   private int iconY;
   public int[] dxTable;
   public int[] dyTable;
   public int arrowSize;
   public int arrowColor;
   public int arrowOutline;
   public long start;
   public boolean iconVisible = false;

   public MapView(int width, int height, boolean vectorMode) {
      this.routeGraph = new FlaggedIntList();
      this.linkPath = new PolylineRenderer();
      this.neighbors = new NodeHeader();
      this.candidates = new NodeHeader();
      this.route = new PathWalker();
      this.selected = new PathWalker();
      this.cornerX = new int[4];
      this.cornerY = new int[4];
      this.dxTable = new int[3];
      this.dyTable = new int[3];

      this.vectorMode = vectorMode;
      this.height = height;
      this.width = width;

      this.maxX = this.minX = this.maxY = this.minY = this.speed = this.last = this.cursor = this.lineNo = this.segCount = 0;
      this.state = 0;
      this.CY = this.CX = -1;
   }

   public void init() {
      this.icon = ImageCache.getImage(this.mapData.destinationIcon, true);
      this.marker = ImageCache.getImage(this.mapData.speedCameraIcon, false);
      this.painter = new Rasterizer(this.screen);
      this.projector = new LineClipper();
      this.projector.setBounds(this.height, this.screen.clipLeft, this.screen.clipRight, this.screen.clipTop,
            this.screen.clipBottom);
   }

   /**
    * With r = 20 the offsets become (-10,5), (0,-20) and (10,5), a triangle around the target
    * point, and arrowSize ends at 21. An r of 0 or less uses 20.
    */
   public final void setRadius(int r) {
      this.arrowSize = (r > 0) ? r : 20;
      this.dxTable[0] = -(this.arrowSize >> 1);
      this.dyTable[0] = this.arrowSize >> 2;
      this.dxTable[2] = -this.dxTable[0];
      this.dyTable[2] = this.dyTable[0];
      this.dxTable[1] = 0;
      this.dyTable[1] = -this.arrowSize;
      ++this.arrowSize;
   }

   public void reset() {
      this.bindTarget(null);
      this.speed = 0;
      this.last = 0;
      this.cursor = 0;
   }

   public void notifyState(int color, String text) {
      if (this.screen != null) {
         this.screen.fill(color);
      }
   }

   public final void setArrowColors(int color, int outline) {
      this.arrowColor = color;
      this.arrowOutline = outline;
   }

   // 需要重写
   public abstract void bindTarget(MapActionData data);

   public final void beginFrame() {
      this.elapsedMs = this.frameCount = this.dRgbMs = this.fakeMs = this.lineNo = this.segCount = 0;
      // A count of 0 empties the node list without reallocating it, so fitView refills it from the
      // start.
      this.routeGraph.nodes.count = 0;
      this.route.reset();
      this.state = 1;
   }

   /**
    * Folds the angle into 0..359: -30 gives 330, 750 gives 30 and -360 gives 0.
    */
   public final void setView(int a, int t, int i) {
      this.state = 1;
      this.angle = a;
      if (a < 0) {
         a = -a;
      }

      while (a >= 360) {
         a -= 360;
      }

      if (this.angle < 0) {
         this.angle = (360 - a) % 360;
      } else {
         this.angle = a;//角度
      }

      // cosine and sine of the view angle, scaled by 1024 (FixedMath.sine gives the cosine)
      a = this.angle * 1000000;
      this.cosScaled = (int) (FixedMath.sine(a) * 1024L / 100000000L);
      this.sinScaled = (int) (FixedMath.cosine(a) * 1024L / 100000000L);
      this.CX = t;
      this.CY = i;
      t = this.config.itemHeight >> 1;
      this.minX = -t;
      this.maxX = t;
      this.minY = -t;
      this.maxY = t;
      this.destKeys = this.world.getDestinationLinks();
      // updateIcon reads destKeys[0] and destKeys[1], so destKeys always gets at least two slots here. A
      // missing second key becomes 0.
      if (this.destKeys == null || this.destKeys.length < 2) {
         int[] k = new int[] { 0, 0 };
         k[0] = (this.destKeys == null) ? 0 : this.destKeys[0];
         this.destKeys = k;
      }

   }

   /**
    * If world.addEntry succeeds for i and every link there other than -i is absent from routeGraph
    * for type t, the result is -i. Otherwise the same test on -i, ignoring i, gives i, and failing
    * both gives 0. candidates keeps the last lookup.
    */
   public final int findSideTurn(int i, int t) {
      int k = 0;
      if (this.world.addEntry(i, this.candidates) == 1) {
         int x = this.candidates.linkCount;

         for (int y = 0; y < this.candidates.linkCount; ++y) {
            int idx;
            if ((idx = this.candidates.links[y]) == -i) {
               --x;
            } else if (this.routeGraph.findIndexOfType(idx, t) < 0) {
               --x;
            }
         }

         if (x == 0) {
            k = -i;
         }
      }

      if (k == 0 && this.world.addEntry(-i, this.candidates) == 1) {
         int h = this.candidates.linkCount;

         for (int n = 0; n < this.candidates.linkCount; ++n) {
            int a;
            if ((a = this.candidates.links[n]) == i) {
               --h;
            } else if (this.routeGraph.findIndexOfType(a, t) < 0) {
               --h;
            }
         }

         if (h == 0) {
            k = i;
         }
      }

      return k;
   }

   /**
    * Reads candidates as an earlier addEntry left them and returns the link whose end direction
    * best follows (k, n). It skips t and -t, links absent from routeGraph for type i, links that
    * fail to load and links with fewer than two points. matched gets the winner's routeGraph
    * index.
    */
   public final int findNearestSegment(int i, int t, int k, int n) {
      int x = -1, m = 0;
      this.matched = -1;
      int j = 2000;
      int r = k * k + n * n;
      int a = this.candidates.linkCount;

      // The scan stops as soon as the best score reaches 200 or less.
      for (int h = 0; h < this.candidates.linkCount && j > 200; ++h) {
         int y;
         if ((y = this.candidates.links[h]) == t || y == -t) {
            --a;
         } else {
            int s;
            if ((s = this.routeGraph.findIndexOfType(y, i)) < 0) {
               --a;
            } else if (this.world.addItem(y, this.linkPath) != 1) {
               --a;
            } else if (this.linkPath.count < 2) {
               --a;
            } else {
               this.linkPath.direction = y;
               int dx;
               int dy;
               // A negative id is walked backwards, so its direction comes from its last two
               // points.
               if (y < 0) {
                  int end = this.linkPath.count - 1;
                  dx = this.linkPath.xs[end - 1] - this.linkPath.xs[end];
                  dy = this.linkPath.ys[end - 1] - this.linkPath.ys[end];
               } else {
                  dx = this.linkPath.xs[1] - this.linkPath.xs[0];
                  dy = this.linkPath.ys[1] - this.linkPath.ys[0];
               }

               int q = dx * n - k * dy; // 叉积
               if (q < 0) {
                  q = -q;
               }

               // For (k, n) = (10, 0), a link along (10, 0) scores 0 and one along (0, 10) scores
               // 102400/200 = 512. A link along (-10, 0) scores 0 + 1000.
               q = (q << 10) / (r + dx * dx + dy * dy);
               if (k * dx + n * dy < 0) { // 点乘
                  q += 1000;
               }

               if (q < j) {
                  j = q;
                  x = s;
                  m = y;
               }
            }
         }
      }

      // A best score above 800 is dropped when more than one candidate counted as usable; a lone
      // usable link is kept.
      if (j > 800 && a > 1) {
         m = 0;
      }

      if (m != 0) {
         this.matched = x;
         // linkPath may hold the last segment tried rather than the winner, so it is reloaded when
         // the direction differs. If that load fails, the result becomes 0.
         if (m != this.linkPath.direction && this.world.addItem(m, this.linkPath) != 1) {
            m = 0;
         }
      }

      return m;
   }

   /**
    * Uses the smaller axis scale, then widens the other axis evenly. With width 200, height 100
    * and both axes -20..20, the scale is min(2560, 5120) = 2560. The x span must grow by 80 - 40 =
    * 40, giving -40..40.
    */
   public final void fitView() {
      int i = (this.height << 10) / (this.maxY - this.minY);
      int x = (this.width << 10) / (this.maxX - this.minX);
      if (x < i) {
         i = x;
      }

      int t = (this.width << 10) / i - (this.maxX - this.minX);
      if (t > 0) {
         this.minX -= t >> 1;
         this.maxX = this.maxX + t - (t >> 1);
      }

      x = (this.height << 10) / i - (this.maxY - this.minY);
      if (x > 0) {
         this.minY -= x >> 1;
         this.maxY = this.maxY + x - (x >> 1);
      }

      this.scale = i;
      this.offsetX = this.minX;
      this.offsetY = this.minY;
      this.cornerX[0] = this.minX - 1;
      this.cornerY[0] = this.minY - 1;
      this.cornerX[1] = this.minX - 1;
      this.cornerY[1] = this.maxY + 1;
      this.cornerX[2] = this.maxX + 1;
      this.cornerY[2] = this.maxY + 1;
      this.cornerX[3] = this.maxX + 1;
      this.cornerY[3] = this.minY - 1;

      // rotate the view corners around the center
      for (int o = 0; o < 4; ++o) {
         x = this.cornerX[o] - this.CX;
         t = this.cornerY[o] - this.CY;
         // The transposed matrix of worldToScreen turns the view corners back to world axes. Their
         // bounding box becomes the path query area.
         this.cornerX[o] = this.CX + (x * this.cosScaled + t * this.sinScaled + 511 >> 10);
         this.cornerY[o] = this.CY - (x * this.sinScaled - t * this.cosScaled + 511 >> 10);
      }

      int left;
      t = left = this.cornerX[0];
      x = i = this.cornerY[0];

      for (int o = 1; o < 4; ++o) {
         int q;
         if ((q = this.cornerX[o]) < left) {
            left = q;
         } else if (q > t) {
            t = q;
         }

         if ((q = this.cornerY[o]) < i) {
            i = q;
         } else if (q > x) {
            x = q;
         }
      }

      // When findFirstPathInBox finds a later id, the start moves just before it; otherwise it
      // steps back 50 and is clamped to 1 on the next frame.
      if (this.minLinkId <= 0) {
         this.minLinkId = 1;
      }

      int found = GeomUtils.findFirstPathInBox(this.minLinkId, left, i, t, x);
      if (found > this.minLinkId) {
         this.minLinkId = found - 1;
      } else {
         this.minLinkId -= 50;
      }

      GeomUtils.collectPathsInBox(left, i, t, x, this.minLinkId, this.maxLinkId,
            this.routeGraph.nodes);
      if (this.routeGraph.nodes.count > 1) {
         // speed climbs by 10 when the first key exceeds it by more than 10.
         if (this.routeGraph.nodes.keys[0] > this.speed + 10) {
            this.speed += 10;
         }

         this.last = this.routeGraph.nodes.keys[this.routeGraph.nodes.count - 1];
      }

      // offsetX and offsetY keep the old minimum, which worldToScreen subtracts when asked.
      this.maxX -= this.minX;
      this.minX = 0;
      this.maxY -= this.minY;
      this.minY = 0;
      this.maxX <<= 10;
      this.maxY <<= 10;
   }

   public final void worldToScreen(int x, int y, boolean withOffset) {
      x -= this.CX;
      y -= this.CY;
      // Because + binds tighter than >>, 511 is added before the shift, rounding the product. With
      // angle 0 the point is unchanged.
      this.cx = this.CX + (x * this.cosScaled - y * this.sinScaled + 511 >> 10);
      this.cy = this.CY + (x * this.sinScaled + y * this.cosScaled + 511 >> 10);
      if (withOffset) {
         this.cx -= this.offsetX;
         this.cy -= this.offsetY;
      }

   }

   public final void drawArrow(int x, int y, int angle) {
      int t, k, n, i;
      t = (x -= this.CX) * this.cosScaled - (y -= this.CY) * this.sinScaled;
      k = x * this.sinScaled + y * this.cosScaled;
      t = this.CX + (t + 511 >> 10) - this.offsetX;
      n = this.CY + (k + 511 >> 10) - this.offsetY;
      t = t * this.scale + 511 >> 10;
      // After the rotation and offset, the point is scaled to pixels, and y is flipped against
      // height.
      n = this.height - (n * this.scale + 511 >> 10);
      // Without a heading these stay as 1024 and 0: the table offsets are used as they are.
      i = 1024;
      k = 0;
      // The heading is taken relative to the view angle and rotates the three table offsets. The
      // path runs through them and closes back at the point.
      if (angle >= 0) {
         angle = (angle - this.angle) * 1000000;
         i = (int) (FixedMath.sine(angle) * 1024L / 100000000L);
         k = (int) (FixedMath.cosine(angle) * 1024L / 100000000L);
      }

      this.painter.startPath(this.arrowColor, this.arrowOutline, "++P++");
      this.painter.setShadowEnabled(false);
      this.painter.setCapacity(4);
      this.painter.moveTo(t, n);

      for (angle = 0; angle < 3; ++angle) {
         x = this.dxTable[angle] * i - this.dyTable[angle] * k + 511 >> 10;
         int a = this.dxTable[angle] * k + this.dyTable[angle] * i + 511 >> 10;
         this.painter.moveTo(t + x, n + a);
      }

      this.painter.closeTo(t, n);
   }

   /**
    * Needs destKeys from setView and scale from fitView. The first key found in routeGraph is
    * used, paired with the offset at the same position.
    */
   public final void updateIcon() {
      this.iconVisible = false;
      if (this.icon != null) {
         int[] points = this.world.getDestinationOffsets();
         int t = this.destKeys[0];
         int i = points[0];
         // The first destination key is tried, then the second. The icon is placed only on a key that
         // routeGraph holds.
         if (this.routeGraph.indexOfKey(t) < 0) {
            if (points.length > 1) {
               t = this.destKeys[1];
               i = points[1];
               if (this.routeGraph.indexOfKey(t) < 0) {
                  t = 0;
               }
            } else {
               t = 0;
            }
         }

         if (t != 0) {
            if (this.world.addItem(t, this.linkPath) == 1) {
               int k = -1;
               if (this.world.addEntry(t, this.neighbors) == 1) {
                  k = this.neighbors.distance;
               }

               // The neighbor distance is passed when addEntry succeeds, otherwise -1.
               this.route.initPath(i, k, t, this.linkPath, 0, false);
               if (this.route.highPrecision) {
                  k = this.route.curX;
                  t = this.route.curY;
               } else {
                  this.worldToScreen(this.route.curX, this.route.curY, true);
                  k = this.cx;
                  t = this.cy;
               }

               this.iconX = k * this.scale + 511 >> 10;
               i = t * this.scale + 511;
               // Subtracting the icon height puts its bottom edge on the point.
               this.iconY = this.height - this.icon.getHeight() - (i >> 10);
               this.iconVisible = true;
            }
         }
      }
   }

   public final void paint(Graphics graphics, int x, int y, boolean flag) {
      long s = 0L;
      if (Config.debugEnabled) {
         s = System.currentTimeMillis();
      }

      int[] n = this.screen.getPixels();
      // true redraws through paintBackground, and false copies the whole buffer with drawRGB.
      if (flag) {
         this.paintBackground(graphics, n, x, y, this.screen.fillColor);
      } else {
         graphics.drawRGB(n, 0, this.width, x, y, this.width, this.height, false);
      }

      // The marker is centred on selected's position, and its y is flipped against height.
      if (this.selected.speed != 0 && this.marker != null) {
         int r = this.selected.curX * this.scale + 511 >> 10;
         int h = this.selected.curY * this.scale + 511 >> 10;
         int j = r - (this.marker.getWidth() >> 1);
         h += this.marker.getHeight() >> 1;
         r = this.height - h;
         graphics.drawImage(this.marker, x + j, y + r, 0);
      }

      if (this.iconVisible) {
         graphics.drawImage(this.icon, x + this.iconX, y + this.iconY, 0);
      }

      if (Config.debugEnabled) {
         long l = System.currentTimeMillis() - s;
         int fontHeight = graphics.getFont().getHeight();
         x += 5;
         y += 5;
         String segText = "" + this.segCount;
         String line = ("Render: seg=" + segText + " ln=" + this.lineNo);
         graphics.setColor(0);
         graphics.drawString(line, x, y, 0);
         graphics.drawString(new StringBuffer().append(new String("T(ms)=")).append(this.elapsedMs)
               .append(flag ? " Fake=" : " dRGB=").append(l).toString(), x, y + fontHeight, 0);
      }

   }

   private void paintBackground(Graphics graphics, int[] pixelBuffer,
         int x, int y, int bgRgb) {
      // Fills the area with bgRgb minus its alpha byte, then scans each inner row from column 1.
      // Background pixels are skipped, and each run of one other colour becomes a single line.
      int i = this.width - 1;
      int t = this.height - 1;
      int color = bgRgb & 16777215; // 背景颜色
      graphics.setColor(color);
	  
      graphics.fillRect(x, y, this.width, this.height);

      for (int n = 1; n < t; ++n) {
         int h = color;
         int a = n * this.width + 1;
         int m = 0;

         while (m < i) {
            int k = bgRgb & 16777215;
            int j = m;

            while (++j < i) {
               h = pixelBuffer[a++] & 16777215;
               if (h != k) {
                  break;
               }
            }

            m = j;
            color = h;

            while (m < i) {
               h = pixelBuffer[a] & 16777215;
               if (h != color) {
                  break;
               }

               ++a;
               ++m;
            }

            graphics.setColor(color);
            graphics.drawLine(x + j, y + n, x + m, y + n);
         }
      }

   }

   public void release() {
      this.icon = this.marker = null;
      this.screen = null;
      this.listener = null;
      this.world = null;
      this.mapData = null;
      this.world = null;
   }

   public void setError(Throwable throwable) {
      // A null cause means success (2), and any cause gives -1.
      this.state = (throwable == null ? 2 : -1);
      if (this.listener != null) {
         this.listener.onStateChanged(this.state);
      }

   }

   public void endRenderTimer(long l) {
      this.start = System.currentTimeMillis();
      // elapsedMs, zeroed by beginFrame, sums this and dRgbMs for the debug overlay.
      this.fakeMs = (int) (this.start - l);
      this.elapsedMs += this.fakeMs;
   }

   public void endFrameTimer(long l) {
      this.start = System.currentTimeMillis();
      this.dRgbMs = (int) (this.start - l);
      this.elapsedMs += this.dRgbMs;
   }
}
