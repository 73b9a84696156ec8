/*
 * Produces position fixes by moving along a route taken from a RouteStore. startRoute takes the
 * start link and one or two destination links. After that, each poll through getCount or hitTest
 * advances the position at most once per 100 ms. The started, hasRoute, found and backtracking
 * flags decide whether an update holds still, places the start, or walks forward link by link.
 * Each step estimates a speed from the nodes' distance and remaining-seconds values, turns an
 * offset along the link's path into latitude and longitude, and stores it in the shared GpsFix.
 * eventCount grows with each update, so callers can tell a new fix from an old one.
 */
package unnamed;

public class NavigationController implements MapController, Runnable {
    /**
     * Percent applied to speed estimates in computeSpeed: 100 keeps them, 200 doubles them before
     * the limits apply.
     */
    public static int scalePercent = 100;
    private RouteStore source;
    private boolean started = false;
    private boolean hasRoute = false;
    private boolean found = false;
    private int eventCount = 0;
    /**
     * Time of the last state change. It drives the 100 ms throttle, the elapsed time in
     * trackSegment and the gpsTime increments.
     */
    private long lastUpdateTime = -1;
    /**
     * The link the position is on, its speed, and its distance value minus the offset; advance
     * sets all three.
     */
    private int currentNode = 0;
    private int currentSpeed = -1;
    private int lastDistance = -1;
    /**
     * Set when advance reaches the end of a target link; later updates then hold position through
     * setOnRoute.
     */
    private boolean backtracking = false;
    private GpsFix state = new GpsFix();
    /**
     * Scratch headers filled by addEntry: during a walk currentFix holds the node being passed and
     * previousFix its successor.
     */
    private NodeHeader currentFix = new NodeHeader();
    private NodeHeader previousFix = new NodeHeader();
    private LinkList path = new LinkList();
    /**
     * The one or two destination links; with a single destination both slots hold it.
     */
    private int[] targetNodes = new int[2];

    public NavigationController(RouteStore source) {
        this.source = source;
        this.state.gpsTime = 0;
    }

    public int getCount() {
        return updateState(null);
    }

    public int hitTest(GpsFix state) {
        return updateState(state);
    }

    private int updateState(GpsFix target) {
        long now = System.currentTimeMillis();
        // Work is done only when at least 100 ms have passed since the last state change; earlier
        // polls return the same state and count.
        if (now - this.lastUpdateTime >= 100) {
            dispatchState(now);
        }
        if (target != null) {
            // For any status other than 1, only the status is copied, and the caller's other
            // fields stay as they were.
            if (this.state.fixStatus != 1) {
                target.fixStatus = this.state.fixStatus;
            } else {
                target.copyFrom(this.state);
            }
        }
        return this.eventCount;
    }

    private void dispatchState(long now) {
        // Not started gives status 5 with a zero count. With no route, or after a target end was
        // reached, position holds still. A route not yet located is placed at its start; otherwise
        // the walk continues.
        if (!this.started) {
            this.state.fixStatus = 5;
            this.eventCount = 0;
        } else if (!this.hasRoute) {
            setOnRoute(now);
        } else if (!this.found) {
            trackRoute(now);
        } else if (this.backtracking) {
            setOnRoute(now);
        } else {
            trackSegment(now);
        }
    }

    public boolean startRoute() {
        this.hasRoute = false;
        this.found = false;

        int[] keys = this.source.getDestinationLinks();
        int offset = this.source.getStartLink();
        int limit = this.source.getStartOffset();
        // A route needs destination links, a non-zero start link and a non-negative start offset;
        // otherwise status 6 is set and false is returned.
        if (keys != null && offset != 0 && limit >= 0) {
            if (keys.length > 0) {
                this.started = true;
                this.hasRoute = true;
                // A single destination fills both slots, so the two target comparisons agree.
                if (keys.length == 1) {
                    this.targetNodes[0] = keys[0];
                    this.targetNodes[1] = keys[0];
                } else {
                    this.targetNodes[0] = keys[0];
                    this.targetNodes[1] = keys[1];
                }
                trackRoute(System.currentTimeMillis());
            }
        }
        if (!this.hasRoute) {
            setState(System.currentTimeMillis(), 6);
        }
        return this.hasRoute;
    }

    public void stop() {
        // started stays true, so later polls take the no-route branch and hold position.
        this.hasRoute = false;
        this.found = false;
    }

    public void setMode(int mode) {
    }

    public int getState() {
        return 1;
    }

    public void activate() {
    }

    public void setEnabled(boolean enabled) {          
    }

    public void clear() {
    }

    public void run() {
    }

    private void trackRoute(long now) {
        this.found = false;
        // Places the fix at the start offset along the start link. found is set only when advance
        // produced status 1.
        int node = this.source.getStartLink();
        // Only a result of 1 counts as success, as with every addEntry and addItem call in this
        // class.
        if (this.source.addEntry(node, this.currentFix) == 1) {
            advance(0, node, this.source.getStartOffset(), now, false);
            if (this.state.fixStatus == 1) {
                this.found = true;
            }
        }
        if (!this.found) {
            setState(System.currentTimeMillis(), 6);
        }
    }

    private void trackSegment(long now) {
        int previousNode = 0;
        int node = this.currentNode;
        if ( this.source.addEntry(node, this.currentFix) == 1) {
            // The distance to cover is speed times elapsed time: speed 20 over 500 ms gives 10
            // units.
            int elapsedTime = (int)(now - this.lastUpdateTime);
            int elapsedDistance = (elapsedTime * currentSpeed) / 1000;
            int accumulatedDistance = 0;
            int nextDistanceChange = 0;
            int speedEstimate = -1;
            int distancePrev = this.lastDistance;

            // walk forward node by node until the distance travelled since the last update is covered
            int nextNode = this.currentFix.preferredLink;
            int rc = this.source.addEntry(nextNode, this.previousFix);

            while (rc == 1 && (accumulatedDistance + nextDistanceChange) <= elapsedDistance
                    && node != this.targetNodes[0] && node != this.targetNodes[1]) {
                accumulatedDistance += nextDistanceChange;
                // The segment speed comes from the differences in distance and remaining seconds,
                // with time floored at 1 so the division never divides by zero; the largest value
                // seen is kept.
                int distanceDelta = this.currentFix.distance - this.previousFix.distance;
                int time = this.currentFix.remainingSeconds - this.previousFix.remainingSeconds;
                if (time <= 0) {
                    time = 1;
                }

                int segmentSpeed = distanceDelta / time;
                if (segmentSpeed > speedEstimate) {
                    speedEstimate = segmentSpeed;
                }

                nextDistanceChange = distancePrev - this.previousFix.distance;
                previousNode = node;
                node = nextNode;
                // The successor becomes the current node, and the next successor is loaded into
                // previousFix.
                this.previousFix.copyTo(this.currentFix);
                nextNode = this.currentFix.preferredLink;
                rc = this.source.addEntry(nextNode, this.previousFix);
                distancePrev = this.currentFix.distance;
            }

            int newSpeed;
            // The elapsed distance ends inside the walk, so the position goes on the node before
            // the overshoot, at the distance not yet used.
            if (accumulatedDistance + nextDistanceChange > elapsedDistance) {
                newSpeed = computeSpeed(speedEstimate, elapsedTime);
                // Still on the starting link: the offset continues from where the last update left
                // it, plus the full elapsed distance.
                if (previousNode == this.currentNode) {
                    if (this.source.addEntry(previousNode, this.currentFix) == 1) {
                        advance(newSpeed, previousNode, (this.currentFix.distance - this.lastDistance) + elapsedDistance, now, false);
                    } else {
                        setState(now, 6);
                    }
                } else {
                    advance(newSpeed, previousNode, elapsedDistance - accumulatedDistance, now, false);
                }
            } else {
                int travelledDistance = accumulatedDistance + nextDistanceChange;
                // The walk stopped short of the distance and not on a target, so the route cannot
                // continue and status 6 is set.
                if (node != this.targetNodes[0] && node != this.targetNodes[1]) {
                    setState(now, 6);
                } else {
                    int distance = this.currentFix.distance;
                    int time = this.currentFix.remainingSeconds;
                    if (time <= 0) {
                        time = 1;
                    }

                    int segmentSpeed = distance / time;
                    if (segmentSpeed > speedEstimate) {
                        speedEstimate = segmentSpeed;
                    }
                    // On a target link, if the distance is covered the fix goes to the link's end,
                    // the speed eases toward 0 and backtracking is set; otherwise it moves
                    // partway.
                    if (node == this.currentNode) {
                        if ((travelledDistance + this.lastDistance) <= elapsedDistance) {
                            newSpeed = computeSpeed(0, elapsedTime);
                            advance(newSpeed, node, distance, now, true);
                        } else {
                            newSpeed = computeSpeed(speedEstimate, elapsedTime);
                            advance(newSpeed, node, (this.currentFix.distance - this.lastDistance) + elapsedDistance, now, false);
                        }
                    } else if ((travelledDistance + distance) <= elapsedDistance) {
                        newSpeed = computeSpeed(0, elapsedTime);
                        advance(newSpeed, node, distance, now, true);
                    } else {
                        newSpeed = computeSpeed(speedEstimate, elapsedTime);
                        advance(newSpeed, node, elapsedDistance - travelledDistance, now, false);
                    }
                }
            }
        } else {
            setState(now, 6);
        }
    }

    /**
     * Loads the node's header and path, then finds the point at offset along the path, walking in
     * the direction given by the sign of node. Takes the course from the segment around that point
     * and converts the point to latitude and longitude. On success it writes a status 1 fix with
     * the given speed. On any failure it sets status 0 or 6 instead, and position, speed and node
     * stay unchanged.
     */
    private void advance(int nodeSpeed, int node, int offset, long now, boolean reuseLast) {
        boolean failed = false;
        if (this.source.addEntry(node, this.currentFix) != 1) {
            setState(now, 6);
            failed = true;
        }

        if (this.source.addItem(node, this.path) != 1) {
            setState(now, 6);
            failed = true;
        }

        int index = -1;
        try {
            index = GeoMath.findBoundary(this.path.xs, this.path.ys, this.path.count, offset, node > 0);
        } catch (Exception ex) {
            setState(now, 0);
            failed = true;
        }
        
        // The course segment runs from the point before index to index, or from the point after it
        // when node is not positive.
        int neighborStart = node > 0 ? index - 1 : index + 1;
        int neighborEnd = index;

        // fall back to the segment at the path's end when the indices are out of range
        if (neighborStart < 0 || neighborStart >= this.path.count || index < 0 || index >= this.path.count) {
            // With 5 points and a positive node, this falls back to points 3 and 4.
            neighborStart = node > 0 ? (this.path.count - 2) : 1;
            index = node > 0 ? (this.path.count - 1) : 0;
            neighborEnd = index;
        }
        // A path of fewer than two points has no segment to fall back to.
        if (this.path.count < 2) {
            if (!failed) {
                setState(now, 6);
            }
            return;
        }
        
        int nx1 = this.path.xs[neighborStart];
        int ny1 = this.path.ys[neighborStart];
        int nx2 = this.path.xs[neighborEnd];
        int ny2 = this.path.ys[neighborEnd];
        int[] coord2 = new int[2];
        int[] coord1 = null;

        try {
            coord1 = GeomUtils.pointAtDistance(this.path, node > 0, offset);
        } catch (Exception ex) {
            setState(now, 0);
            failed = true;
        }

        if (coord1 == null) {
            setState(now, 0);
            failed = true;
        } else {
            try {
                GeomUtils.toLatLon(coord1[0], coord1[1], coord2);
            } catch (Exception ex) {
                setState(now, 0);
                failed = true;
            }
        }

        if (!failed) {
            int newSegmentIndex = this.state.gpsTime;  // kept across the reset
            // reset clears the whole fix, which is why gpsTime was saved just before.
            this.state.reset();
            this.state.fixStatus = 1;
            this.state.satellitesUsed = 12;
            // groundSpeed holds ten times the speed.
            this.state.groundSpeed = nodeSpeed * 10;
            this.currentSpeed = nodeSpeed;
            this.currentNode = node;
            // Stores the node's distance minus the offset, so trackSegment can recover the offset
            // on the next update.
            this.lastDistance = this.currentFix.distance - offset;
            this.state.course = GeoMath.bearing(nx1, ny1, nx2, ny2);
            this.state.latitudeE6 = coord2[0];
            this.state.longitudeE6 = coord2[1];
            // True only when the end of a target link was reached; dispatchState then holds
            // position.
            this.backtracking = reuseLast;
            // gpsTime accumulates elapsed milliseconds across updates.
            this.state.gpsTime = newSegmentIndex + (int)(now - this.lastUpdateTime);
            
            this.state.receivedAt = now;
            this.lastUpdateTime = now;
            this.eventCount++;
        }
    }

    /**
     * Keeps the last position but reports status 1 with zero speed, while gpsTime, receivedAt and
     * the count still advance.
     */
    private void setOnRoute(long now) {
        this.state.fixStatus = 1;
        this.currentSpeed = 0;
        this.state.groundSpeed = 0;
        this.state.gpsTime += (int)(now - this.lastUpdateTime);
        this.state.receivedAt = now;
        this.lastUpdateTime = now;
        this.eventCount++;
    }

    /**
     * Any code other than 6 gives status 0; time and count advance as for any other update.
     */
    private void setState(long now, int version) {
        switch (version) {
            case 0:
                this.state.fixStatus = 0;
                break;
            case 6:
                this.state.fixStatus = 6;
                break;
            default:
                this.state.fixStatus = 0;
                break;
        }
        this.state.gpsTime += (int)(now - this.lastUpdateTime);
        this.state.receivedAt = now;
        this.lastUpdateTime = now;
        this.eventCount++;
    }
    
    /**
     * Scales the estimate by scalePercent, limits the change from the current speed to 5 units per
     * second of elapsed time, then keeps the result between 1 and 330. For example, a current
     * speed of 20, 1000 ms and an estimate of 40 at 100 percent gives 25.
     */
    private int computeSpeed(int avgSpeed, int elapsedTime) {
        int prevSpeedVariance = (5 * elapsedTime) / 1000;
        int nextSpeedVariance = (5 * elapsedTime) / 1000;
        int newSpeed = (avgSpeed * scalePercent) / 100;
        // limit the change against the current speed by the elapsed time
        if (newSpeed > this.currentSpeed + prevSpeedVariance) {
            newSpeed = this.currentSpeed + prevSpeedVariance;
        }
        if (newSpeed < this.currentSpeed - nextSpeedVariance) {
            newSpeed = this.currentSpeed - nextSpeedVariance;
        }
        if (newSpeed < 1) {
            newSpeed = 1;
        } else if (newSpeed > 330) {
            newSpeed = 330;
        }
        
        return newSpeed;
    }
}
