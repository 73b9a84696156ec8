/*
 * Holds the state of a walk along a polyline. initPath starts the walk at a given skip distance
 * from one end, and copyFrom and reset copy or clear parts of that state. initPath picks the end
 * from the sign of speed and steps over whole segments until the skip is used up. It then
 * interpolates the rest of the skip into curX and curY. For a nonzero offset, it also stores a
 * vector of that length along the last segment's direction.
 */
package unnamed;

public final class PathWalker {
    public int speed;
    public int steps;
    public int remainder;
    public int budget;
    public int curX;
    public int curY;
    public int lastX;
    public int lastY;
    public int pathLength;
    public int segments;
    public int offsetY;
    public int offsetX;
    public boolean highPrecision;
    public boolean active;

    public void reset() {
        this.speed = 0;
        this.steps = 0;
        this.remainder = 0;
        this.budget = -1;
    }

    /**
     * Copies only the counters and current position; lastX, lastY, the offsets and the flags are
     * left as they were.
     */
    public void copyFrom(PathWalker walker) {
        this.speed = walker.speed;
        this.steps = walker.steps;
        this.remainder = walker.remainder;
        this.budget = walker.budget;
        this.curX = walker.curX;
        this.curY = walker.curY;
    }

    public void initPath(int skip, int budgetIn, int speed, PolylineRenderer points, int offset, boolean highPrecision) {
        int partX = 0;
        int partY = 0;
        int shift = 0;
        int rounding = 0;
        this.highPrecision = highPrecision;
        // high precision coordinates are fixed point and get rounded down by 10 bits
        if (highPrecision) {
            shift = 10;
            // 511 is added before the shift, so 1600 becomes 2 rather than 1, while exactly 1536
            // still gives 1.
            rounding = 511;
        }
        this.speed = speed;
        this.steps = 0;
        this.remainder = 0;
        // A non-positive budget starts at 0 and the skip is taken out of it, so the budget can go
        // negative.
        this.budget = budgetIn > 0 ? budgetIn : 0;
        this.budget -= skip > 0 ? skip : 0;
        int remaining = points.count - 1;
        int index;
        int direction;
        // A negative speed walks from the last point back toward the first.
        if (speed < 0) {
            index = remaining;
            direction = -1;
        } else {
            index = 0;
            direction = 1;
        }
        int leftover = 0;
        this.curX = (points.xs[index] + rounding) >> shift;
        this.curY = (points.ys[index] + rounding) >> shift;
        int dx = 0;
        int dy = 0;
        int segmentLength = 0;
        int distance = skip;
        while (true) {
            int count = remaining;
            remaining--;
            if (count <= 0) {
                break;
            }
            index += direction;
            int nextX = (points.xs[index] + rounding) >> shift;
            int nextY = (points.ys[index] + rounding) >> shift;
            dx = nextX - this.curX;
            dy = nextY - this.curY;
            segmentLength = FixedMath.intSqrt((dx * dx) + (dy * dy));
            distance -= segmentLength;
            // Whole segments are passed while distance remains and more points follow; the final
            // segment always ends the loop.
            if (distance > 0 && remaining != 0) {
                this.curX = nextX;
                this.curY = nextY;
                this.steps++;
                continue;
            }
            // leftover is how far into the current segment the skip ends. Skipping 30 over
            // segments of 20 and 25 leaves 10, and partX is then 10/25 of dx, rounded.
            leftover = segmentLength + distance;
            // A non-positive leftover or a zero-length segment leaves the position at the
            // segment's start.
            if (leftover > 0 && segmentLength > 0) {
                partX = ((leftover * dx) + (segmentLength >> 1)) / segmentLength;
                partY = ((leftover * dy) + (segmentLength >> 1)) / segmentLength;
            }
            break;
        }
        this.remainder = leftover;
        this.curX += partX;
        this.curY += partY;
        // When offset is 0, offsetX and offsetY keep their previous values. Otherwise the vector
        // is exact for axis-aligned segments and rounded for others.
        if (offset != 0) {
            if (dy == 0) {
                this.offsetX = dx > 0 ? offset : -offset;
                this.offsetY = 0;
            } else if (dx == 0) {
                this.offsetX = 0;
                this.offsetY = dy > 0 ? offset : -offset;
            } else {
                this.offsetX = ((offset * dx) + (segmentLength >> 1)) / segmentLength;
                this.offsetY = ((offset * dy) + (segmentLength >> 1)) / segmentLength;
            }
        }
    }
}
