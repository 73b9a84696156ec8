/*
 * Matches each incoming GPS fix against the links of the route held in SessionState.routeStore and
 * fills an LcResult with a status, link, snapped position, heading, velocity and distance or time
 * details. matchFix is the entry point. It first filters the fix (plausibility, weak-fix count,
 * stationary hysteresis). When the filtered status is 1 and the vehicle is not held,
 * computePosition recovers, expands, scores and picks candidate links; for any other status,
 * advanceOnRoute dead-reckons along the previous best link. Candidates live in the small and
 * medium pools of SessionState, together with most counters and flags, so calls share that static
 * state. initRoute must run before matching produces anything but status 7, and releaseRoute
 * undoes it.
 */
package unnamed;

/**
 * Matches GPS fixes to links of the route in SessionState.routeStore; the status codes set here are 7
 * not initialised, 5 tracking lost, 3 research needed, 2 no match, 1 matched, 4 dead-reckoned and
 * 6 no fix with no advance possible.
 */
public class LocationCalculator implements PositionMatcher {

    /**
     * Candidate chosen for the current fix; matchFix sets it to null once initialisation is
     * confirmed, so each fix chooses afresh, and it becomes previousBest at the end of the call.
     */
    private RouteCandidate bestCandidate = null;
    /**
     * Highest-scoring candidate once the lastScore bonus is taken off candidates that carry
     * hasSpeedLimit; updateStability compares it with bestCandidate.
     */
    private RouteCandidate bestAlternate = null;
    /**
     * Best candidate of the previous processed fix; when null, computePosition rebuilds candidates
     * from the map, and advanceOnRoute walks forward from it.
     */
    private RouteCandidate previousBest = null;
    /**
     * Copy of the last result that went through the full path in matchFix; allocated lazily on the
     * first such fix.
     */
    private LcResult previousResult = null;
    /**
     * Reusable header filled by routeStore.addEntry; several methods overwrite it, so its contents
     * are only meaningful right after the call that loaded it.
     */
    private NodeHeader searchCursor = null;
    /**
     * Reusable polyline filled by routeStore.addItem and overwritten by many methods in turn.
     */
    private LinkList scratchPolyline = null;
    /**
     * Output of the snap calls: index 0 and 1 are x and y, index 2 is the distance along the link.
     */
    private int[] projection = null;
    /**
     * Incremented once per matched fix and stamped into RouteCandidate.lastUpdate, so propagate
     * visits each candidate at most once per fix.
     */
    private int updateCount = 0;
    /**
     * Cleared whenever candidate creation, recovery or the map search fails; a false value ends
     * the fix with status 5.
     */
    private boolean trackingValid = true;
    /**
     * Set at the end of initRoute and cleared first in releaseRoute; while false, matchFix stops
     * with status 7 after its fix bookkeeping.
     */
    private boolean initialized = false;
    /**
     * Holds the path id of the last chosen candidate; tryRecoverSegments compares routeStore's
     * capacity with this value plus 50.
     */
    private int baselineTime = 0;

    // accumulated GPS-to-map offset (exponentially smoothed over 8 samples)
    private int offsetX = 0;
    /**
     * Companion of offsetX for the y axis, with the same smoothing and the same ±105 reset.
     */
    private int offsetY = 0;
    /**
     * Raw difference of the latest sample before smoothing; kept as a field but only read inside
     * updateOffset.
     */
    private int deltaX;
    private int deltaY;
    private int[] calcBuffer = new int[2];  // reusable projection buffer
    private int lastIndex = -1;            // unused
    private int cachedSegmentId = -1;      // unused
    private int spareCounter = 0;          // unused
    private int fixStreak = 0;
    private int spareFlag = 0;             // unused
    private int spareLimit = 1;            // unused
    private int spareValue = 0;            // unused
    private byte lastState = 1;            // last reported status

    /** sets the track reference used for route queries */
    public void setRouteStore(RouteStore track) {
        // Stored statically so SessionState and all methods here see the same store; releaseRoute
        // synchronizes on it, so it must be set before releaseRoute is called.
        SessionState.routeStore = track;
    }

    /** initializes the calculator for a new route with search parameters */
    public void initRoute(int originLat, int originLon, int maxRadius, int startMaxDist, int minDestDist, boolean noGps) {
        // Re-initialising releases the previous route first, so its pools and tracking state are
        // not carried over.
        if (initialized) {
            releaseRoute();
        }
        searchCursor = new NodeHeader();
        scratchPolyline = new LinkList();
        projection = new int[3];
        calcBuffer = new int[2];
        // The pools must exist before any candidate is created or added during matching.
        SessionState.allocatePools();
        SessionState.maxRouteDistance = maxRadius;
        // Radii are stored squared so they can be compared with squaredDistance results without a
        // square root, e.g. startMaxDist 30 gives 900.
        SessionState.originRadiusSq = startMaxDist * startMaxDist;
        SessionState.destinationRadiusSq = minDestDist * minDestDist;
        // Integer.MIN_VALUE in either coordinate, or noGps, means there is no usable origin;
        // complete then stays false, so checkStartup and dropFarCandidate skip their origin
        // checks.
        if (originLat == Integer.MIN_VALUE || originLon == Integer.MIN_VALUE || noGps) {
            SessionState.complete = false;
        } else {
            SessionState.complete = true;
            try {
                // On a projection failure the error is only logged, and complete stays true with
                // whatever routeOrigin already held.
                GeomUtils.toMeters(originLat, originLon, SessionState.routeOrigin);
            } catch (Exception e) {
                Log.error((Object) new StringBuffer().append("error projecting GPS origin lat/long: ").append(e).toString());
            }
        }
        // Clears the cached route start and end points so needsResearch computes them again for
        // the new route.
        SessionState.offsets = null;
        SessionState.sizes = null;
        resetOffset();
        // Set last, so a matchFix call never sees a half-built state with initialized true.
        initialized = true;
    }

    /** releases all resources and resets tracking state for a new session */
    public void releaseRoute() {
        // The lock on routeStore keeps the release from interleaving with other code that holds
        // the same lock.
        synchronized (SessionState.routeStore) {
            // Cleared first so matchFix returns 7 and never reaches the buffers nulled below;
            // initRoute allocates them again.
            initialized = false;
            SessionState.releaseActivePools();
            SessionState.resetState();
            previousBest = null;
            previousResult = null;
            calcBuffer = null;
            bestAlternate = null;
            projection = null;
            bestCandidate = null;
            searchCursor = null;
            scratchPolyline = null;
            baselineTime = 0;
            resetOffset();
        }
    }

    /** updates the GPS-to-map offset via exponential moving average */
    private void updateOffset(LcResult gpsPacket) {
        // The offset is only learned while SessionState.paused is set; otherwise it stays as it
        // was.
        if (SessionState.paused) {
            try {
                // Projects the raw fix without any offset, so the difference below is the raw
                // position minus the reported result position.
                GeomUtils.toMeters(SessionState.latestFix.latitudeE6, SessionState.latestFix.longitudeE6, calcBuffer);
            } catch (Exception e) {
                Log.error((Object) new StringBuffer().append("LC calcDiff ").append(e.getMessage()).toString());
            }
            deltaX = calcBuffer[0] - gpsPacket.xPosition;
            deltaY = calcBuffer[1] - gpsPacket.yPosition;
            // Exponential average with weight 7/8 on the old value and integer truncation, e.g.
            // offset 0 and delta 40 give 5, then another 40 gives (35 + 40) / 8 = 9.
            offsetX = (7 * offsetX + deltaX) / 8;
            offsetY = (7 * offsetY + deltaY) / 8;
            // Once either component drifts beyond ±105 the offset is zeroed rather than clamped.
            if (offsetX > 105 || offsetY > 105 || offsetX < -105 || offsetY < -105) {
                resetOffset();
            }
        }
    }

    /** resets the GPS-to-map offset to zero */
    private void resetOffset() {
        offsetX = 0;
        offsetY = 0;
    }

    /** applies the accumulated GPS-to-map offset to a position */
    private void applyOffset(int[] position) {
        // Subtracting the learned offset shifts the projected fix toward where earlier results
        // were placed; nothing changes while paused is false.
        if (SessionState.paused) {
            position[0] -= offsetX;
            position[1] -= offsetY;
        }
    }

    /** processes a GPS fix, fills in the calculated position and returns the resulting status */
    public int matchFix(GpsFix gpsPacket, LcResult lcPacket) {
        // Measured before latestFix is overwritten, so this is the gap since the previous fix; it
        // is never below 1000, which keeps the divisions by fixInterval later on from seeing zero.
        SessionState.fixInterval = timeBetween(SessionState.latestFix, gpsPacket);
        // From here on only latestFix is edited; gpsPacket keeps the raw values, and
        // computePosition later reads its groundSpeed.
        SessionState.latestFix.copyFrom(gpsPacket);
        // Raw statuses 6 and 5 become 3, which none of the status-1 checks below accept, so such a
        // fix goes to the fallback path.
        if (gpsPacket.fixStatus == 6 || gpsPacket.fixStatus == 5) {
            SessionState.latestFix.fixStatus = 3;
            Log.info((Object) new StringBuffer().append("LC.filter: gpsPacket.m_status = ").append(gpsPacket.fixStatus).append(", changing it to GPS_NOT_RELIABLE").toString());
        }
        // The plausibility check needs both this raw fix and the last accepted fix at status 1;
        // failing it demotes the fix to 3.
        if (gpsPacket.fixStatus == 1 && SessionState.acceptedFix.fixStatus == 1 && !isPlausibleFix(SessionState.acceptedFix, SessionState.latestFix)) {
            SessionState.latestFix.fixStatus = 3;
        }
        // Counts consecutive fixes with raw status 0 or 2; any other status restarts the count,
        // which advanceOnRoute checks.
        if (gpsPacket.fixStatus == 0 || gpsPacket.fixStatus == 2) {
            SessionState.weakFixCount++;
        } else {
            SessionState.weakFixCount = 0;
        }
        // The stationary check and the update of acceptedFix run only for fixes still at status 1
        // after filtering, or once fixStreak reaches 2.
        if (SessionState.latestFix.fixStatus == 1 || fixStreak >= 2) {
            SessionState.dirty = isFixAcceptable();
            if (SessionState.dirty) {
                // Zeroing groundSpeed also makes updateFixQuality set the speed to 0.
                SessionState.latestFix.groundSpeed = 0;
                SessionState.fixSpeed = 0;
                // While stationary, the position and course are frozen at the last accepted fix so
                // jitter does not move the result; without a usable accepted fix the course is
                // marked unknown with Integer.MIN_VALUE.
                if (SessionState.acceptedFix.fixStatus == 1 || SessionState.latestFix.fixStatus == 4) {
                    SessionState.latestFix.latitudeE6 = SessionState.acceptedFix.latitudeE6;
                    SessionState.latestFix.longitudeE6 = SessionState.acceptedFix.longitudeE6;
                    SessionState.latestFix.course = SessionState.acceptedFix.course;
                } else {
                    SessionState.latestFix.course = Integer.MIN_VALUE;
                }
            }
            // acceptedFix is updated only here, so it holds the last fix that passed the check
            // above.
            SessionState.acceptedFix.copyFrom(SessionState.latestFix);
        }
        // Runs after filtering, so fixHeading and fixSpeed reflect the demoted status and the
        // zeroed groundSpeed.
        updateFixQuality();
        // Fix bookkeeping runs before this check, so it stays current even before initRoute.
        if (!initialized) {
            lcPacket.status = 7;
            return 7;
        }
        boolean allowHold = false;
        trackingValid = true;
        // Cleared before either path, so a fix that matches nothing leaves previousBest null and
        // triggers recovery on the next fix.
        bestCandidate = null;
        // pointBuffer now holds the fix in meters minus the learned offset; every distance test in
        // the matching code measures from it.
        projectOrigin();
        if (SessionState.latestFix.fixStatus == 1) {
            // When stationary after a usable result, the previous result is repeated with zero
            // velocity and returned early, so previousResult, previousBest and fillDetails are all
            // left as they were.
            if (SessionState.dirty && previousResult != null && previousResult.status != 6 && previousResult.status != 7 && previousResult.status != 5) {
                lcPacket.copyFrom(previousResult);
                lcPacket.velocity = 0;
                updateOffset(lcPacket);
                return lcPacket.status;
            }
            computePosition(lcPacket, gpsPacket);
        } else {
            // allowHold lets advanceOnRoute wait at a link end for up to two fixes; it is granted
            // for slow status-4 fixes once fixStreak reaches 2, and for statuses 0 and 2.
            if (SessionState.latestFix.fixStatus == 4 && fixStreak >= 2 && SessionState.fixSpeed < 100) {
                allowHold = true;
            } else if (SessionState.latestFix.fixStatus == 0 || SessionState.latestFix.fixStatus == 2) {
                allowHold = true;
            }
            applyFallback(lcPacket, allowHold);
        }
        fillDetails(lcPacket);
        // Stored even when null, so losing the match here forces tryRecoverSegments on the next
        // fix.
        previousBest = bestCandidate;
        if (bestCandidate != null) {
            baselineTime = bestCandidate.path.id;
        }
        if (previousResult == null) {
            previousResult = new LcResult();
        }
        // Copied into a field-owned object, so later changes to the caller's lcPacket do not
        // affect the reference result.
        previousResult.copyFrom(lcPacket);
        updateOffset(lcPacket);
        lastState = lcPacket.status;
        return lcPacket.status;
    }

    /** computes the position by matching GPS fix to the active route */
    private void computePosition(LcResult result, GpsFix fix) {
        // Sets SessionState.level from the satellite count before any candidate is scored.
        updateSearchRadius();
        // Must run after projectOrigin, since it measures from pointBuffer, and before
        // dropFarCandidate, which reads the complete flag it updates.
        checkStartup();
        // The raw packet's speed, not the filtered one, bounds how far propagate searches past far
        // links, e.g. groundSpeed 250 gives cursor 25.
        SessionState.cursor = fix.groundSpeed / 10;
        // With no previous best, the offset is dropped and pointBuffer is reprojected without it,
        // so recovery searches around the raw fix.
        if (previousBest == null) {
            try {
                resetOffset();
                GeomUtils.toMeters(SessionState.latestFix.latitudeE6, SessionState.latestFix.longitudeE6, SessionState.pointBuffer);
            } catch (Exception e) {
                Log.error((Object) new StringBuffer().append("LC calcDiff ").append(e.getMessage()).toString());
            }
            // A failed recovery leaves trackingValid false, so every step below is skipped and the
            // status becomes 5.
            trackingValid = tryRecoverSegments();
        }
        if (trackingValid) {
            // Incremented before refreshCandidates, so propagate's lastUpdate guard lets each
            // candidate be visited once in this fix.
            updateCount++;
            // Every pooled candidate loses its flags and cost first, so only the chain seeded from
            // previousBest carries them in this fix.
            resetCandidates();
            if (previousBest != null) {
                // The previous best is the seed of this fix; setting both flags lets propagate
                // pass them on to its successors.
                previousBest.isDestination = true;
                previousBest.hasSpeedLimit = true;
                // Seeding the previous best with minCost = -distanceOnLink makes each successor's
                // minCost (minCost + linkLength) the part of that link still ahead, e.g. linkLength
                // 120 and distanceOnLink 45 give a successor 75.
                previousBest.minCost = -previousResult.distanceOnLink;
            }
            // Candidate creation inside propagate can fail and clear trackingValid, which is why
            // it is checked again before scoring.
            refreshCandidates();
            if (trackingValid) {
                // The steps run in order: score and pick, drop a weak pick near the origin, prefer
                // the previous chain, then adjust the stability bonus for the final pick.
                updateBestSegments();
                dropFarCandidate();
                switchBetterCandidate();
                updateStability();
            }
        }
        if (trackingValid) {
            // Stored statically, so needsResearch on the next fix can see that research was
            // already under way.
            SessionState.researchNeeded = needsResearch();
            // A new search runs when research is needed, the best link's header is not drivable, or
            // nothing matched.
            if (SessionState.researchNeeded || (bestCandidate != null && !bestCandidate.header.drivable) || bestCandidate == null) {
                // verifyFix fills nearestLink, distance and limits, which fillDetails uses for
                // statuses 2 and 3; if it fails, the status becomes 5.
                trackingValid = verifyFix();
            } else {
                // A normal match clears ready, so the next search starts again around the
                // raw position with the wide radius.
                SessionState.ready = false;
            }
        }
        // Precedence is lost tracking (5), then research (3), then a match (1), and otherwise no
        // match (2).
        if (!trackingValid) {
            result.status = 5;
        } else if (SessionState.researchNeeded) {
            result.status = 3;
        } else if (bestCandidate != null) {
            result.status = 1;
        } else {
            result.status = 2;
        }
        if (bestCandidate != null) {
            result.linkId = bestCandidate.header.id;
            result.heading = bestCandidate.bestTurn;
            // The sign of id sets the travel direction for the snap; projection[2] is the
            // distance along the link.
            GeomUtils.snapToPathSegment(SessionState.pointBuffer[0], SessionState.pointBuffer[1], bestCandidate.path, bestCandidate.bestIndex, bestCandidate.header.id > 0, projection);
            result.xPosition = projection[0];
            result.yPosition = projection[1];
            result.distanceOnLink = projection[2];
            // Velocity is derived from progress along the same link, e.g. 12 further over a
            // fixInterval of 2000 gives 12 * 10000 / 2000 = 60.
            if (previousBest != null && previousResult != null && bestCandidate.header.id == previousBest.header.id && result.distanceOnLink > previousResult.distanceOnLink) {
                result.velocity = (result.distanceOnLink - previousResult.distanceOnLink) * 10000 / SessionState.fixInterval;
            } else {
                // A link change or a step backwards falls back to the fix speed.
                result.velocity = SessionState.fixSpeed;
            }
        } else {
            // Unmatched results report link 0, the offset-adjusted fix position and distanceOnLink
            // -1.
            result.linkId = 0;
            result.heading = SessionState.fixHeading;
            result.velocity = SessionState.fixSpeed;
            result.xPosition = SessionState.pointBuffer[0];
            result.yPosition = SessionState.pointBuffer[1];
            result.distanceOnLink = -1;
        }
    }

    /** checks whether the route, walked link by link from the current offset, passes within the radius of a position */
    private boolean hasRouteWithin(int x, int y, int radius) {
        boolean matchFound = false;
        long radiusSqLong = radius * radius;
        long minDistSq = Long.MAX_VALUE;
        int bestIdx = -1;
        // Walks the route from its start link, following each header's preferredLink until
        // addEntry no longer returns 1.
        int offset = SessionState.routeStore.getStartLink();
        int[] keys = SessionState.routeStore.getDestinationLinks();
        int forwardKey, reverseKey;
        // A route has one or two destination keys; with only one, both names hold it.
        if (keys.length > 1) {
            forwardKey = keys[0];
            reverseKey = keys[1];
        } else {
            forwardKey = reverseKey = keys[0];
        }
        // The polyline of the start link is loaded before the loop; each later pass loads the next
        // link at its end.
        SessionState.routeStore.addItem(offset, scratchPolyline);
        int addEntryResult = SessionState.routeStore.addEntry(offset, searchCursor);
        int idx = 0;
        long dist = 0L;
        int key = 0;
        boolean keyReached = false;
        for (; addEntryResult == 1; addEntryResult = SessionState.routeStore.addEntry(key, searchCursor)) {
            // minDistSq is never reset, so it is the closest point over every link walked so far,
            // and bestIdx is the link count at which it was found.
            for (int i = 0; i < scratchPolyline.count; i++) {
                dist = GeoMath.squaredDistance(x, y, scratchPolyline.xs[i], scratchPolyline.ys[i]);
                if (dist < minDistSq) {
                    minDistSq = dist;
                    bestIdx = idx;
                }
            }
            // The walk stops as soon as any point lies strictly inside the radius.
            if (minDistSq < radiusSqLong) {
                matchFound = true;
                break;
            }
            key = searchCursor.preferredLink;
            // Notes that the walk passed a destination link, which blocks the near-the-end
            // acceptance below.
            if (key == forwardKey || key == reverseKey) {
                keyReached = true;
            }
            SessionState.routeStore.addItem(key, scratchPolyline);
            idx++;
        }
        // closest point lies among the last links walked and the route keys were never reached
        if (!matchFound && bestIdx >= idx - 50 && !keyReached) {
            matchFound = true;
        }
        return matchFound;
    }

    /** marks the result as unmatched when advancing along the route fails */
    private void applyFallback(LcResult result, boolean allowHold) {
        // On success advanceOnRoute has already set status 4; on failure the status tells a
        // still-valid track (6) from a lost one (5).
        if (!advanceOnRoute(result, allowHold)) {
            if (trackingValid) {
                result.status = 6;
            } else {
                result.status = 5;
            }
        }
    }

    /** projects the current fix into meter coordinates and applies the offset */
    private void projectOrigin() {
        try {
            GeomUtils.toMeters(SessionState.latestFix.latitudeE6, SessionState.latestFix.longitudeE6, SessionState.pointBuffer);
            applyOffset(SessionState.pointBuffer);
        } catch (Exception e) {
            Log.error((Object) new StringBuffer().append("LC calcDiff ").append(e.getMessage()).toString());
        }
    }

    /** updates heading and speed fields from the current GPS fix */
    private void updateFixQuality() {
        // Only status-1 fixes change heading and speed; other fixes keep the previous values.
        if (SessionState.latestFix.fixStatus == 1) {
            SessionState.locked = isMoving(SessionState.latestFix);
            // The heading is taken only while moving and when the course is known, so creeping
            // fixes keep the last heading.
            if (SessionState.locked && SessionState.latestFix.course != Integer.MIN_VALUE) {
                SessionState.fixHeading = SessionState.latestFix.course;
            }
            // Becomes 0 for a stationary fix, because matchFix zeroed groundSpeed first.
            SessionState.fixSpeed = SessionState.latestFix.groundSpeed;
        }
    }

    /** returns the time delta between two GPS fixes in milliseconds, minimum 1000ms */
    private int timeBetween(GpsFix before, GpsFix after) {
        int delta = 0;
        if (before != null) {
            // Uses gpsTime (GPS time) differences unless this fix has version 0 or either fix lacks a
            // gpsTime, in which case wall-clock timestamps are used.
            if (after.fixStatus == 0 || before.gpsTime < 0 || after.gpsTime < 0) {
                delta = (int) (after.receivedAt - before.receivedAt);
            } else {
                delta = after.gpsTime - before.gpsTime;
            }
        } else {
            delta = 1000;
        }
        // Duplicate or out-of-order timestamps give 0 or less, which is raised to 1000 like any
        // short gap.
        if (delta < 1000) {
            delta = 1000;
        }
        return delta;
    }

    /** returns true if the fix indicates the vehicle is moving */
    private boolean isMoving(GpsFix gpsPacket) {
        // Uses the same threshold of 23 as the upper bound in isFixAcceptable.
        return gpsPacket.groundSpeed >= 23;
    }

    /** returns true if the fix ratios are within plausible movement bounds */
    private boolean isPlausibleFix(GpsFix before, GpsFix after) {
        boolean success = true;
        // A new fix without a course is rejected outright.
        if (after.course == Integer.MIN_VALUE) {
            success = false;
        } else if (before.course == Integer.MIN_VALUE || before.groundSpeed < 0) {
        } else {
            int timeDiff = timeBetween(before, after);
            // timeBetween never returns below 1000, so this test always passes here.
            if (timeDiff != 0) {
                int deltaRatio = headingDelta(timeDiff, before.course, after.course);
                int accelRatio = speedRatio(timeDiff, before.groundSpeed, after.groundSpeed);
                // Rejects more than 30 degrees or 55 speed units of change per second, e.g. a 90
                // degree turn over 2000 ms gives 45.
                if (deltaRatio > 30 || accelRatio > 55) {
                    success = false;
                }
            }
        }
        return success;
    }

    /** returns absolute speed change per second */
    private int speedRatio(int timeDiff, int oldSpeed, int newSpeed) {
        // Speed change scaled to one second, e.g. 100 to 200 over 2000 ms gives 50; the sign is
        // dropped below.
        int msSpeed = (newSpeed - oldSpeed) * 1000 / timeDiff;
        if (msSpeed < 0) {
            msSpeed = -msSpeed;
        }
        return msSpeed;
    }

    /** returns heading change per second */
    private int headingDelta(int timeDiff, int oldHeading, int newHeading) {
        // Courses assumed in 0..359 give a difference in (-360, 360); the loop brings it into [0,
        // 360).
        int msHeading = newHeading - oldHeading;
        for (; msHeading < 0; msHeading += 360) {
        }
        // Folds to the shorter turn, e.g. 350 to 10 gives -340, then 20.
        if (msHeading > 180) {
            msHeading = 360 - msHeading;
        }
        // Scaled to one second, e.g. 20 degrees over 2000 ms gives 10.
        return msHeading * 1000 / timeDiff;
    }

    /** returns whether the current fix is acceptable for route matching */
    private boolean isFixAcceptable() {
        // Hysteresis: an acceptable state lasts until groundSpeed exceeds 23, and a rejected one
        // changes only below 9; e.g. 15 keeps whichever state held before.
        if (SessionState.dirty) {
            if (SessionState.latestFix.groundSpeed > 23) {
                return false;
            }
            return true;
        }
        if (SessionState.latestFix.groundSpeed < 9) {
            return true;
        }
        return false;
    }

    /** collects candidate links around the current position after tracking was lost */
    private boolean tryRecoverSegments() {
        boolean success = false;
        // Recovery fails, with tracking lost, while the store is not full and its capacity is
        // below baselineTime + 50.
        if (!SessionState.routeStore.isFull() && SessionState.routeStore.getCapacity() < baselineTime + 50) {
            return false;
        }
        // The search starts 50 ids before the previous link's magnitude, floored at 0, e.g. linkId
        // -300 gives 250 and linkId 30 gives 0.
        int dist = previousResult == null ? 0 : previousResult.linkId;
        if (dist < 0) {
            dist = -dist - 50;
        } else if (dist > 0) {
            dist -= 50;
        }
        if (dist < 0) {
            dist = 0;
        }
        SessionState.releaseActivePools();
        // The search box is 140 by 140 around the position, matching the 70 used by the nearness
        // tests.
        int xStart = SessionState.pointBuffer[0] - 70;
        int yStart = SessionState.pointBuffer[1] - 70;
        int xEnd = xStart + 140;
        int yEnd = yStart + 140;
        int origDist = dist;
        int segIdx = GeomUtils.findFirstPathInBox(dist, xStart, yStart, xEnd, yEnd);
        // If the search from the previous link's area finds nothing, it is repeated from 0, which
        // is what segIdx holds at this point.
        if (segIdx == 0 && origDist > 0) {
            segIdx = GeomUtils.findFirstPathInBox(segIdx, xStart, yStart, xEnd, yEnd);
        }
        // When no path is found at all, the method returns true with empty pools, so matching goes
        // on and ends with no best candidate.
        if (segIdx > 0) {
            // At most the index range segIdx to segIdx + 100 is examined.
            int[] segIndexes = GeomUtils.getPathIndicesInBox(xStart, yStart, xEnd, yEnd, segIdx, segIdx + 100);
            LinkList location = new LinkList();
            if (segIndexes.length > 0) {
                int[] candidates;
                if (segIndexes.length > 5) {
                    // keep only the five links closest to the position
                    int[] distances = new int[segIndexes.length];
                    for (int i = 0; i < segIndexes.length; i++) {
                        // Any link that fails to load abandons recovery and loses tracking.
                        if (SessionState.routeStore.addItem(segIndexes[i], location) != 1) {
                            return false;
                        }
                        distances[i] = GeomUtils.distanceToPath(location, SessionState.pointBuffer[0], SessionState.pointBuffer[1]);
                    }
                    candidates = new int[5];
                    // Five passes of a linear minimum, each marking its pick with
                    // Integer.MAX_VALUE, give the five nearest links in nearest-first order.
                    for (int i = 0; i < candidates.length; i++) {
                        int min = Integer.MAX_VALUE;
                        int minIdx = -1;
                        for (int j = 0; j < distances.length; j++) {
                            if (distances[j] < min) {
                                min = distances[j];
                                minIdx = j;
                            }
                        }
                        if (minIdx != -1) {
                            candidates[i] = segIndexes[minIdx];
                            distances[minIdx] = Integer.MAX_VALUE;
                        }
                    }
                } else {
                    candidates = segIndexes;
                }
                Log.info((Object) new StringBuffer().append("LC.reset: clipping found ").append(segIndexes.length).append(" segments, using ").append(candidates.length).append(" of them").toString());
                for (int i = 0; i < candidates.length; i++) {
                    RouteCandidate candidate = RouteCandidate.create(candidates[i]);
                    if (candidate != null && candidate.header.drivable) {
                        addCandidate(candidate);
                        success = true;
                    }
                    // Each link is tried in both directions, and only headers with drivable set are
                    // kept.
                    candidate = RouteCandidate.create(-candidates[i]);
                    if (candidate != null && candidate.header.drivable) {
                        addCandidate(candidate);
                        success = true;
                    }
                }
            }
            // true only when at least one drivable direction was added to the pool.
            return success;
        }
        return true;
    }

    /** removes distant candidates from the active pool and expands near ones */
    private void refreshCandidates() {
        // Far candidates are propagated before removal so near successors can take their place; i
        // is re-checked because removal moves the top entry into slot i.
        for (int i = 0; i <= SessionState.smallPoolTop; i++) {
            if (SessionState.smallPool[i] != null) {
                if (isNearPolyline(SessionState.smallPool[i].path)) {
                    propagate(SessionState.smallPool[i], true, 0);
                } else {
                    propagate(SessionState.smallPool[i], false, 0);
                    removeCandidate(i);
                    i--;
                }
            }
        }
    }

    /**
     * Recursively walks the successor graph of a candidate. For a near candidate it expands
     * successors once the position reaches the link end; for a far one it searches onward, up to
     * cursor in accumulated link length, for successors near the position and adds them to the
     * pool. Flags and minCost flow from parent to child on the way.
     */
    private void propagate(RouteCandidate candidate, boolean isNear, int distance) {
        // The per-fix stamp stops cycles and repeat visits through shared children.
        if (candidate.lastUpdate == updateCount) return;
        candidate.lastUpdate = updateCount;

        if (isNear) {
            // Successors are expanded only when the position is within 70 of the end the vehicle
            // travels toward.
            if (isNearSegmentEnd(candidate)) {
                for (int i = 0; i < candidate.header.linkCount; i++) {
                    if (candidate.header.linkOpen[i]) {
                        RouteCandidate child = null;
                        // A finished candidate reuses its existing child and only improves the
                        // child's flags and minCost.
                        if (candidate.finished && (child = candidate.getChild(candidate.header.links[i])) != null) {
                            child.isDestination = child.isDestination || candidate.isDestination;
                            child.hasSpeedLimit = child.hasSpeedLimit || (candidate.hasSpeedLimit && child.header.id == candidate.header.preferredLink);
                            int cost = candidate.minCost + candidate.linkLength;
                            if (candidate.isDestination && cost < child.minCost) child.minCost = cost;
                            propagate(child, true, 0);
                        } else if ((child = SessionState.findCandidate(candidate.header.links[i])) == null) {
                            child = RouteCandidate.create(candidate.header.links[i]);
                            // A failed create aborts the whole expansion and marks tracking lost.
                            if (child == null) {
                                trackingValid = false;
                                return;
                            }
                            candidate.addChild(child, true);
                            child.isDestination = candidate.isDestination;
                            child.hasSpeedLimit = candidate.hasSpeedLimit && child.header.id == candidate.header.preferredLink;
                            if (candidate.isDestination) child.minCost = candidate.minCost + candidate.linkLength;
                            propagate(child, true, 0);
                        } else {
                            // Cost from an existing child is lowered only along the parent's
                            // preferredLink, and only when the parent carries hasSpeedLimit.
                            candidate.addChild(child, false);
                            int cost = candidate.minCost + candidate.linkLength;
                            if (candidate.hasSpeedLimit && child.header.id == candidate.header.preferredLink && cost < child.minCost) {
                                updateCost(child, cost);
                            }
                        }
                    }
                }
                // Marked finished so later fixes reuse the children instead of recreating them.
                candidate.finished = true;
            } else if (candidate.finished) {
                for (int i = 0; i < candidate.children.length; i++) {
                    RouteCandidate child = candidate.children[i];
                    if (child != null) {
                        if (isNearPolyline(child.path)) {
                            propagate(child, true, 0);
                        } else {
                            propagate(child, false, 0);
                            candidate.removeChild(i);
                        }
                    }
                }
            }
        } else {
            // A finished far candidate hands its flags on to every child before deciding whether
            // each is near.
            if (candidate.finished) {
                for (int i = 0; i < candidate.children.length; i++) {
                    RouteCandidate child = candidate.children[i];
                    if (child != null) {
                        child.isDestination = child.isDestination || candidate.isDestination;
                        child.hasSpeedLimit = child.hasSpeedLimit || (candidate.hasSpeedLimit && child.header.id == candidate.header.preferredLink);
                        // A far finished candidate hands off near children to the active pool and
                        // keeps searching past far ones, adding each link's linkLength to the
                        // distance covered.
                        if (isNearPolyline(child.path)) {
                            addCandidate(child);
                            propagate(child, true, 0);
                        } else {
                            // Far children are searched further with their linkLength added to the
                            // distance covered.
                            propagate(child, false, distance + child.linkLength);
                            candidate.removeChild(i);
                        }
                    }
                }
            } else {
                // Unfinished far candidate: each open link is looked up or created and tested for
                // nearness.
                for (int i = 0; i < candidate.header.linkCount; i++) {
                    if (candidate.header.linkOpen[i]) {
                        RouteCandidate child = SessionState.findCandidate(candidate.header.links[i]);
                        // Create failures are skipped here and do not lose tracking, unlike the
                        // near case.
                        if (child == null) {
                            child = RouteCandidate.create(candidate.header.links[i]);
                            if (child == null) {
                                continue;
                            }
                        }
                        if (isNearPolyline(child.path)) {
                            addCandidate(child);
                            child.isDestination = candidate.isDestination;
                            child.hasSpeedLimit = candidate.hasSpeedLimit && child.header.id == candidate.header.preferredLink;
                            int cost = candidate.minCost + candidate.linkLength;
                            if (candidate.isDestination && cost < child.minCost) child.minCost = cost;
                            propagate(child, true, 0);
                        } else if (distance < SessionState.cursor) {
                            int newDist = distance + child.linkLength;
                            child.isDestination = candidate.isDestination;
                            child.hasSpeedLimit = candidate.hasSpeedLimit && child.header.id == candidate.header.preferredLink;
                            int cost = candidate.minCost + candidate.linkLength;
                            if (candidate.isDestination && cost < child.minCost) child.minCost = cost;
                            propagate(child, false, newDist);
                        }
                        // release is called for every child visited in this branch, whether or not
                        // it was added to the pool.
                        child.release();
                    }
                }
            }
        }
    }

    /** evaluates all active candidates and selects the best scoring one */
    private void updateBestSegments() {
        // Expected distance over the interval plus 10, set before evaluateCandidates runs, e.g.
        // fixSpeed 150 over 2000 ms gives 30 + 10 = 40.
        SessionState.pendingCount = SessionState.fixSpeed * SessionState.fixInterval / 10000 + 10;
        bestCandidate = null;
        // A candidate needs a score above 1000 to be chosen; if none has one, bestCandidate stays
        // null and the search path follows.
        int bestScore = 1000;
        int bestStableScore = 1000;
        int currentStableScore = 0;
        for (int i = 0; i <= SessionState.smallPoolTop; i++) {
            SessionState.smallPool[i].evaluateCandidates();
            if (SessionState.smallPool[i].score > bestScore) {
                bestScore = SessionState.smallPool[i].score;
                bestCandidate = SessionState.smallPool[i];
            }
            // lastScore comes from updateStability on the previous fix, so this ranking removes
            // the bonus that candidates with hasSpeedLimit carry.
            currentStableScore = SessionState.smallPool[i].score - (SessionState.smallPool[i].hasSpeedLimit ? SessionState.lastScore : 0);
            if (currentStableScore > bestStableScore) {
                bestStableScore = currentStableScore;
                bestAlternate = SessionState.smallPool[i];
            }
        }
        // Medium-pool entries are scored and compared the same way; the loop relies on the pool
        // being compact up to mediumPoolTop.
        for (int i = 0; i <= SessionState.mediumPoolTop; i++) {
            SessionState.mediumPool[i].evaluateCandidates();
            if (SessionState.mediumPool[i].score > bestScore) {
                bestScore = SessionState.mediumPool[i].score;
                bestCandidate = SessionState.mediumPool[i];
            }
            currentStableScore = SessionState.mediumPool[i].score - (SessionState.mediumPool[i].hasSpeedLimit ? SessionState.lastScore : 0);
            if (currentStableScore > bestStableScore) {
                bestStableScore = currentStableScore;
                bestAlternate = SessionState.mediumPool[i];
            }
        }
    }

    private void addCandidate(RouteCandidate candidate) {
        int existIdx = 0;
        // Linear scan of the small pool for the same header id, skipping empty slots.
        for (existIdx = 0; existIdx <= SessionState.smallPoolTop && (SessionState.smallPool[existIdx] == null || SessionState.smallPool[existIdx].header.id != candidate.header.id); existIdx++) {
        }
        // An entry with the same id already in the small pool makes this a no-op, and its
        // refCount is not raised.
        if (existIdx <= SessionState.smallPoolTop) return;

        // A candidate with the same id in the medium pool is removed by moving the medium
        // top into its slot before the new one goes on the small pool, so one id never sits
        // in both pools.
        for (existIdx = 0; existIdx <= SessionState.mediumPoolTop && (SessionState.mediumPool[existIdx] == null || SessionState.mediumPool[existIdx].header.id != candidate.header.id); existIdx++) {
        }
        if (existIdx <= SessionState.mediumPoolTop) {
            SessionState.mediumPool[existIdx] = SessionState.mediumPool[SessionState.mediumPoolTop];
            SessionState.mediumPool[SessionState.mediumPoolTop] = null;
            SessionState.mediumPoolTop--;
        }
        SessionState.smallPoolTop++;
        SessionState.smallPool[SessionState.smallPoolTop] = candidate;
        // Each insertion raises refCount by one; removeCandidate lowers it.
        candidate.refCount++;
    }

    /**
     * Removes by moving the top entry into the slot, so pool order is not kept and the caller must
     * look at the same index again.
     */
    private RouteCandidate removeCandidate(int index) {
        if (index < 0 || index >= SessionState.smallPool.length) return null;
        RouteCandidate removed = SessionState.smallPool[index];
        SessionState.smallPool[index] = SessionState.smallPool[SessionState.smallPoolTop];
        SessionState.smallPool[SessionState.smallPoolTop] = null;
        SessionState.smallPoolTop--;
        removed.refCount--;
        // Children are detached only when no other pool reference remains.
        if (removed.refCount <= 0) {
            for (int i = 0; i < removed.children.length; i++) {
                if (removed.children[i] != null) {
                    removed.removeChild(i);
                }
            }
        }
        // release is called on every removed candidate, whatever its refCount.
        removed.release();
        return removed;
    }

    private void resetCandidates() {
        for (int i = 0; i <= SessionState.smallPoolTop; i++) {
            SessionState.smallPool[i].isDestination = false;
            SessionState.smallPool[i].hasSpeedLimit = false;
            // Integer.MAX_VALUE means no cost yet, so any cost found by propagate is lower.
            SessionState.smallPool[i].minCost = Integer.MAX_VALUE;
        }
        for (int i = 0; i <= SessionState.mediumPoolTop; i++) {
            SessionState.mediumPool[i].isDestination = false;
            SessionState.mediumPool[i].hasSpeedLimit = false;
            SessionState.mediumPool[i].minCost = Integer.MAX_VALUE;
        }
    }

    private void updateCost(RouteCandidate candidate, int parentCost) {
        candidate.isDestination = true;
        candidate.minCost = parentCost;
        // Children receive the cost at the end of this link, e.g. parentCost 75 and linkLength 120
        // give 195.
        int totalCost = parentCost + candidate.linkLength;
        for (int i = 0; i < candidate.children.length; i++) {
            // Pushes the lower cost only into children on the same id whose minCost is above
            // parentCost.
            if (candidate.children[i] != null && candidate.children[i].header.id == candidate.header.id && parentCost < candidate.children[i].minCost) {
                updateCost(candidate.children[i], totalCost);
            }
        }
    }

    /**
     * A polyline is near when any of its segments gives segmentDistance below 4900, the same
     * threshold as isNearSegmentEnd; a path with fewer than two points is never near.
     */
    private boolean isNearPolyline(LinkList path) {
        boolean close = false;
        for (int i = 0; !close && i < path.count - 1; i++) {
            close = GeoMath.segmentDistance(SessionState.pointBuffer[0], SessionState.pointBuffer[1], path.xs[i], path.ys[i], path.xs[i + 1], path.ys[i + 1]) < 4900;
        }
        return close;
    }

    private boolean isNearSegmentEnd(RouteCandidate candidate) {
        int px = 0;
        int py = 0;
        // The end that counts depends on travel direction: the last point for a positive id,
        // the first otherwise.
        if (candidate.header.id > 0) {
            px = candidate.path.xs[candidate.path.count - 1];
            py = candidate.path.ys[candidate.path.count - 1];
        } else {
            px = candidate.path.xs[0];
            py = candidate.path.ys[0];
        }
        // Squared distance, so 4900 means within 70, e.g. 50 away gives 2500, which counts as
        // near.
        return GeoMath.squaredDistance(SessionState.pointBuffer[0], SessionState.pointBuffer[1], px, py) < 4900L;
    }

    /**
     * Decides whether the map must be searched: an unresolved best outside the destination keys,
     * or no best with no route nearby and neither end point within its radius.
     */
    private boolean needsResearch() {
        boolean result = false;
        if (bestCandidate != null) {
            // A best that is resolved or a destination link needs no research.
            result = !bestCandidate.header.isResolved && !matchesSegments(bestCandidate);
        } else if (!SessionState.researchNeeded) {
            if (!hasRouteWithin(SessionState.pointBuffer[0], SessionState.pointBuffer[1], SessionState.maxRouteDistance)) {
                int key;
                // Start and end points are computed once and cached until initRoute clears them.
                if (SessionState.offsets == null) {
                    // The start link may be negative; its magnitude is loaded, and its sign gives
                    // the direction for pointAtDistance.
                    key = SessionState.routeStore.getStartLink();
                    if (SessionState.routeStore.addItem(key > 0 ? key : -key, scratchPolyline) == 1) {
                        int[] pt = GeomUtils.pointAtDistance(scratchPolyline, key > 0 ? true : false, SessionState.routeStore.getStartOffset());
                        if (pt != null) {
                            SessionState.offsets = new int[2];
                            SessionState.offsets[0] = pt[0];
                            SessionState.offsets[1] = pt[1];
                        }
                    }
                }
                if (SessionState.sizes == null) {
                    key = SessionState.routeStore.getDestinationLinks()[0];
                    if (SessionState.routeStore.addItem(key, scratchPolyline) == 1) {
                        int[] pt = GeomUtils.pointAtDistance(scratchPolyline, key > 0 ? true : false, SessionState.routeStore.getDestinationOffsets()[0]);
                        if (pt != null) {
                            SessionState.sizes = new int[2];
                            SessionState.sizes[0] = pt[0];
                            SessionState.sizes[1] = pt[1];
                        }
                    }
                }
                // A missing cached point gives 0, but the null checks below keep that value from
                // being used.
                long startDist = SessionState.offsets == null ? 0L : GeoMath.squaredDistance(SessionState.pointBuffer[0], SessionState.pointBuffer[1], SessionState.offsets[0], SessionState.offsets[1]);
                long endDist = SessionState.sizes == null ? 0L : GeoMath.squaredDistance(SessionState.pointBuffer[0], SessionState.pointBuffer[1], SessionState.sizes[0], SessionState.sizes[1]);
                // Being near the route start or end suppresses research, e.g. a squared distance
                // of 800 against an originRadiusSq of 900 clears it.
                if (SessionState.offsets != null && startDist <= SessionState.originRadiusSq) {
                    result = false;
                } else if (SessionState.sizes != null && endDist <= SessionState.destinationRadiusSq) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Signed comparison, so only a candidate travelling in the key's direction matches.
     */
    private boolean matchesSegments(RouteCandidate candidate) {
        boolean match = false;
        int[] keys = SessionState.routeStore.getDestinationLinks();
        for (int i = 0; i < keys.length; i++) {
            if (candidate.header.id == keys[i]) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Radius falls as satellites rise: 3 or fewer give 70, 5 give 3 * 50 / 5 + 20 = 50, 8 or more
     * give 20; level stores the square.
     */
    private void updateSearchRadius() {
        int law = 0;
        if (SessionState.latestFix.satellitesUsed <= 3) {
            law = 70;
        } else if (SessionState.latestFix.satellitesUsed >= 8) {
            law = 20;
        } else {
            law = (8 - SessionState.latestFix.satellitesUsed) * 50 / 5 + 20;
        }
        SessionState.level = law * law;
    }

    /** keeps the origin flag only while slow, unmatched and near the origin point */
    private void checkStartup() {
        if (SessionState.complete) {
            long dist = GeoMath.squaredDistance(SessionState.pointBuffer[0], SessionState.pointBuffer[1], SessionState.routeOrigin[0], SessionState.routeOrigin[1]);
            // Once cleared the origin flag stays off until initRoute; it needs a previous status
            // other than 1, a squared distance under 10000 and speed below 150.
            SessionState.complete = (previousResult == null || previousResult.status != 1) && dist < 10000L && SessionState.fixSpeed < 150;
        }
    }

    /**
     * Applies only during the start-up phase near the origin, while complete is set.
     */
    private void dropFarCandidate() {
        if (bestCandidate == null) return;
        if (!SessionState.complete) return;
        int farAngle = 9500;
        int farSpeed = 6000;
        int farDist = 8000;
        int angleDiff = 0;
        // A negative fixHeading means no heading is known; angleDiff then stays 0, so only the
        // distance score can save the candidate.
        if (SessionState.fixHeading > -1) {
            int angle = GeoMath.angleDelta(bestCandidate.bestTurn, SessionState.fixHeading);
            angleDiff = bestCandidate.scoreAngle(angle);
        }
        int seg = bestCandidate.bestIndex;
        // Uses the segment from bestIndex to bestIndex + 1, so bestIndex must be below the path's
        // last point.
        int dist = GeoMath.segmentDistance(SessionState.pointBuffer[0], SessionState.pointBuffer[1], bestCandidate.path.xs[seg], bestCandidate.path.ys[seg], bestCandidate.path.xs[seg + 1], bestCandidate.path.ys[seg + 1]);
        int distScore = bestCandidate.scoreDistance(dist);
        // The pick is kept only when distScore exceeds 8000, or when it lies in 6001..8000 with
        // angleDiff above 9500; e.g. distScore 7000 with angleDiff 9000 is dropped.
        if ((angleDiff <= farAngle || distScore <= farSpeed) && distScore <= farDist) {
            bestCandidate = null;
        }
    }

    private void updateStability() {
        if (bestCandidate == null) return;
        // A pick that keeps matching bestAlternate raises the count toward 10; a different one
        // lowers it toward 0.
        if (bestCandidate.hasSpeedLimit) {
            if (bestCandidate == bestAlternate) {
                if (SessionState.stabilityCount < 10) SessionState.stabilityCount++;
            } else {
                if (SessionState.stabilityCount > 0) SessionState.stabilityCount--;
            }
        } else {
            // A pick without hasSpeedLimit sets the count to the midpoint of 5.
            SessionState.stabilityCount = 5;
        }
        // Bonus is stabilityCount * 150, from 0 up to 1500 at the cap of 10; a best without the
        // speed-limit mark resets it to 750.
        SessionState.lastScore = SessionState.stabilityCount * 10000 / 10 * 15 / 100;
    }

    /** switches to a better candidate when the current one is marginal */
    private void switchBetterCandidate() {
        // Only acts when the choice moved away from a resolved previous best.
        if (bestCandidate != null && previousBest != null && previousBest.header.isResolved && bestCandidate != previousBest) {
            // Near the end of the previous link (within 25 of linkLength), a previous best with a
            // valid child and a higher score is kept.
            if (previousResult.distanceOnLink > previousBest.linkLength - 25 && previousBest.hasValidChild() && previousBest.score > bestCandidate.score) {
                bestCandidate = previousBest;
            } else {
                int current = 0;
                RouteCandidate better = null;
                int offset = 0;
                // Notes whether the new best is a child of the previous best, and finds the child
                // on its preferredLink.
                while (offset < previousBest.children.length) {
                    if (previousBest.children[offset] != null) {
                        if (previousBest.children[offset] == bestCandidate) {
                            current = 1;
                        }
                        if (previousBest.children[offset].header.id == previousBest.header.preferredLink) {
                            better = previousBest.children[offset];
                        }
                    }
                    ++offset;
                }
                // Without a preferred successor, or when the new best already is that successor,
                // the new best stands.
                if (better == null || better == bestCandidate) return;
                RouteCandidate toCompare = null;
                RouteCandidate last = null;
                // isBetterThan is called before the scores are compared; its return value is not
                // used here.
                if (current != 0) {
                    previousBest.isBetterThan(better);
                    toCompare = previousBest.score > better.score ? previousBest : better;
                    // The preferred chain wins when within 500 of the new best, e.g. 1800 + 500
                    // beats 2200.
                    if (toCompare.score + 500 > bestCandidate.score) {
                        bestCandidate = toCompare;
                    }
                } else if (previousResult.distanceOnLink > previousBest.linkLength - 25) {
                    if (previousBest.isBetterThan(better) && previousBest.score > bestCandidate.score) {
                        bestCandidate = previousBest;
                    } else {
                        // follow the chain of successors until one scores close enough
                        toCompare = better;
                        last = SessionState.findCandidate(better.header.preferredLink);
                        while (toCompare != null) {
                            // Since score + 500 <= best implies score <= best, the chain moves on
                            // exactly when a candidate is at least 500 below the best; when it
                            // runs out, the best is left unchanged.
                            if (toCompare.score + 500 <= bestCandidate.score && (last == null || !toCompare.isBetterThan(last) || toCompare.score <= bestCandidate.score)) {
                                toCompare = last;
                                if (last != null) {
                                    last = SessionState.findCandidate(last.header.preferredLink);
                                }
                                continue;
                            }
                            bestCandidate = toCompare;
                            toCompare = null;
                        }
                    }
                }
            }
        }
    }

    /** dead-reckons forward along the previous best candidate by the distance travelled since the last fix */
    public boolean advanceOnRoute(LcResult result, boolean allowHold) {
        // Dead reckoning needs a previous best with isResolved set, a non-negative speed and no more
        // than 20 fixes in a row with raw version 0 or 2.
        if (previousBest == null || SessionState.fixSpeed < 0 || !previousBest.header.isResolved || SessionState.weakFixCount > 20) {
            return false;
        }
        // Any previous status other than 4 or 6 starts a new dead-reckoning run and resets its
        // counters.
        if (previousResult.status != 4 && previousResult.status != 6) {
            SessionState.state = 0;
            SessionState.timestamp = 0L;
            SessionState.flagged = false;
            // enabled keeps the walk on links whose linkType is 1 when the run starts on such a
            // link.
            SessionState.enabled = previousBest.path.linkType == 1;
            SessionState.counter = 0;
        }
        // After 10 held link ends the run gives up, unless enabled is set.
        if ((SessionState.state >= 10 || SessionState.timestamp >= Long.MAX_VALUE) && !SessionState.enabled) {
            return false;
        }
        // Once a walk has stopped, later fixes repeat that result with zero velocity.
        if (SessionState.flagged) {
            result.copyFrom(previousResult);
            result.status = 4;
            result.velocity = 0;
            bestCandidate = previousBest;
            return true;
        }
        // Accumulates the time covered by this run.
        SessionState.timestamp = SessionState.timestamp + (long) SessionState.fixInterval;
        RouteCandidate current = previousBest;
        int off = previousBest.bestIndex;
        // Length of the current polyline segment of the previous best.
        int endLen = GeoMath.distance(current.path.xs[off], current.path.ys[off], current.path.xs[off + 1], current.path.ys[off + 1]);
        // Distance travelled since the last fix, e.g. fixSpeed 150 over 2000 ms gives 30.
        int d = SessionState.fixSpeed * SessionState.fixInterval / 10000;
        int prevLen;
        if (current.header.id > 0) {
            // prevLen is the distance from the segment's entry vertex, in the travel direction, to
            // the previous position; adding it makes d count from that vertex.
            prevLen = GeoMath.distance(previousResult.xPosition, previousResult.yPosition, current.path.xs[off], current.path.ys[off]);
        } else {
            prevLen = GeoMath.distance(previousResult.xPosition, previousResult.yPosition, current.path.xs[off + 1], current.path.ys[off + 1]);
        }
        d += prevLen;
        // distLeft is the distance along the link at the entry vertex, e.g. distanceOnLink 80 and
        // prevLen 20 give 60 with d = 50; a 40 segment then leaves d 10 and distLeft 100, so the
        // result is 110 = 80 + 30.
        int distLeft = previousResult.distanceOnLink - prevLen;
        boolean reachedEnd = false;
        // Keeps consuming whole segments while the remaining distance exceeds the current one.
        while (d > endLen && !reachedEnd) {
            d -= endLen;
            distLeft += endLen;
            boolean linkEnd = false;
            // Positive id walks the polyline forward through increasing indices, negative
            // walks it backward.
            if (current.header.id > 0) {
                // count - 2 is the index of the last segment, so a smaller off still has a segment
                // ahead.
                if (off < current.path.count - 2) {
                    ++off;
                } else {
                    linkEnd = true;
                }
            } else if (off > 0) {
                --off;
            } else {
                linkEnd = true;
            }
            if (linkEnd) {
                // With allowHold set, the walk waits at this link end unless shouldSkipBranch
                // returns false, for at most two fixes.
                if (shouldSkipBranch(result) && allowHold) {
                    SessionState.counter++;
                    if (SessionState.counter <= 2) {
                        result.copyFrom(previousResult);
                        result.status = 4;
                        result.velocity = 0;
                        bestCandidate = previousBest;
                        // Moving the fix time back by fixInterval makes the next call's timeBetween
                        // include this held interval, so the distance skipped now is covered on
                        // the next fix.
                        SessionState.latestFix.gpsTime -= SessionState.fixInterval;
                        SessionState.latestFix.receivedAt -= (long) SessionState.fixInterval;
                        return true;
                    }
                    // After the holds the counter restarts and state counts one more held end
                    // toward the limit of 10.
                    SessionState.counter = 0;
                    SessionState.state++;
                }
                // Past the limit without enabled, the position is pinned to this link's end and
                // later fixes stay frozen.
                if (SessionState.state >= 10 && !SessionState.enabled) {
                    reachedEnd = true;
                    SessionState.flagged = true;
                } else {
                    int idx = 0;
                    // The successor is the child whose id equals header.preferredLink; failing that
                    // it comes from the active pools, and failing that it is created.
                    while (idx < current.children.length && (current.children[idx] == null || current.children[idx].header.id != current.header.preferredLink)) {
                        ++idx;
                    }
                    RouteCandidate child;
                    if (idx < current.children.length) {
                        child = current.children[idx];
                    } else {
                        child = SessionState.findCandidate(current.header.preferredLink);
                        if (child == null) {
                            child = RouteCandidate.create(current.header.preferredLink);
                            boolean onRoute = false;
                            int[] trackKeys = SessionState.routeStore.getDestinationLinks();
                            if (trackKeys != null) {
                                for (int i = 0; i < trackKeys.length; ++i) {
                                    if (current.header.id == trackKeys[i]) {
                                        onRoute = true;
                                    }
                                }
                            }
                            // When creating the successor fails, tracking is lost only if the
                            // current link is not one of the track keys; otherwise the walk
                            // stops at the end of the current link.
                            if (child == null) {
                                if (!onRoute) {
                                    trackingValid = false;
                                    return false;
                                }
                            } else {
                                current.addChild(child, true);
                            }
                        } else {
                            current.addChild(child, false);
                        }
                    }
                    // No successor, or a successor whose linkType is not 1 while enabled is set,
                    // pins the position to the end of the current link.
                    if (child == null || SessionState.enabled && child.path.linkType != 1) {
                        reachedEnd = true;
                        SessionState.flagged = true;
                    } else {
                        if (child != null) {
                            current = child;
                        }
                        // The new link is entered from the end that matches its travel direction.
                        if (current.header.id > 0) {
                            off = 0;
                        } else {
                            off = current.path.count - 2;
                        }
                        // The new link's distance starts at 0 at its entry vertex.
                        distLeft = 0;
                    }
                }
            }
            // Recomputed for the segment now under the walk, so the loop test uses the right
            // length.
            endLen = GeoMath.distance(current.path.xs[off], current.path.ys[off], current.path.xs[off + 1], current.path.ys[off + 1]);
        }
        bestCandidate = current;
        // Stored so the next dead-reckoned fix continues from this segment.
        bestCandidate.bestIndex = off;
        result.status = 4;
        result.linkId = bestCandidate.header.id;
        if (!reachedEnd) {
            result.distanceOnLink = d + distLeft;
            int modX = current.path.xs[off];
            int modY = current.path.ys[off];
            int nextX = current.path.xs[off + 1];
            int nextY = current.path.ys[off + 1];
            // Share of the segment covered in 1/10000, e.g. d 10 of endLen 40 gives 2500, a
            // quarter of the way.
            int fraction = d * 10000 / endLen;
            // A negative id interpolates from the segment's second point back toward its first,
            // with the bearing reversed to match.
            if (bestCandidate.header.id > 0) {
                result.heading = GeoMath.bearing(modX, modY, nextX, nextY);
                result.xPosition = modX + fraction * (nextX - modX) / 10000;
                result.yPosition = modY + fraction * (nextY - modY) / 10000;
            } else {
                result.heading = GeoMath.bearing(nextX, nextY, modX, modY);
                result.xPosition = nextX + fraction * (modX - nextX) / 10000;
                result.yPosition = nextY + fraction * (modY - nextY) / 10000;
            }
            result.velocity = SessionState.fixSpeed;
        } else {
            // Once the walk has stopped at a link end, the position is pinned to that end with the
            // full linkLength and zero velocity.
            result.distanceOnLink = current.linkLength;
            if (bestCandidate.header.id > 0) {
                int last = current.path.count - 2;
                result.heading = GeoMath.bearing(current.path.xs[last], current.path.ys[last], current.path.xs[last + 1], current.path.ys[last + 1]);
                result.xPosition = current.path.xs[last + 1];
                result.yPosition = current.path.ys[last + 1];
            } else {
                result.heading = GeoMath.bearing(current.path.xs[1], current.path.ys[1], current.path.xs[0], current.path.ys[0]);
                result.xPosition = current.path.xs[0];
                result.yPosition = current.path.ys[0];
            }
            result.velocity = 0;
        }
        return true;
    }

    /**
     * Returns false only when result.linkId loads with linkType 1, its header loads, and exactly
     * two of the header's linked ids load with linkType 1; any failed load returns true.
     */
    private boolean shouldSkipBranch(LcResult result) {
        boolean match = true;
        int deadEnds = 0;
        if (SessionState.routeStore.addItem(result.linkId, scratchPolyline) == 1 && scratchPolyline.linkType == 1 && SessionState.routeStore.addEntry(result.linkId, searchCursor) == 1) {
            for (int i = 0; i < searchCursor.linkCount; i++) {
                if (SessionState.routeStore.addItem(searchCursor.links[i], scratchPolyline) == 1 && scratchPolyline.linkType == 1) {
                    deadEnds++;
                }
            }
            if (deadEnds == 2) {
                match = false;
            }
        }
        return match;
    }

    /** fills in destination and turn-by-turn fields in the result packet */
    private void fillDetails(LcResult result) {
        // Statuses 1 and 4 always come with a bestCandidate set by computePosition or
        // advanceOnRoute.
        if (result.status == 1 || result.status == 4) {
            if (matchesSegments(bestCandidate)) {
                result.distanceToDestination = bestCandidate.header.distance - result.distanceOnLink;
                // A zero header distance skips the time calculation and leaves timeToDestination
                // as it was.
                int dist = bestCandidate.header.distance;
                if (dist != 0) {
                    // Time left scales with distance left, e.g. distance 400, remainingSeconds 60 and 100
                    // already covered give 60 * 300 / 400 = 45.
                    result.timeToDestination = bestCandidate.header.remainingSeconds * result.distanceToDestination / dist;
                }
            } else if (bestCandidate.header.isResolved) {
                // Distance to destination comes from the header's distance, with the part of the
                // link already covered taken off.
                result.distanceToDestination = bestCandidate.header.distance - result.distanceOnLink;
                // Loads the next link's header into searchCursor so its remainingSeconds can be
                // read below.
                SessionState.routeStore.addEntry(bestCandidate.header.preferredLink, searchCursor);
                // Time is interpolated between this link's remainingSeconds and the next link's by the
                // share of linkLength covered, e.g. 60, 40, linkLength 200 and 50 covered give 60 - 20
                // * 50 / 200 = 55.
                result.timeToDestination = bestCandidate.header.remainingSeconds - (bestCandidate.header.remainingSeconds - searchCursor.remainingSeconds) * result.distanceOnLink / bestCandidate.linkLength;
            }
        } else if (result.status == 3 || result.status == 2) {
            // Statuses 2 and 3 are only set after verifyFix succeeded, so nearestLink and distance
            // come from this fix's map search.
            SessionState.routeStore.addItem(SessionState.nearestLink, scratchPolyline);
            boolean forward = SessionState.nearestLink > 0;
            // Aims 50 beyond the last snapped offset on nearestLink's link, measured from the raw
            // position when unmatched and from the matched position otherwise.
            int[] pt = GeomUtils.pointAtDistance(scratchPolyline, forward, SessionState.distance + 50);
            if (bestCandidate == null) {
                result.bearingToRoute = GeoMath.bearing(SessionState.pointBuffer[0], SessionState.pointBuffer[1], pt[0], pt[1]);
            } else {
                result.bearingToRoute = GeoMath.bearing(result.xPosition, result.yPosition, pt[0], pt[1]);
            }
            // Distance is measured from pointBuffer in both cases, unlike the bearing, which
            // starts from the matched position once there is one.
            result.distanceToRoute = GeoMath.distance(SessionState.pointBuffer[0], SessionState.pointBuffer[1], pt[0], pt[1]);
            result.lane = SessionState.total;
            // Reported unsigned; the sign is only used to pick the direction above.
            result.nearestLink = SessionState.nearestLink > 0 ? SessionState.nearestLink : -SessionState.nearestLink;
        }
    }

    /** searches the map for the nearest segment and matches it to a track link */
    private boolean verifyFix() {
        boolean found = false;
        // After a successful search, later searches look near the last snapped point with a radius
        // of 100 (squared 10000) instead of the wide radius.
        if (SessionState.ready) {
            if (!searchNearestSegment(SessionState.limits[0], SessionState.limits[1], 10000)) {
                found = false;
            } else {
                found = true;
            }
        } else {
            // The wide search uses the largest squared radius, e.g. maxRouteDistance 200,
            // originRadiusSq 900 and destinationRadiusSq 2500 give 40000, a radius of 200.
            int radius = Math.max(SessionState.maxRouteDistance * SessionState.maxRouteDistance, Math.max(SessionState.originRadiusSq, SessionState.destinationRadiusSq));
            if (!searchNearestSegment(SessionState.pointBuffer[0], SessionState.pointBuffer[1], radius)) {
                found = false;
            } else {
                found = true;
                // Stays set until computePosition clears it after a normal match.
                SessionState.ready = true;
            }
        }
        return found;
    }

    private boolean searchNearestSegment(int x, int y, int maxDistSq) {
        int currentId = 0;
        int key = 0;
        int minDist = 0;
        int dist = 0;
        int best = 0;
        // The search is centred on x and y, which may be the last snapped point, but the
        // candidates below are ranked by distance from the current pointBuffer.
        int[] pathIds = GeomUtils.getPathsNear(x, y, FixedMath.intSqrt(maxDistSq));
        if (pathIds != null && pathIds.length != 0) {
            minDist = Integer.MAX_VALUE;
            for (int i = 0; i < pathIds.length; i++) {
                if (SessionState.routeStore.addItem(pathIds[i], scratchPolyline) == 1) {
                    // Links that fail to load are skipped; if none loads, best stays 0 and the
                    // search fails below.
                    dist = GeomUtils.distanceToPath(scratchPolyline, SessionState.pointBuffer[0], SessionState.pointBuffer[1]);
                    if (dist < minDist) {
                        minDist = dist;
                        best = pathIds[i];
                    }
                }
            }
            currentId = best;
        } else {
            // With nothing nearby the search fails unless the store is full, in which case the
            // route's start link is used.
            if (!SessionState.routeStore.isFull()) {
                return false;
            }
            key = SessionState.routeStore.getStartLink();
            currentId = key > 0 ? key : -key;
        }
        if (currentId == 0) {
            return false;
        }
        // The header must load for the search to succeed; its isResolved flag picks the sign of
        // nearestLink.
        if (SessionState.routeStore.addEntry(currentId, searchCursor) == 1) {
            // The sign of nearestLink follows searchCursor.isResolved, and distance is then
            // measured from the link start in that direction.
            if (searchCursor.isResolved) {
                SessionState.nearestLink = currentId;
            } else {
                SessionState.nearestLink = -currentId;
            }
            SessionState.routeStore.addItem(currentId, scratchPolyline);
            // Always snapped forward, so projection[2] is measured from the polyline's first
            // point.
            GeomUtils.snapToPath(SessionState.pointBuffer[0], SessionState.pointBuffer[1], scratchPolyline, true, projection);
            SessionState.limits[0] = projection[0];
            SessionState.limits[1] = projection[1];
            if (SessionState.nearestLink > 0) {
                SessionState.distance = projection[2];
            } else {
                // A negative direction measures from the other end, e.g. path length 300 and
                // projection 120 give 180.
                SessionState.distance = GeomUtils.getPathLength(scratchPolyline) - projection[2];
            }
            return true;
        }
        return false;
    }

    /** clears the previous GPS fix */
    public void stop() {
        // acceptedFix is the reference for isPlausibleFix and for the stationary position hold in
        // matchFix.
        SessionState.acceptedFix.reset();
    }
}
