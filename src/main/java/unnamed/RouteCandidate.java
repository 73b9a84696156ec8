/*
 * Represents one link of a path, loaded from SessionState.routeStore, and scores how well its
 * points fit the point in SessionState.pointBuffer and the heading in SessionState.fixHeading.
 * Instances come from a free stack in SessionState.bigPool and link to each other through a
 * children array with reference counts. release returns an instance to the stack only when no
 * parent holds it. removeChild detaches a child and, once its count reaches zero, drops it from
 * SessionState.mediumPool, removes its own children recursively and releases it.
 * evaluateCandidates scores each segment, and isBetterThan scores the link's exit against a
 * following link; both keep the best result in score, bestIndex and bestTurn.
 */
package unnamed;

public class RouteCandidate {
	public NodeHeader header = new NodeHeader();

	public LinkList path = new LinkList();

	public boolean finished = false;

	/**
	 * Slots for linked candidates; create gives at least max(linkCount, 3) slots.
	 */
	public RouteCandidate children[] = null;

	/**
	 * Stays -1 until some segment within 4900 of the point is scored.
	 */
	public int score = -1;

	public int bestIndex = -1;

	/**
	 * Heading of the best segment, or the turn found by isBetterThan, which stores
	 * Integer.MIN_VALUE when no turn matched.
	 */
	public int bestTurn = Integer.MAX_VALUE;

	/**
	 * Adds 1000 to every score and enables the near bonus.
	 */
	public boolean isDestination = false;

	/**
	 * Adds SessionState.lastScore to every score.
	 */
	public boolean hasSpeedLimit = false;

	/**
	 * Starting value of the running value that evaluateCandidates advances along the link.
	 */
	public int minCost = Integer.MAX_VALUE;

	/**
	 * Number of parents holding this candidate in their children; release does nothing while it is
	 * positive.
	 */
	public byte refCount = 0;

	public int lastUpdate = 0;

	/**
	 * Total path length, set by create.
	 */
	public int linkLength = 0;

	/**
	 * Instances are only made by obtain, so every one passes through the pool.
	 */
	private RouteCandidate() {
	}

	public void clear() {
		children = null;
		header = null;
		path = null;
	}

	/**
	 * Pops the stack: the top slot is read, cleared and the top is decremented, mirroring release,
	 * which increments before storing. Slot 0 is never read because the top must be above 0.
	 */
	private static RouteCandidate obtain() {
		RouteCandidate candidate = null;
		if (SessionState.bigPoolTop > 0) {
			candidate = SessionState.bigPool[SessionState.bigPoolTop];
			SessionState.bigPool[SessionState.bigPoolTop] = null;
			SessionState.bigPoolTop--;
		} else {
			candidate = new RouteCandidate();
		}
		return candidate;
	}

	/**
	 * A result other than 1 from either routeStore call returns the instance to the pool and
	 * yields null.
	 */
	public static RouteCandidate create(int nodeId) {
		RouteCandidate candidate = obtain();
		int result = 0;
		result = SessionState.routeStore.addEntry(nodeId, candidate.header);
		if (result != 1) {
			candidate.release();
			return null;
		}
		result = 0;
		result = SessionState.routeStore.addItem(nodeId, candidate.path);
		if (result != 1) {
			candidate.release();
			return null;
		}
		// The children array is reused and cleared when it is large enough, otherwise reallocated;
		// for example, linkCount 2 gives 3 slots and linkCount 5 gives 5.
		int childCount = candidate.header.linkCount;
		if (candidate.children == null || childCount > candidate.children.length) {
			candidate.children = new RouteCandidate[Math.max(childCount, 3)];
		} else {
			for (int index = 0; index < candidate.children.length; index++)
				candidate.children[index] = null;
		}
		candidate.linkLength = GeomUtils.getPathLength(candidate.path);
		return candidate;
	}

	/**
	 * Point arrays longer than 5 are swapped for the shared LinkList.EMPTY so pooled instances do
	 * not hold large coordinate arrays.
	 */
	public void release() {
		if (refCount <= 0) {
			if (path != null && path.xs.length > 5) {
				path.xs = LinkList.EMPTY;
				path.ys = LinkList.EMPTY;
				path.count = 0;
			}
			SessionState.bigPoolTop++;
			SessionState.bigPool[SessionState.bigPoolTop] = this;
			refCount = 0;
		}
	}

	/**
	 * Returns true if a child with the same id is already present, without adding a duplicate.
	 * Returns false only when all slots are full.
	 */
	public boolean addChild(RouteCandidate child, boolean track) {
		int freeIndex = -1;
		RouteCandidate existing = null;
		for (int index = 0; index < children.length; index++) {
			existing = children[index];
			if (existing == null) {
				if (freeIndex == -1)
					freeIndex = index;
			} else if (existing.header.id == child.header.id) {
				return true;
			}
		}
		if (freeIndex == -1)
			return false;
		children[freeIndex] = child;
		child.refCount++;
		// Tracked children are pushed onto mediumPool, which removeChild searches by header id
		// when a child's count reaches zero.
		if (track) {
			SessionState.mediumPoolTop++;
			SessionState.mediumPool[SessionState.mediumPoolTop] = child;
		}
		return true;
	}

	/**
	 * Out-of-range indexes and empty slots return null. When the count reaches zero, the child's
	 * mediumPool entry is overwritten by the top entry and the stack shrinks by one.
	 */
	public RouteCandidate removeChild(int index) {
		RouteCandidate child = null;
		if (index >= 0 && index < children.length && children[index] != null) {
			child = children[index];
			children[index] = null;
			child.refCount--;
			if (child.refCount <= 0) {
				int poolIndex = 0;
				while (poolIndex <= SessionState.mediumPoolTop
						&& (SessionState.mediumPool[poolIndex] == null || SessionState.mediumPool[poolIndex].header.id != child.header.id))
					poolIndex++;
				if (poolIndex <= SessionState.mediumPoolTop) {
					SessionState.mediumPool[poolIndex] = SessionState.mediumPool[SessionState.mediumPoolTop];
					SessionState.mediumPool[SessionState.mediumPoolTop] = null;
					SessionState.mediumPoolTop--;
				}
				for (int childIndex = 0; childIndex < child.children.length; childIndex++)
					if (child.children[childIndex] != null)
						child.removeChild(childIndex);
				child.release();
			}
		}
		return child;
	}

	/**
	 * Ids are compared with their sign, so a reversed link does not match its forward id.
	 */
	public RouteCandidate getChild(int edgeId) {
		int index = 0;
		while (index < children.length
				&& (children[index] == null || children[index].header.id != edgeId))
			index++;
		if (index < children.length)
			return children[index];
		return null;
	}

	/**
	 * Scores each path segment near the current position and keeps the best one. A negative id
	 * means the edge is walked in reverse, so the running value counts down from minCost +
	 * linkLength.
	 */
	public void evaluateCandidates() {
		score = -1;
		bestIndex = -1;
		int time = minCost;
		if (header.id < 0)
			time += linkLength;
		for (int segment = 0; segment < path.count - 1; segment++) {
			int length = GeoMath.distance(path.xs[segment], path.ys[segment],
					path.xs[segment + 1], path.ys[segment + 1]);
			int nextTime;
			if (header.id > 0) {
				nextTime = time + length;
			}
			else {
				nextTime = time - length;
			}
			int distance = GeoMath.segmentDistance(
					SessionState.pointBuffer[0], SessionState.pointBuffer[1], path.xs[segment],
					path.ys[segment], path.xs[segment + 1], path.ys[segment + 1]);
			// Segments farther than 4900 from the point are not scored but still advance time.
			if (distance <= 4900) {
				int distanceScore = scoreDistance(distance);
				int heading = 0;
				if (header.id > 0) {
					heading = GeoMath.bearing(path.xs[segment], path.ys[segment],
							path.xs[segment + 1], path.ys[segment + 1]);
				} else {
					heading = GeoMath.bearing(path.xs[segment + 1], path.ys[segment + 1],
							path.xs[segment], path.ys[segment]);
				}
				int angleScore = 0;
				if (SessionState.fixHeading > -1) {
					int deviation = 0;
					deviation = GeoMath.angleDelta(heading,
							SessionState.fixHeading);
					angleScore = scoreAngle(deviation);
				}
				int destinationBonus = isDestination ? 1000 : 0;
				int speedBonus = hasSpeedLimit ? SessionState.lastScore : 0;
				int nearBonus = 0;
				// The near bonus applies when either end's running value lies in 0..pendingCount,
				// or when the product is at most 0, meaning the segment spans zero.
				if (isDestination
						&& (time >= 0 && time <= SessionState.pendingCount
								|| nextTime >= 0 && nextTime <= SessionState.pendingCount || time
								* nextTime <= 0))
					nearBonus = 10000;
				// For example, distanceScore 7500, angleScore 10000 and no bonuses give (150000 +
				// 450000) / 100 = 6000; the near bonus adds 1000.
				int total = (distanceScore * 20 + angleScore * 45 + nearBonus * 10) / 100
						+ speedBonus + destinationBonus;
				// Strict comparison, so the first of several equal-scoring segments wins.
				if (total > score) {
					score = total;
					bestIndex = segment;
					bestTurn = heading;
				}
			}
			time = nextTime;
		}
	}

	/**
	 * Stops at the first child for which isBetterThan raises the score, so later children are not
	 * checked; that call overwrites score, bestIndex and bestTurn.
	 */
	public boolean hasValidChild() {
		for (int index = 0; index < children.length; index++) {
			if (children[index] != null) {
				if (isBetterThan(children[index]))
					return true;
			}
		}
		return false;
	}

	/**
	 * Scores the link's exit point, which is the last point for a positive id and the first for a
	 * reversed one. Both this link and next need at least two points.
	 */
	public boolean isBetterThan(RouteCandidate next) {
		long distance = 0L;
		if (header.id > 0) {
			distance = GeoMath.distance(
					SessionState.pointBuffer[0], SessionState.pointBuffer[1], path.xs[path.count
							- 1], path.ys[path.count - 1]);
		} else {
			distance = GeoMath.distance(
					SessionState.pointBuffer[0], SessionState.pointBuffer[1], path.xs[0],
					path.ys[0]);
		}
		if (distance <= 4900L) {
			int distanceScore = scoreDistance((int) distance);
			int turnScore = 0;
			int turn = Integer.MIN_VALUE;
			if (SessionState.fixHeading > -1) {
				int endHeading = 0;
				if (header.id > 0) {
					endHeading = GeoMath.bearing(path.xs[path.count - 2], path.ys[path.count - 2],
							path.xs[path.count - 1], path.ys[path.count - 1]);
				} else {
					endHeading = GeoMath.bearing(path.xs[1], path.ys[1], path.xs[0],
							path.ys[0]);
				}
				int nextHeading = 0;
				if (next.header.id > 0) {
					nextHeading = GeoMath.bearing(next.path.xs[0], next.path.ys[0],
							next.path.xs[1], next.path.ys[1]);
				} else {
					nextHeading = GeoMath.bearing(next.path.xs[next.path.count - 1],
							next.path.ys[next.path.count - 1],
							next.path.xs[next.path.count - 2], next.path.ys[next.path.count - 2]);
				}
				int turnAngle = 0;
				turnAngle = GeoMath.clockwiseAngle(endHeading, nextHeading);
				// The fix heading counts as a turn only when its clockwise angle to nextHeading
				// falls on the same side as turnAngle (smaller for turns under 180, larger
				// otherwise); only then is turnScore 9850.
				if (turnAngle < 180) {
					if (GeoMath.clockwiseAngle(
							SessionState.fixHeading, nextHeading) < turnAngle) {
						turn = SessionState.fixHeading;
					}
				} else if (GeoMath.clockwiseAngle(
						SessionState.fixHeading, nextHeading) > turnAngle) {
					turn = SessionState.fixHeading;
				}
				if (turn != Integer.MIN_VALUE)
					turnScore = 9850;
			}
			int destinationBonus = isDestination ? 1000 : 0;
			int speedBonus = hasSpeedLimit ? SessionState.lastScore : 0;
			int nearBonus = 0;
			// Unlike evaluateCandidates, this uses the value at the end of the whole link, minCost
			// + linkLength.
			if (isDestination)
				if (minCost + linkLength <= SessionState.pendingCount)
					nearBonus = 10000;
			int total = (distanceScore * 20 + turnScore * 45 + nearBonus * 10) / 100
					+ speedBonus + destinationBonus;
			if (total > score) {
				score = total;
				// Points at the segment that ends at the exit point: count-2 going forward, 0 when
				// reversed.
				bestIndex = (header.id > 0) ? path.count - 2 : 0;
				bestTurn = turn;
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear falloff, e.g. distance 250 with maxDistance 1000 gives 7500. SessionState.level
	 * must be positive.
	 */
	public int scoreDistance(int distance) {
		if (distance >= SessionState.level)
			return 0;
		return 10000 - (distance * 10000) / SessionState.level;
	}

	/**
	 * A squared quadratic falloff: angle 30 gives linear 10000 - 2500 = 7500 and returns 5625, and
	 * angles of 60 or more give 0.
	 */
	public int scoreAngle(int angle) {
		if (angle >= 60)
			return 0;
		int linear = 10000 - (angle * angle * 10000) / 3600;
		return linear * linear / 10000;
	}
}
