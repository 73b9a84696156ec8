/*
 * Integer plane geometry on coordinate pairs. It provides Euclidean and squared distances,
 * point-to-segment and projection measures, bearings in degrees, angle differences between
 * bearings, and a walk along a polyline that finds where an accumulated length is passed.
 * Differences are widened to long before squaring, so int coordinates do not overflow the
 * products. Square roots and arctangents come from FixedMath.
 */
package unnamed;

public class GeoMath
{
    /**
     * For A (0,0) and B (3,4), the value passed to longSqrt is 25.
     */
    public static int distance(int ax, int ay, int bx, int by) {
        long dx = ((long) (ax - bx));
        long dy = ((long) (ay - by));
        return FixedMath.longSqrt((dx * dx) + (dy * dy));
    }
    
    /**
     * Returns the squared distance from A to segment B-P, truncated to int, rather than the
     * distance itself. A dot product along B-P picks the nearest part: behind B gives |AB|², past
     * P gives |AP|², and otherwise the result is cross² / |BP|². For example, A (0,5), B (0,0), P
     * (10,0) gives dot 0, cross -50 and 2500 / 100 = 25.
     */
    public static int segmentDistance(int ax, int ay, int bx, int by, int px, int py) {
        long distSq;
        // B equal to P would make lengthSq zero in the division below, so that case measures to B
        // directly.
        if ((bx == px) && (by == py)) {
            long dx = ((long) (bx - ax));
            long dy = ((long) (by - ay));
            distSq = (dx * dx) + (dy * dy);
        } else {
            
            long dot = ((long) (bx - ax)) * (bx - px) + ((long) (by - ay)) * (by - py);
            if (dot < (long) 0) {
                long dx = ((long) (bx - ax));
                long dy = ((long) (by - ay));
                distSq = (dx * dx) + (dy * dy);
            } else {
                long lengthSq = ((long) (bx - px)) * (bx - px) + ((long) (by - py)) * (by - py);
                if (dot > lengthSq) {
                    long dx = ((long) (px - ax));
                    long dy = ((long) (py - ay));
                    distSq = (dx * dx) + (dy * dy);
                } else {
                    long cross = ((long) (by - ay)) * (px - bx) - ((long) (bx - ax)) * (py - by);
                    distSq = (cross * cross) / lengthSq;
                }
            }
        }
        return (int) distSq;
    }
    
    public static long squaredDistance(int xa, int ya, int xb, int yb) {
        long dx = (long) (xa - xb);
        long dy = (long) (ya - yb);
        return (dx * dx) + (dy * dy);
    }
    
    /**
     * Returns how far along B-P, measured from B, the projection of A falls, rounded to the
     * nearest unit and clamped between 0 and |BP|. For example, B (0,0), P (10,0), A (4,3) gives l
     * 40, l2 100, length 10 and (40 + 5) / 10 = 4. B equal to P returns 0.
     */
    public static int projectionDistance(int ax, int ay, int bx, int by, int px, int py) {
        int distance = 0;
        
        // check for degenerate case
        if ((bx != px) || (by != py)) {
            
            // check whether the projection is off segment near A
            long l = ((long) (bx - px)) * (bx - ax) + ((long) (by - py)) * (by - ay);
            if (l < 0) {
                // latch to A
                return 0;
                
            } else {
                
                // check whether the projection is off segment near B
                long l2 = squaredDistance(bx, by, px, py);
                // l is the projection length times |BP|, so l at or above l2 means the projection
                // reaches P or lies beyond it.
                if (l2 <= (long) l) {
                    // latch to B
                    return FixedMath.longSqrt(l2);
                    
                } else {
                    // normal case; regular projection
                    int length = FixedMath.longSqrt(l2);
                    // Adding half the length before dividing rounds to the nearest unit instead of
                    // truncating.
                    distance = (int) ((l + ((length / 2))) / length);
                }
            }
        }
        return distance;
    }
    
    /**
     * A horizontal pair gives 90 when B lies toward +x and 270 toward -x. Otherwise the arctangent
     * of dx/dy, with dx scaled by 100000 so the division stays integral, is shifted by 180 when B
     * is below A, and by 360 when B is above A and to its left, to restore the quadrant.
     */
    public static int bearing(int ax, int ay, int bx, int by) {
        int bearing = 0;
        if (ay == by) {
            if (ax > bx) {
                bearing = 0x10e;
            } else {
                bearing = 0x5a;
            }
        } else {
            bearing = FixedMath.arcTangentDegrees(((bx - ax) * 100000) / (by - ay));
            if (ay > by) {
                bearing += 0xb4;
            } else if (ax > bx) {
                bearing += 0x168;
            }
        }
        return bearing;
    }
    
    /**
     * Returns the unsigned smaller angle between two bearings, 0 to 180 for bearings in 0 to 360.
     * Base 350 and branch 10 give -340 + 360 = 20, base 10 and branch 350 give 360 - 340 = 20, and
     * base 30 and branch 10 give 20.
     */
    public static int angleDelta(int baseBearing, int branchBearing) {
        int relBearing = branchBearing - baseBearing;
        if (relBearing < 0) {
            if (relBearing < -180) {
                relBearing += 360;
            } else {
                relBearing = -relBearing;
            }
        } else if (relBearing > 180) {
            relBearing = 360 - relBearing;
        }
        return relBearing;
    }
    
    /**
     * Clockwise turn from base to branch, wrapped into 0 to 359 for bearings in that range; base
     * 350 and branch 10 give 20, and base 10 and branch 350 give 340.
     */
    public static int clockwiseAngle(int baseBearing, int branchBearing) {
        int relBearing = branchBearing - baseBearing;
        if (relBearing < 0) {
            relBearing += 360;
        }
        return relBearing;
    }
    
    /**
     * Same clockwise wrap as clockwiseAngle, applied to the bearings of segments A-B and C-D.
     */
    public static int angleBetween(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        int baseBearing = bearing(ax, ay, bx, by);
        int branchBearing = bearing(cx, cy, dx, dy);
        int relBearing = branchBearing - baseBearing;
        if (relBearing < 0) {
            relBearing += 360;
        }
        return relBearing;
    }
    
    /**
     * Walks the polyline from the first point (increasing) or the last (decreasing), adding
     * segment lengths until the running sum exceeds target, and returns the index reached. When
     * target is beyond the whole length, it returns minus that length. For points x 0, 10, 20 on y
     * 0, target 5 gives 1, target 15 gives 2 and target 25 gives -20.
     */
    public static int findBoundary(int[] xs, int[] ys, int length, int target, boolean increasing) {
        int result = -1;
        
        // getting indices
        int increment = 1;
        int start = 0;
        int end = length - 1;
        
        if (!increasing) {
            increment = -1;
            start = length - 1;
            end = 0;
        }
        
        // running from <start> to <end>
        int sum = 0;
        int index = start;
        
        // summing up until stretch length exceeded
        while (index != end) {
            // The test comes before the next segment is added, so index stops at the far end of
            // the segment where the sum first passed target.
            if (target < sum) {
                break;	// <end> index
                
            } else {
                
                // finding limit coordinates
                int x1 = xs[index];
                int y1 = ys[index];
                int x2 = xs[index + increment];
                int y2 = ys[index + increment];
                
                // summing partial-segment lengths
                sum += distance(x1, y1, x2, y2);
            }
            index += increment;
        }
        
        if (target > sum) {
            // no boundary found, result is the negated sum
            result = -sum;
            
        } else {
            // boundary found at <index>
            result = index;
            
            // The start index remains only when no segment was added, as with a single point or a
            // negative target; it is moved one step inward.
            if (increasing) {
                if (result == 0) {
                    result++;	// skip the first point
                }
            } else {
                if (result == length - 1) {
                    result--;	// skip the last point
                }
            }
        }
        return result;
    }
}
