package unnamed;

/**
 * GeomUtils — geometric and coordinate-system utilities.
 *
 * Provides:
 *   1. Fixed-point distance calculations
 *   2. Coordinate conversion (lat/lon <-> meters)
 *   3. Path snapping (projecting points onto route segments)
 *   4. Spatial queries (paths in bounding box, paths near point)
 */
 public final class GeomUtils {
    /**
     * Shared across all calls, so the path queries here are not reentrant; each load overwrites
     * the previous path.
     */
    private static LinkList pathScratch = new LinkList();

    /**
     * Shared entry buffer, overwritten by every addEntry call in this class.
     */
    private static NodeHeader segmentScratch = new NodeHeader();

    private static int originLon = 0;
    private static int originX = 0;
    private static int originLat = 0;
    /**
     * Set only by setOrigin; toMeters, toLatLon and collectPathsInBox refuse to work until it is
     * true.
     */
    private static boolean originReady = false;

	private static FlaggedIntList.NodeList pathBuffer = new FlaggedIntList.NodeList();
    
    private static RouteStore source;
    /**
     * Set by setSource, independent of originReady; getPathLengthById and queryPathsInRect check
     * only this flag.
     */
    private static boolean sourceSet = false;

    public static void setSource(RouteStore source) {
        GeomUtils.source = source;
        sourceSet = true;
    }
    
    /**
     * Returns the id of the first path, from startItem on, whose bounding box
     * overlaps the rectangle, or 0 if there is none.
     */
    public static int findFirstPathInBox(int startItem, int lon1, int lat1, int lon2, int lat2) {
        // See if we have to invert
        if (startItem < 0) {
            // A negative start is taken as the same id with its sign dropped, so -5 scans from 5.
            startItem = -startItem;
        } else if (startItem == 0) {
            // Map items start at 1
            startItem = 1;
        }
        
        int capacity = source.getCapacity();
        int found = 0;
        
        // Stops at the first item that cannot be loaded
        for (int id = startItem; id < capacity && found == 0 && source.addItem(id, pathScratch) == 1; id++) {
            // A path with no points is skipped rather than matched.
            if (pathScratch.count > 0) {
                // Compute bounds of path
                int pathLon1 = pathScratch.xs[0];
                int pathLon2 = pathScratch.xs[0];
                int pathLat1 = pathScratch.ys[0];
                int pathLat2 = pathScratch.ys[0];
                
                for (int pt = 1; pt < pathScratch.count; pt++) {
                    // Fix up the longitude
                    int lon = pathScratch.xs[pt];
                    // The else-if is enough because both bounds start at the first point, so one
                    // value cannot lower the minimum and raise the maximum at once.
                    if (lon < pathLon1) {
                        pathLon1 = lon;
                    } else if (lon > pathLon2) {
                        pathLon2 = lon;
                    }
                    
                    // Fix up the latitude
                    int lat = pathScratch.ys[pt];
                    if (lat < pathLat1) {
                        pathLat1 = lat;
                    } else if (lat > pathLat2) {
                        pathLat2 = lat;
                    }
                } // for pt
                
                // Does it overlap the target bounds?
                if (pathLat2 >= lat1 && pathLon2 >= lon1 && pathLat1 <= lat2 && pathLon1 <= lon2) {
                    found = id;
                }
            }
        } // for
        
        return found;
    }

    // ------------------------------------------------------------------
    // Spatial queries
    // ------------------------------------------------------------------

    public static int[] getPathIndicesInBox(int lon1, int lat1, int lon2, int lat2, int startItem, int endItem) {
        int[] allPaths = null;
        // Collect all paths within the box
        int matchCount = collectPathsInto(lon1, lat1, lon2, lat2, 7, pathBuffer, startItem, endItem);
        
        // Returns null, not an empty array, when nothing matches.
        if (matchCount > 0) {
            allPaths = new int[matchCount];
            // The ids are copied because pathBuffer is shared and refilled by the next query.
            System.arraycopy(pathBuffer.keys, 0, allPaths, 0, matchCount);
        }
        
        return allPaths;
    }
    
    /**
     * Collects the ids and endpoint flags of the paths overlapping the box into
     * result and returns their count.
     */
    public static int collectPathsInBox(int left, int top, int right, int bottom, 
            int startIndex, int endIndex, FlaggedIntList.NodeList result) {
        int collectedCount = 0;
        // Setup bounds
        if (startIndex <= 0) {
            startIndex = 1;
        }
        // An end before the start, or not above zero, means scan to capacity.
        if (endIndex <= 0 || endIndex < startIndex) {
            endIndex = source.getCapacity();
        }
        // Check bounds
        if (right < left || bottom < top || startIndex > endIndex || !originReady) {
            if (result != null) {
                result.count = 0;
            }
        } else {
            collectedCount = collectPathsInto(left, top, right, bottom, 7, result, startIndex, endIndex);
        }
        return collectedCount;
    }
    
    /**
     * Get all path ids near a given coordinate within a radius.
     */
    public static int[] getPathsNear(int x, int y, int radius){
		// The square spans 2 * radius per side; a point at x=100 with radius 10 searches 90 to
		// 110.
		return queryPathsInRect(x - radius, y - radius, x + radius, y + radius, source.getStartLink());
	}

    private static int[] queryPathsInRect(int x1, int y1, int x2, int y2, int id) {
        int[] inRange = null;


        // Without a source this returns null rather than an empty array.
        if (sourceSet){
            int i = id;
            int[] destKeys = source.getDestinationLinks();
            int firstDest = destKeys[0];
            int secondDest = firstDest;
            if (destKeys.length > 1){
                secondDest = destKeys[1];
            }
			// Sized to capacity so each loaded path can be stored without growing the array.
			int[] scratch = new int[source.getCapacity()];
			int scratchPos = 0;
			// Follows the chain of entries from id, loading the linked path at each step; the walk
			// ends when an entry or its path cannot be loaded or it is not resolved.
			while (source.addEntry(i, segmentScratch) == 1 && segmentScratch.isResolved && source.addItem(segmentScratch.id, pathScratch) == 1) {
				int pathX1 = pathScratch.xs[0];
				int pathX2 = pathScratch.xs[0];
				int pathY2 = pathScratch.ys[0];
				int pathY1 = pathScratch.ys[0];
				for (int j = 1; j < pathScratch.count; j++) {
					if (pathScratch.xs[j] < pathX1) {
						pathX1 = pathScratch.xs[j];
					}
					if (pathScratch.xs[j] > pathX2) {
						pathX2 = pathScratch.xs[j];
					}
					if (pathScratch.ys[j] > pathY2) {
						pathY2 = pathScratch.ys[j];
					}
					if (pathScratch.ys[j] < pathY1) {
						pathY1 = pathScratch.ys[j];
					}
				}
				// Inclusive overlap test, the same as the one in findFirstPathInBox.
				if (pathX1 <= x2 && pathX2 >= x1 && pathY1 <= y2 && pathY2 >= y1) {
					scratch[scratchPos++] = pathScratch.id;
				}
				i = segmentScratch.preferredLink;
				// Stops when the entry is one of the destination keys or is not resolved; the path
				// loaded so far is already counted.
				if (segmentScratch.id == firstDest || segmentScratch.id == secondDest || !segmentScratch.isResolved) {
					break;
				}
			}
			inRange = new int[scratchPos];
			System.arraycopy(scratch, 0, inRange, 0, scratchPos);
        }

        return inRange;
    }

    // ------------------------------------------------------------------
    // Core Geometric Path Collection
    // ------------------------------------------------------------------

    /**
     * Collect paths whose bounding box overlaps the search rectangle.
     * filterMode 7 accepts every path, other values go through matchesPathFilter().
     * Ids and flags are stored in result when it is given; returns the count.
     */
    private static int collectPathsInto(int left, int top, int right, int bottom, int filterMode, FlaggedIntList.NodeList result, int startIndex, int endIndex) {
        boolean dirty = false;
        
        int maxItems = source.getCapacity();
		// Init pass
        if (startIndex <= 0) {
            startIndex = 1;
        }
        // dirty is true only when the caller's end lies inside capacity, so only then can linked
        // ids widen the scan.
        if (endIndex > maxItems) {
            endIndex = maxItems;
        } else {
            dirty = true;
        }

		// Work vars
        int count = 0;
        int minLon = 0;
        int maxLon = 0;
        int maxLat = 0;
        int minLat = 0;
        int[] pathIds = null;
        int[] pathFlags = null;

		// Figure out the result params
        if (result != null) {
            pathIds = result.keys;
            pathFlags = result.flags;
        }

        // Create an object if need be
        if (pathIds == null) {
            // With no result buffer to reuse, scratch arrays of 100 slots are made and grown in
            // steps of 100.
            int n = 100;
            pathIds = new int[n];
            pathFlags = new int[n];
        }

		// Go through all entries looking for points
        for (int i = startIndex; i <= endIndex; ++i) {
			// Reset the bounds
            minLon = 0;
            // Bounds reset every iteration so a rejected path leaves no state for the next.
            maxLon = 0;
            maxLat = 0;
            minLat = 0;
            
            // Load & filter
            int status = source.addItem(i, pathScratch);
            
            if (status == 1) {
                // check the type?
               boolean typeOk = true;

                if (filterMode != 7) {
                    typeOk = matchesPathFilter(pathScratch.id, filterMode);
                }

                if (typeOk) {
                    // Reset the bounds
                    maxLon = minLon = pathScratch.xs[0];
                    maxLat = minLat = pathScratch.ys[0];
                    
                    // Figure out what endpoints are inside the thing
                    boolean firstNode = minLon >= left && minLon <= right && maxLat >= top && maxLat <= bottom;
                    
					// Extend the scan range to the ids linked at the first point
                    if (firstNode && dirty && source.addEntry(-i, segmentScratch) == 1) {
                        for (int j = 0; j < segmentScratch.linkCount; ++j) {
                            int val = segmentScratch.links[j];
							// Fix up the value
                            if (val < 0) {
                                // Linked ids carry a sign for direction; only the magnitude
                                // matters for the range.
                                val = -val;
                            }
							// Is it outside of the range?
                            if (val > endIndex) {
                                endIndex = val;
                            }
                        }
                    }
                    
					// Figure out the end point
                    int lastIdx = pathScratch.count - 1;
                    int lastLon = pathScratch.xs[lastIdx];
                    int lastLat = pathScratch.ys[lastIdx];
                    
                    boolean lastNode = (lastLon >= left) && (lastLon <= right) && 
							(lastLat >= top) && (lastLat <= bottom);
                    
					// Extend the scan range to the ids linked at the last point
                    if (lastNode && dirty && source.addEntry(i, segmentScratch) == 1) {
                        for (int j = 0; j < segmentScratch.linkCount; ++j) {
                            int val = segmentScratch.links[j];
							// Fix up the value
                            if (val < 0) {
                                val = -val;
                            }
							// Is it outside of the range?
                            if (val > endIndex) {
                                endIndex = val;
                            }
                        }
                    }

					// Should this path be in the list, still?
                    boolean includePath = firstNode || lastNode;
					
					// With neither endpoint inside, compare the whole path's bounding box.
                    if (!includePath) {
                        for (int j = 1; j < pathScratch.count; ++j) {
                            int p = pathScratch.xs[j];
                            if (p < minLon) {
                                minLon = p;
                            } else if (p > maxLon) {
                                maxLon = p;
                            }
                            
                        	p = pathScratch.ys[j];
                            if (p > maxLat) {
                                maxLat = p;
                            } else if (p < minLat) {
                                minLat = p;
                            }
                        }
						// Does the path's bbox overlap the target rectangle?
                        includePath = (maxLon >= left) && (maxLat >= top) && 
                                (minLon <= right) && (minLat <= bottom);
                    }
                    
					// Add it to the list
                    if (includePath) {
						// Realloc the buffers, maybe
                        if (pathIds.length <= count) {
                            int growStep = 100;
                            int newLen = pathIds.length + growStep;
                            
                            int[] temp = new int[newLen];
                            System.arraycopy(pathIds, 0, temp, 0, pathIds.length);
                            pathIds = temp;
                            
                            temp = new int[newLen];
                            System.arraycopy(pathFlags, 0, temp, 0, pathFlags.length);
                            pathFlags = temp;
                        }

						// Save the ID
                        pathIds[count] = pathScratch.id;
                        
						// Massage the flags
                        int f = pathScratch.flags & 0xf;

                        if (firstNode) {
                            f |= 0x10;
                        }
                        if (lastNode) {
                            f |= 0x20;
                        }
                        pathFlags[count] = f;
                        
						// Consume another slot
                        ++count;
                    }
                }
            }
			// Clamp the range to the capacity and stop extending it
            if (endIndex > maxItems) {
                endIndex = maxItems;
                dirty = false;
            }
        }
        
        // Export our results to the parent entity.
        if (result != null) {
            result.count = count;
            // The arrays may have been replaced by larger ones, so they are written back for reuse
            // next time.
            result.keys = pathIds;
            result.flags = pathFlags;
        }
        
        // Export the count back to the caller
        return count;
    }
    
    /**
     * Whether the path passes the filter: bit 1 accepts every path, otherwise bit 4
     * asks for the drivable bit and bit 2 for the resolved bit of either direction's entry.
     */
    private static boolean matchesPathFilter(int pathId, int filterMode) {
        boolean filterOk = false;

        int status;
        if ((filterMode & 1) == 0) {
            // Load up the entry of interest
            status = source.addEntry(pathId, segmentScratch);

            if (status == 1) {
                // Check the requested bits against this entry
                if (((filterMode & 4) != 0 && segmentScratch.drivable) ||
                        (((filterMode & 2) != 0) && (segmentScratch.isResolved))) {
                    filterOk = true;
                } else {
                    // Otherwise check the entry of the opposite direction
                    status = source.addEntry(-pathId, segmentScratch);
                    
                    if (status == 1 && 
                            (((filterMode & 4) != 0 && segmentScratch.drivable) ||
                            (((filterMode & 2) != 0) && (segmentScratch.isResolved)))) {
                        filterOk = true;
                    }
                }
            }
        } else {
            filterOk = true;
        }
        
        return filterOk;
    }    
    
	private static class PathBuffer {
		public int[] ids = new int[0];
		public int[] flags = new int[0];
		public int count = 0;
	};

	// ====================================================================
	//  SECTION 2: Coordinate Conversion
	// ====================================================================

	/**
	 * Convert a position to metres relative to the origin.
	 */
	public static void toMeters(int lon, int lat, int[] result) throws Exception {
		if (!originReady) {
			throw new Exception("GeomUtils origin not set");
		}
		
		// Fixed-point product; the sine value is scaled so that dividing by 100000000 below
		// restores units.
		long scaled = (long)(lat - originLat) * FixedMath.sine(lon);
		
		// Half of the divisor, signed like the value, rounds to nearest away from zero: 150000000
		// / 100000000 gives 2.
		int round = 50000000;
		if (scaled < 0) {
			round = -round;
		}
		
		// Now push it straight back
		int xx = (int)((scaled + round) / 100000000L);
		xx -= originX;
		int yy = lon - originLon;
		
		// Normalize X
		int adj = 500000;
		if (xx < 0) {
			adj = -adj;
		}
		// Normalize Y
		int adjy = 500000;
		if (yy < 0) {
			adjy = -adjy;	
		}
		
		// Now get what should be a normal value
		scaled = xx * 111316L + adj;
		scaled /= 1000000L;
		
		result[0] = (int)scaled;
		
		// Do it again with the Y
		scaled = yy * 111316L + adjy;
		scaled /= 1000000L;
		
		result[1] = (int)scaled;
	}
	
	/**
	 * Convert metres relative to the origin back to a position. Inverse of toMeters().
	 */
	public static int[] toLatLon(int x, int y, int[] result) throws Exception {
		if (!originReady) {
			throw new Exception("GeomUtils origin not set");
		}
		
		// Inverse of the metre scaling: 55658 is half of 111316, so 111 metres become 997 units
		// after rounding.
		long yy = y * (long)1000000;
		int adj = 55658;
		if (yy < 0) {
			adj = -adj;
		}
		int roundedY = (int)((yy + adj) / 111316L);
		
		long xx = x * (long)1000000;
		adj = 55658;
		if (xx < 0) {
			adj = -adj;
		}
		int roundedX = (int)((xx + adj) / 111316L);
		
		int lon = roundedY + originLon;
		int latY = roundedX + originX;
		
		int rsine = FixedMath.sine(lon);
		// Half the sine gives round-to-nearest in the division that undoes the scaling in
		// toMeters.
		adj = rsine >> 1;
		if (latY < 0) {
			adj = -adj;
		}
		int lat = (int)((latY * 100000000L + adj) / rsine);
		lat += originLat;
		
		result[0] = lon;
		result[1] = lat;
		
		return result;
	}

	/**
	 * Set the origin of the coordinate system.
	 */
	private static void setOrigin(int lonValue, int latValue, int baseLat) {
        originLat = baseLat;
        originLon = lonValue;
        originX = latValue - originLat;
        long scaledX = (long) originX * FixedMath.sine(originLon);
        // Same half-divisor rounding as in toMeters so the origin and converted points agree.
        int adj = (scaledX < 0) ? -50000000 : 50000000;
        originX = (int)((scaledX + adj) / 100000000L);
        originReady = true;
	}

	public static void updateOriginFromMap() {
        setOrigin(source.getOriginLat(), source.getOriginLon(), source.getCount());
    }

	/**
	 * Smallest distance from a point to any segment of the path.
	 */
	public static int distanceToPath(LinkList path, int x, int y) {
        // A path with fewer than two points has no segment and yields Integer.MAX_VALUE.
        int dist = Integer.MAX_VALUE;
        
        for (int i = 0; i < path.count - 1; ++i) {
            int segmentDist = GeoMath.segmentDistance(x, y, path.xs[i], 
                    path.ys[i], path.xs[i+1], path.ys[i+1]);
            
            if (segmentDist < dist) {
                dist = segmentDist;
            }
        }
        
        return dist;
	}

	/**
	 * Snap a point to the nearest point on a path by projecting onto
	 * the closest segment.
	 */
	public static void snapToPath(int x, int y, LinkList path, boolean fromStart,
                int[] outPt) {
        int segId = 0;
        int dist = Integer.MAX_VALUE;
		// Go through them one by one
        
        for (int i = 0; i < path.count - 1; ++i) {
            int segmentDist = GeoMath.segmentDistance(x, y, path.xs[i], 
                    path.ys[i], path.xs[i+1], path.ys[i+1]);
            
            // Strict less-than keeps the first of equally near segments.
            if (segmentDist < dist) {
				// found a shorter one
                dist = segmentDist;
                segId = i;
            }
        }

		// With fewer than two points segId stays 0 and the call reads point 1, which must exist.
		snapToPathSegment(x, y, path, segId, fromStart, outPt);
	}
	
	public static void snapToPathSegment(int x, int y, LinkList path, int segId, boolean fromStart,
			int[] result){
		// Distance along the path up to the segment
        int dist = 0;
        int alongDist;
		int segmentLen;
        int x0;
		int y0;
		int xx;
		int yy;
		int dx;
		int dy;
        
        // fromStart measures distance from the first point; otherwise from the last point with the
        // segment reversed.
        if (fromStart) {
            // Walk up
            for (int i = 1; i <= segId; ++i) {
                dx = path.xs[i] - path.xs[i-1];
                dy = path.ys[i] - path.ys[i-1];
                dist += FixedMath.intSqrt((dx*dx) + (dy*dy));
            }
            
            alongDist = GeoMath.projectionDistance(x, y, path.xs[segId], path.ys[segId], 
                    path.xs[segId+1], path.ys[segId+1]);

            dx = path.xs[segId+1] - path.xs[segId];
            dy = path.ys[segId+1] - path.ys[segId];

            x0 = path.xs[segId];
            y0 = path.ys[segId];
        } else {
			// Step backward
            for (int i = path.count - 2; i > segId; --i) {
                dx = path.xs[i] - path.xs[i+1];
                dy = path.ys[i] - path.ys[i+1];
                dist += FixedMath.intSqrt((dx*dx) + (dy*dy));
            }

			alongDist = GeoMath.projectionDistance(x, y, path.xs[segId+1], path.ys[segId+1], 
                    path.xs[segId], path.ys[segId]);

            dx = path.xs[segId] - path.xs[segId+1];
            dy = path.ys[segId] - path.ys[segId+1];
            
            x0 = path.xs[segId+1];
            y0 = path.ys[segId+1];
        }

        result[0] = x0;
        result[1] = y0;

		// Scale the projection for the fixed-point ratio below
        int scaled = alongDist * 10000;
        
		// Compute the distance
        segmentLen = FixedMath.longSqrt(GeoMath.squaredDistance(path.xs[segId], path.ys[segId],
                path.xs[segId+1], path.ys[segId+1]));
        
        // A zero-length segment leaves result at the segment start and result[2] untouched.
        if (segmentLen > 0) {
            scaled /= segmentLen;
            
            // Long multiply avoids int overflow of the scaled ratio times the delta.
            xx = (int)(((long)scaled * dx) / 10000);
            yy = (int)(((long)scaled * dy) / 10000);
            
            result[0] += xx;
            result[1] += yy;
            result[2] = dist + alongDist;
        }
	}
	
	// ====================================================================
	//  SECTION 3: Path Length & Point-at-Distance
	// ====================================================================

	/**
	 * Get path length by path ID, or -1 if it cannot be loaded.
	 */
	public static int getPathLengthById(int id) {
		if (!sourceSet) {
			return -1;
		}
		int status = source.addItem(id, pathScratch);
		if (status != 1) {
			return -1;
		}
		return getPathLength(pathScratch);
	}

	public static int getPathLength(LinkList dst) {
        if (dst == null) {
            return 0;
        }
        
        // A path of n points covers all n, walking from index 0 to n - 1.
        return getSubpathLength(dst, 0, dst.count, true);
    }

	/**
	 * Compute subpath length using fixed-point distance.
	 */
	public static int getSubpathLength(LinkList dst, int ptIdx, int pts, boolean heading) {
        // pts counts points, not segments, so 1 point gives length 0.
        if (dst == null || ptIdx < 0 || ptIdx > dst.count - 1 || pts <= 0 || pts > dst.count) {
            return -1;
        }

        int s = ptIdx;
        int e = ptIdx + pts - 1;
        int ioff = 1;

		// forward
        if (heading) {
            if (e > dst.count - 1) {
                return -1;
            }
        } else {
            // Backward indices mirror forward ones: count 5, ptIdx 0, pts 3 walks 4 to 2.
            s = dst.count - 1 - ptIdx;
            e = dst.count - ptIdx - pts;
            ioff = -1;
            if (s > dst.count - 1 || e < 0 || s < e) {
                return -1;
            }
        }

        int len = 0; // the distance
        for (int i = s; i != e; i += ioff) {
            len += GeoMath.distance(
                    dst.xs[i], dst.ys[i], dst.xs[i + ioff], dst.ys[i + ioff]);
        }

        return len;
    }

	/**
	 * Shared return buffer: each call overwrites the array returned by the previous one.
	 */
	private static int[] pointBuffer = new int[2];

	/**
	 * Get point at given distance along a path.
	 */
	public static int[] pointAtDistance(LinkList dst, boolean fromStart, 
			int distance) {
        if (dst == null || distance < 0) {
            return null;
        }

        int segLen = 1;
        // the delta points
        int dx = 0;
        int dy = 0;
        int index;

        if (fromStart) {
            // The loop overshoots by one step, so index is stepped back below to the end of the
            // segment where distance ran out.
            for (index = 1; distance >= 0 && index < dst.count; distance -= segLen, ++index) {
                dx = dst.xs[index] - dst.xs[index - 1];
                dy = dst.ys[index] - dst.ys[index - 1];
                segLen = FixedMath.intSqrt((dx * dx) + (dy * dy));
            }
            --index;
        } else {
            for (index = dst.count - 2; distance >= 0 && index >= 0; distance -= segLen, --index) {
                dx = dst.xs[index] - dst.xs[index + 1];
                dy = dst.ys[index] - dst.ys[index + 1];
                segLen = FixedMath.intSqrt((dx * dx) + (dy * dy));
            }

            ++index;
        }
        
        // A negative remainder is the overshoot past the segment end, so stepping back by it lands
        // on the requested point.
        if (distance < 0) {
			// Step back along the last segment by the overshoot
            dx = (dx * distance) / segLen;
            dy = (dy * distance) / segLen;
            
            pointBuffer[0] = dst.xs[index] + dx;
            pointBuffer[1] = dst.ys[index] + dy;
        } else {
            // A distance beyond the path length returns the final point in the walk direction.
            if (fromStart) {
                pointBuffer[0] = dst.xs[dst.count - 1];
                pointBuffer[1] = dst.ys[dst.count - 1];
            } else {
                pointBuffer[0] = dst.xs[0];
                pointBuffer[1] = dst.ys[0];
            }
        }
        
        return pointBuffer;
    }
}
