package unnamed;

/**
 * A simple local coordinate system.
 * 
 */
public class GeoProjection {
	
	/** Integer number of meters to the east */
	public int eastMeters;
	/** Integer number of meters to the north */
	public int northMeters;

	private int originLat;
	private int originLon;
	private int lonOffset;
	
	private boolean initialized = false;
	
	public GeoProjection() {
	}
	
	/** Set origin of local coordinate system */
	public void setOrigin(int lat, int lon, int ref) {
		// Normalize longitude to lie within one cylindrical strip
		lonOffset = ref;
		originLat = lat;
		originLon = (lon - ref);
		// Scale longitude by the latitude factor, rounding to nearest
		long scaled = (long) originLon * FixedMath.sine(originLat);
		// Adding half of 100000000 before dividing rounds to the nearest value, with halves
		// rounded away from zero.
		originLon = (int) ((scaled + (scaled < 0 ? -50000000 : 50000000)) / 100000000L);
		// Set init flag
		initialized = true;
	}

	/**
	 * Returns false until setOrigin has been called. Example: a latitude difference of 1000 gives
	 * (111316000 + 500000) / 1000000 = 111 north meters.
	 */
	public boolean toLocalMeters(int lat, int lon) {
		if (!initialized) return false;
		// Normalize longitude to lie within one cylindrical strip
		int normLon = lon - lonOffset;
		// Apply projection, rounding to nearest
		long scaled = (long) normLon * FixedMath.sine(lat);
		normLon = (int) ((scaled + (scaled < 0 ? -50000000 : 50000000)) / 100000000L);
		int lonDelta = normLon - originLon;
		int latDelta = lat - originLat;
		
		eastMeters = (int) ((111316L * lonDelta + (lonDelta < 0 ? -500000 : 500000)) / 1000000L);
		northMeters = (int) ((111316L * latDelta + (latDelta < 0 ? -500000 : 500000)) / 1000000L);
		
		return true;
	}
	
	/**
	 * Turns meters back into coordinates. Despite the field names, eastMeters receives the
	 * longitude and northMeters the latitude.
	 */
	public boolean fromLocalMeters(long eastM, long northM) {
		if (!initialized) return false;
		
		// Prevent rounding errors with long values
		int latDelta = (int)(( northM * 1000000 + (northM < 0 ? -55658 : 55658) )/111316),
			lonDelta = (int)(( eastM * 1000000 + (eastM < 0 ? -55658 : 55658) )/111316);
		
		int lat = latDelta + originLat, lon = lonDelta + originLon;
		int tmpLat = FixedMath.sine(lat);
		
		int half = tmpLat >> 1;
		if (lon < 0) half = -half;
		tmpLat = (int) ((lon * 100000000L + half) / tmpLat);
		eastMeters = tmpLat + lonOffset;
		northMeters = lat;
		
		return true;
	}
	
}
