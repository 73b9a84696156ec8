package unnamed;

public final class Edge {
    public Edge next;    // link to next node
    public int minY, maxY; // vertical extent

    public int minX, maxX;     // horizontal extent

    public int flags; // side and kind bits
    public int slope;  // dx/dy in 11-bit fixed point
    // stepping state
    public short order;    // drawer index when the edge was added
    public short error;
    public short errorInc;
    public short errorDec;
    public short xCur;
    public short xPrev;

    public short direction;
    public short fraction;
    public boolean steep;  // true when the edge moves at most one pixel per scan-line
    
    private final Rasterizer owner;

    Edge(Rasterizer owner) {
      this.owner = owner;
    }
    
    /**
     * Sets up Bresenham stepping from the end with the larger y toward the smaller one.
     */
    public final void setEdge(int x1, int y1, int x2, int y2) {
      int i, j;

      flags = 0;
      // early sort of coordinates, save the original bounds
      if (x2 > x1) {
        minX = x1;
        maxX = x2;
      } else {
        minX = x2;
        maxX = x1;
      }
      if (y1 > y2) {
        j = (y1 - y2);
        i = (x2 - x1);
        maxY = y1;
        minY = y2;
        xCur = (short)x1;
      } else {
        j = (y2 - y1);
        i = (x1 - x2);
        maxY = y2;
        minY = y1;
        xCur = (short)x2;
      }
      // The slope keeps 11 fractional bits. A zero-height edge would divide by zero here, but
      // addEdge never passes one.
      this.slope = (i << 11) / j;
      
      if (i == 0) {
        steep = true; // vertical edge
        errorInc = errorDec = error = 0;
        direction = 0;
      } else {
        if (i < 0) {
          i = -i;
          direction = -1; // negative progression
        } else {
          direction = 1;  // positive progression
        }
        // Steep edges step in x through the error term; flat edges step in y, swapping the roles
        // of i and j.
        if (j >= i) {
          steep = true; // steep edge
          errorInc = (short)(i << 1);
          errorDec = (short)((i - j) << 1);
          error = (short)((i << 1) - j);
          // init fractional slice
          fraction = (short)((j << 5) / (j + (i << 1)));
        } else {
          steep = false; // flat edge
          errorInc = (short)(j << 1);
          errorDec = (short)((j - i) << 1);
          error = (short)((j << 1) - i);
          // init fractional slice
          fraction = (short)((i << 5) / (i + (j << 1)));
        }
      }
      xPrev = xCur;
    }
}
