package unnamed;

public class FixedMath {

   
    /**
     * Angles are integer millionths of a degree, so 180000000 is 180 degrees and 2*PI is one full
     * turn.
     */
    private static final int PI = 180000000;
    
    // Millionths of a degree to radians scaled by 2^30, before dividing by DECIMAL_POINT
    private static final long RADIAN_SCALE = 18740330;

   
    /**
     * Divisor that removes the millionths in the degree-to-radian conversion.
     */
    private static final long DECIMAL_POINT = 1000000;

   
    /**
     * All intermediate values are fixed point with 30 fractional bits, so 1.0 is 1 << 30.
     */
    private static final long SHIFT = 30;

    
    /**
     * Evaluates the cosine series (the geo code needs cos(latitude)), scaled by 10^8: sine(0)
     * gives 100000000 and sine(60000000) about 50000000; cosine() gives the sine.
     */
    public static int sine(int angleMicroDeg) {
        // Reduce the angle to [0, 360) degrees
    	
        while (angleMicroDeg < 0) {
            // Adding full turns leaves the sine unchanged; very large magnitudes take many
            // iterations.
            angleMicroDeg += 2*PI;
        }
        while (angleMicroDeg >= 2*PI) {
            angleMicroDeg -= 2*PI;
        }

        // Fold the angle into the first quadrant and remember the quadrant
        int intermediateScalingFactor = 0;
        // After folding, the angle is at most 90 degrees, keeping the polynomial inside the range
        // where it is accurate.
        if (angleMicroDeg >= PI*3/2) {
            intermediateScalingFactor = 3;
            angleMicroDeg = 2*PI - angleMicroDeg;
        } else if (angleMicroDeg >= PI) {
            intermediateScalingFactor = 2;
            angleMicroDeg = angleMicroDeg - PI;
        } else if (angleMicroDeg >= PI/2) {
            intermediateScalingFactor = 1;
            angleMicroDeg = PI - angleMicroDeg;
        }

        // For 90 degrees, 90000000 * 18740330 / 1000000 is about 1686629700, roughly (pi/2) *
        // 2^30.
        long angleRad = angleMicroDeg * RADIAN_SCALE / DECIMAL_POINT;

        // Shifting back by SHIFT keeps the square in 2^30 scale and stops later products
        // overflowing a long.
        long angleRadSquared = (angleRad*angleRad) >> SHIFT;
        // Evaluate the polynomial in the squared angle (Horner's scheme)
        long total = -295L * angleRadSquared >> SHIFT;
        total = (total + 26630L) * angleRadSquared >> SHIFT;
        total = (total - 1491308L) * angleRadSquared >> SHIFT;
        total = (total + 44739242L) * angleRadSquared >> SHIFT;
        total = (total - 536870912L) * angleRadSquared >> SHIFT;

        // The constant term 1.0 is added last, after the even-power terms.
        total += (1 << SHIFT);

        // Converts from 2^30 scale to the 10^8 output scale.
        total = total * 100000000L >> SHIFT;
        // Results for the second and third quadrants are negated; the fourth-quadrant fold
        // produces the sign itself.
        if (intermediateScalingFactor == 1 || intermediateScalingFactor == 2) {
            total = -total;
        }
        return (int) total;
    }

     
    public static int cosine(int angleMicroDegrees){
        // cos(a) = sin(a - 90 degrees); sine brings the shifted angle back into range.
        return sine(angleMicroDegrees - 90000000);
    }

    /**
     * tan(degrees) x 100000 in one-degree steps, ascending, with two MAX_VALUE entries ending the
     * search.
     */
    private static final int[] TANGENT_TABLE = { 0, 1745, 3492, 5240, 6992, 8748, 10510, 12278, 14054, 15838, 17632, 19438, 21255, 23086, 24932, 26794, 28674, 30573, 32491, 34432, 36397, 38386, 40402, 42447, 44522, 46630, 48773, 50952, 53170, 55430, 57735, 60086, 62486, 64940, 67450, 70020, 72654, 75355, 78128, 80978, 83909, 86928, 90040, 93251, 96568, 99999, 103553, 107236, 111061, 115036, 119175, 123489, 127994, 132704, 137638, 142814, 148256, 153986, 160033, 166427, 173205, 180404, 188072, 196261, 205030, 214450, 224603, 235585, 247508, 260508, 274747, 290421, 307768, 327085, 348741, 373205, 401078, 433147, 470463, 514455, 567128, 631375, 711536, 814434, 951436, 1143005, 1430066, 1908113, 2863625, 5728996, Integer.MAX_VALUE, Integer.MAX_VALUE };

   
    /**
     * Binary search for the table slot holding the magnitude of value; the sign of value is
     * restored on the result, so -x maps to -index. Integer.MIN_VALUE stays negative after
     * negation.
     */
    public static int arcTangentDegrees(int value){
        boolean negative = value < 0;
        if (negative){
            value = -value;
        }

        int index = 0;
        int lower = 0;
        int upper = TANGENT_TABLE.length - 1;
        index = (upper + lower) >> 1;
        while (lower < upper) {
            // An exact match moves to the next slot, so a value equal to a threshold maps to that
            // threshold's index.
            if (value == TANGENT_TABLE[index + 1]) {
                index++;
                break;
            } else if (value > TANGENT_TABLE[index + 1]) {
                lower = index + 1;
            } else {
                upper = index;
            }

            index = (upper + lower) >> 1;
        }

        if (negative){
            index = -index;
        }
        return index;
    }

     
    /**
     * Bitwise integer square root, rounded to nearest; x must not be negative, or no bit is taken.
     * Results above Integer.MAX_VALUE wrap in the int cast.
     */
    public static int longSqrt(long x){
        long res = 0;
        long dem;
            // "one" starts at the highest power of four that fits in a long.
            long one  = 1L << 62;
            while (one != 0) {
              if (x >= (dem = res + one)) {
                x -= dem;
                res = dem + one;
              }
              res >>>= 1;
              one >>= 2;
            }
            // Rounds up when the remainder exceeds res, e.g. x = 7 gives 3 instead of 2.
            if (x > res) res++;
            return (int) (res);
    }

    
    /**
     * int version of longSqrt with the same rounding; x = 8 gives 3.
     */
    public static int intSqrt(int x){
        int res = 0;
        int dem;
            // "one" starts at the highest power of four that fits in an int.
            int one  = 1 << 30;
            while (one != 0) {
              if (x >= (dem = res + one)) {
                x -= dem;
                res = dem + one;
              }
              res >>>= 1;
              one >>= 2;
            }
            if (x > res) res++;
            return res;
    }
    
    /**
     * Repeated multiplication with no overflow check; negative exponents give base.
     */
    public static int intPow(int base, int exponent){
    	if(exponent == 0){
    		return 1;
    	} else if(exponent == 1){
    		return base;
    	} else{
    		int result = base;
    		for(int iterator = 1; iterator < exponent; iterator++){
    			result*=base;
    		}
    		return result;
    	}
    }
}
