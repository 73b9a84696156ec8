package unnamed;

/**
 * Strokes the points a Rasterizer receives into polygon edges: every segment becomes a quad of
 * the pen width, a bend gets a wedge on its outer side, and the ends stay flat, get round caps or
 * an arrow head. Every piece is traced the same way round, so the rasterizer's side pairing fills
 * their union.
 */
public final class Painter {

  // configuration
  public static final int SHIFT = 4;  // fixed point bits of the edge coordinates
  public static final int ROUND = 1 << (SHIFT - 1);  // half a pixel in fixed point

  private static final int KIND = 8192;  // edge kind, the side follows the edge direction
  /**
   * This is compared with the squared distance in whole pixels. A step of (2, 1) gives 5 and is
   * dropped, while (2, 2) gives 8 and is kept.
   */
  private static final int MIN_DIST = 5;  // points nearer than this squared distance are dropped

  // cosine and sine of 0 to 180 degrees in 30 degree steps, scaled by 1024
  private static final int[] COS = { 1024, 887, 512, 0, -512, -887, -1024 };
  private static final int[] SIN = { 0, 512, 887, 1024, 887, 512, 0 };

  /**
   * Segments drawn since moveTo; the Rasterizer sets -1 when no path is open.
   */
  public int segmentIndex = -1;
  public String palette;  // name of the current path

  private final Rasterizer owner;
  private int width = 1;  // pen width in pixels
  private boolean round;  // round caps at both ends of a path
  private int penX, penY;  // last point taken, fixed point
  private int firstX, firstY;  // first point of the path
  // direction (u) and left normal (n) of the first and last segments, half a pen width long
  private int firstUx, firstUy, firstNx, firstNy;
  private int lastUx, lastUy, lastNx, lastNy;
  private final int[] xs = new int[8];  // points of the polygon being traced
  private final int[] ys = new int[8];

  // constructors

  public Painter(Rasterizer owner) {
    this.owner = owner;
  }

  /**
   * Sets the pen: its width in pixels, and whether the ends of a path get round caps.
   */
  public final void setPen(int width, boolean round) {
    this.width = (width > 0) ? width : 1;
    this.round = round;
  }

  public final void moveTo(int x, int y) {
    // Example: (10, 3) becomes (160, 48), in 1/16 pixel units.
    penX = firstX = (x << SHIFT);
    penY = firstY = (y << SHIFT);
    // lineTo joins only once a segment has been drawn, so the first segment never gets a wedge.
    segmentIndex = 0;
  }

  /**
   * Draws the first segment of a path. Returns true when edges were added; a point too near the
   * pen is dropped unless forced.
   */
  public final boolean firstLineTo(int x, int y, boolean force) {
    return addSegment(x, y, force, false);
  }

  /**
   * Draws the next segment, filling the bend with the previous one.
   */
  public final boolean lineTo(int x, int y, boolean force) {
    return addSegment(x, y, force, segmentIndex > 0);
  }

  /**
   * Ends the path at the last point taken: round caps on the first and last segments when the pen
   * asks for them, flat ends otherwise.
   */
  public final void close() {
    // With no round pen nothing is added here, since the quads already end flat.
    if (round) {
      cap(firstX, firstY, -firstUx, -firstUy, firstNx, firstNy);
      cap(penX, penY, lastUx, lastUy, lastNx, lastNy);
    }
  }

  /**
   * Ends the path with an arrow head at the last point taken: length and base size in pixels,
   * the base centred on the point and the tip ahead along the last segment.
   */
  public final void closeTo(int length, int size) {
    if (round) {
      cap(firstX, firstY, -firstUx, -firstUy, firstNx, firstNy);
    }
    // This is half the pen width in fixed point: a width of 4 gives 32. lastU has that length, so
    // lastUx * length / hw stretches it to the arrow length.
    int hw = (width << SHIFT) >> 1;
    length <<= SHIFT;
    size = (size << SHIFT) >> 1;  // half the base
    xs[0] = penX + lastUx * length / hw;
    ys[0] = penY + lastUy * length / hw;
    xs[1] = penX + lastNx * size / hw;
    ys[1] = penY + lastNy * size / hw;
    xs[2] = penX - lastNx * size / hw;
    ys[2] = penY - lastNy * size / hw;
    trace(3);
  }

  private final boolean addSegment(int x, int y, boolean force, boolean join) {
    int dx = x - (penX >> SHIFT);
    int dy = y - (penY >> SHIFT);
    int d2 = dx * dx + dy * dy;
    // A zero step is dropped even when forced, since the direction below divides by its length.
    if (d2 == 0 || (!force && d2 <= MIN_DIST)) {
      return false;
    }
    int len = FixedMath.intSqrt(d2);
    int hw = (width << SHIFT) >> 1;
    // direction and left normal, each half a pen width long
    int ux = dx * hw / len;
    int uy = dy * hw / len;
    int nx = -uy;
    int ny = ux;
    x <<= SHIFT;
    y <<= SHIFT;
    if (join) {
      // The wedge goes on the side the two quads open away from: the right side for a turn
      // toward the left normal, the left side otherwise.
      long cross = (long) lastUx * uy - (long) lastUy * ux;
      if (cross != 0) {
        int s = (cross > 0) ? -1 : 1;
        xs[0] = penX;
        ys[0] = penY;
        xs[1] = penX + s * lastNx;
        ys[1] = penY + s * lastNy;
        xs[2] = penX + s * nx;
        ys[2] = penY + s * ny;
        trace(3);
      }
    } else {
      // The first segment's vectors are kept for the start cap in close and closeTo.
      firstUx = ux;
      firstUy = uy;
      firstNx = nx;
      firstNy = ny;
    }
    xs[0] = penX + nx;
    ys[0] = penY + ny;
    xs[1] = x + nx;
    ys[1] = y + ny;
    xs[2] = x - nx;
    ys[2] = y - ny;
    xs[3] = penX - nx;
    ys[3] = penY - ny;
    trace(4);
    lastUx = ux;
    lastUy = uy;
    lastNx = nx;
    lastNy = ny;
    penX = x;
    penY = y;
    segmentIndex++;
    return true;
  }

  /**
   * Half disc around (x, y) bulging along (ux, uy), from the normal (nx, ny) to its opposite.
   */
  private final void cap(int x, int y, int ux, int uy, int nx, int ny) {
    for (int i = 0; i < COS.length; i++) {
      // The shift undoes the 1024 scale. i = 0 lands on +n, i = 3 on +u and i = 6 on -n.
      xs[i] = x + ((nx * COS[i] + ux * SIN[i]) >> 10);
      ys[i] = y + ((ny * COS[i] + uy * SIN[i]) >> 10);
    }
    trace(COS.length);
  }

  /**
   * Adds the closed polygon in xs/ys, always traced with a negative area so that overlapping
   * pieces share one winding. Each edge starts where the rasterizer left the last one, so a bent
   * horizontal edge does not open the outline.
   */
  private final void trace(int n) {
    long area = 0;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      area += (long) xs[j] * ys[i] - (long) xs[i] * ys[j];
    }
    if (area == 0) {
      return;  // nothing to fill
    }
    // A positive area is walked backwards, so every polygon reaches the rasterizer with the same
    // orientation.
    int step = (area > 0) ? n - 1 : 1;
    int x = xs[0];
    int y = ys[0];
    int k = 0;
    for (int i = 0; i < n; i++) {
      k = (k + step) % n;
      // addEdge returns the y where the edge ended, and that y starts the next edge.
      y = owner.addEdge(x, y, xs[k], ys[k], KIND);
      x = xs[k];
    }
    if (y != ys[0]) {
      // the closing edge was bent, join it back to the start
      owner.addEdge(x, y, xs[0], ys[0], KIND);
    }
  }
}
