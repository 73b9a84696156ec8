package unnamed;

/**
 * Represents a junction (i.e. a road crossing) in a path. 
 *
 */
public class Junction
{
	/** Item indices compared when looking for a common node */
	private int[] priorityOrder = {1, 2, 0, 3};
	
	/** Angle between the start and end edges */
	public int approachAngle;
	/** Junction type */
	public int type;
	/** Road type code */
    public int roadType;
    /** Turn direction code */
    public int turnKind;
    /** Subsequent junction */
    public Junction nextJunction;
    /** Flag for searching along the path */
    public boolean searched;
    /** Segment ids along the path */
    public IntSet pathNodes;
    /** First segment of the junction path */
    public NodeHeader startEdge;
    /** Last segment of the junction path */
    public NodeHeader endEdge;
    /** Segment ids already traversed */
    public IntSet visitedNodes;
    /** Most significant road level in the pool */
    public int mostSignificantLevel;
    /** Highest level reported for the traversed segments */
    public int maxLevel;
    /** Initial distance from the origin */
    public int startDistance;
    /** Exit distance */
    public int exitDistance;
    /** Remaining distance to the final destination */
    public int distToDest;
    /** Path length */
    public int pathDistance;
    /** Turn distance */
    public int turnDistance;
    /** Path geometry class */
    public int routeClass;
    /** Flag set when the end edge is not the branch found from the start edge */
    public boolean flagOpposite;
    /** Minimum angle value between edges */
    public int minAngle;
    /** Angle measured around a roundabout */
    public int sideAngle;
    /** Flag for reversed path */
    public boolean reversed;
    /** Distance of nearby points */
    public int lookAheadDist;
    
    /** Slot pool instance */
    private SlotPool bufferPool;
    /** Track buffer instance */
    private RouteStore network;
    /** Distance of the left-of-center edge */
    private int leftDist;
    /** Distance of the right-of-center edge */
    private int rightDist;
    /** Segment ids of the branches */
    private int[] branchLinks;
    /** Branch count */
    private int branchCount;
    /** Set when a junction was accepted through the node's roundabout flag */
    private boolean viaRoundabout;
    
    /** Recursive call depth counter */
    private int recursionDepth = 0;
    
    
    /**
     * Creates a new instance of <code>Junction</code>.
     * @param bufferPool slot pool
     * @param network track buffer
     */
    public Junction(SlotPool bufferPool, RouteStore network)
    {
        pathNodes = new IntSet();
        visitedNodes = new IntSet();
        this.bufferPool = bufferPool;
        this.network = network;
        // Up to 10 branches can be stored. checkBranches adds one entry per nearly straight link.
        branchLinks = new int[10];
        
        // Both edges are owned by this junction until destroy returns them to the pool.
        startEdge = this.bufferPool.obtainHeader();
        endEdge = this.bufferPool.obtainHeader();
        
        reset();
    }
    
    /**
     * Traverses a section and calculates turn direction etc.
     * 
     * <p>Return value: 1 if a junction was found, -2 for a dead end, 
     * -4 if the search stopped on a full track buffer, -1 otherwise</p>
     * 
     * @param start origin road segment id
     * @param startFrom level compared for the first traversed segment
     * @param limit traversal distance limit
     * @param lastJunction whether it is the last junction on the path
     * @return search result flag 
     */
    public int computeTurn(int start, int startFrom, int limit, boolean lastJunction)
    {
        searched = true;
        boolean found = false;
        int id = start;
        int dist = 0;
        int points = -1;
        
        NodeHeader buffer = bufferPool.obtainHeader();
        // The origin segment is loaded twice, once here for its start cost and again at the top of
        // the loop. A failed first load skips the search entirely.
        int status = network.addEntry(id, buffer);
        
        if (status == 1) 
        {
        	startDistance = buffer.distance;
        	leftDist = startDistance;
        	rightDist = startDistance;
        	
	        outer:
	        while (!found) 
	        {
	            int moveScale = 1;
	            status = network.addEntry(id, buffer);
	            if (status != 1) 
	            {
	                break;
	            }
	            
	            // Check for limits
	            dist += RouteSignFormatter.findLinkDistance(network, buffer);
	            if (dist > limit)
	            {
	                break;
	            }
	            
	            // The caller's level applies only to the first segment. Every later segment is
	            // checked against level 0, so any listed end point matches.
	            int searchFrom = startFrom;
	            startFrom = 0;
	            
	            // Check segment ids against end point ids
				if (hasMatchingLevel(buffer.id, searchFrom)) 
				{
				    setDestination(buffer);
				    found = true;
				    break;
				}
	
				// Check for an unresolved link
				if (!buffer.isResolved) 
				{
				    if (buffer.isTerminal) 
				    {
				        points = -2;
				    } 
				    break;
				}
	
				LinkList expand = bufferPool.obtainLink();
	            if (network.readLink(buffer.id, expand) != 1)
	            {
	                bufferPool.releaseLink(expand);
	                break;
	            }
	            updateLevels(buffer, expand);
	
	            // Look ahead for any junctions
	    		if (isSignificantJunction(buffer, expand)) 
	    		{
	    		    bufferPool.releaseLink(expand);
	    		    
	    		    // a. Collect the points on the path and estimate path distance
	    			pathNodes.add(buffer.id);
	    		
	    		    exitDistance = buffer.distance;
	    		    // distToDest is the cost at the exit minus this link's length, clamped at 0.
	    		    // For example, cost 500 and link 120 give 380.
	    		    distToDest = exitDistance - RouteSignFormatter.findLinkDistance(network, buffer);
	    		    distToDest = distToDest < 0 ? 0 : distToDest;
	    		    
	    		    // Starting at the junction segment, the preferred links are followed while
	    		    // each segment stays in the junction area around the first path node. Every
	    		    // segment passed is added to pathNodes.
	    		    do 
	    		    {
	    		        visitedNodes.add(buffer.id);
	    		        int preferred = buffer.preferredLink;
	    		        status = network.addEntry(preferred, buffer);
	    		        if (status != 1) 
	                    {
	                        break outer;
	                    }
	    		
	    		        // An unresolved segment inside the junction area ends the area walk only
	    		        // if it is an end point. Otherwise the whole search stops without a
	    		        // result.
	    		        if (!buffer.isResolved) 
	                    {
	    		            if (!hasMatchingLevel(buffer.id, 0)) 
	                        {
	    		                break outer;
	    		            }
	    		            pathNodes.add(buffer.id);
	                        break;
	                    }
	    		
	    		        pathNodes.add(buffer.id);
	    		    }
	    		    // Continue while the segment still belongs to the junction area
	    		    while (pathNodes.count > 0 && isReachable(pathNodes.items[0], buffer.id, true));
	    		    
	    		    pathDistance = buffer.distance;
	            
	                // b. Estimate turn direction
	                if (!pathEndsValid())
	                {
	                    break;
	                }
	            
	                LinkList startExp = bufferPool.obtainLink();
	                LinkList endExp = bufferPool.obtainLink();
		            if (network.readLink(startEdge.id, startExp) != 1 
		                    || network.readLink(endEdge.id, endExp) != 1)
	                {
	                	bufferPool.releaseLink(startExp);
	                	bufferPool.releaseLink(endExp);
	                	break;
	                }
	                
	    		    computeSide(startEdge, startExp, endEdge);
	    		    classifyType(startEdge, startExp, endEdge, endExp);
	                
	                classifyRoadTypes(startEdge.id, endEdge.id);
	                
	                classifyTurn(startEdge, startExp, endEdge, endExp);
	                // A bifurcation with a turn back of about 180 degrees is reported as a normal
	                // junction.
	                if (type == 4 && turnKind == 16)
	                {
	                    type = 1;
	                }
	    		    computeRouteClass();
	    		    selectTurnDistance();
	                
	    		    // Mode 2 continues through the straight exit found by pickExit, and mode 3
	    		    // restarts along the preferred link. In both cases the path nodes become
	    		    // visited and the edges are cleared. The loop then restarts at the former
	    		    // start edge.
	    		    moveScale = classifyJunction(startEdge, startExp);
	                bufferPool.releaseLink(startExp);
	                bufferPool.releaseLink(endExp);
	        
	                // c. Either stop here or restart from the start edge
	    		    if (moveScale == 1) 
	    		    {
	    		        found = true;
	    		    } 
	    		    else 
	    		    {
	    		        // resetPath clears startEdge, so its id must be read before the reset;
	    		        // resetPath returns it for this purpose.
	    		        int id2 = resetPath();
	    		        if (network.addEntry(id2, buffer) != 1) 
	                    {
	                        break;
	                    }
	    		    }
	    		} 
	    		else 
	    		{
	    			visitedNodes.add(buffer.id);
	    		    bufferPool.releaseLink(expand);
	    		}
	    			
	            // Detect left-of/right-of-center edges
	            LinkList currentExp = bufferPool.obtainLink();
	            if (network.readLink(buffer.id, currentExp) != 1)
	            {
	                bufferPool.releaseLink(currentExp);
	                break;
	            }
	            
	            // The angles measured here also feed pickExit when mode 2 was chosen. They
	            // therefore follow the order of buffer.links.
	            int[] eLinks = new int[buffer.linkCount];
	            for (int i = 0; i < buffer.linkCount; i++) 
	            {
	                eLinks[i] = computeAngle(buffer.id, buffer.links[i], 
	                        2, currentExp, null);
	            }
	            int eAngle = computeAngle(buffer.id, buffer.preferredLink,
	                    2, currentExp, null);
	            bufferPool.releaseLink(currentExp);
	        
	            // Track the distance of left-of-center/right-of-center edges
	            if (hasEdgeLeft(buffer, eAngle, eLinks)) 
	            {
	                leftDist = buffer.distance - RouteSignFormatter.findLinkDistance(network, buffer);
	            }
	            if (hasEdgeRight(buffer, eAngle, eLinks)) 
	            {
	                rightDist = buffer.distance - RouteSignFormatter.findLinkDistance(network, buffer);
	            }
	        
	            if (moveScale == 2) 
	            {
	                id = pickExit(buffer, eLinks);
	            } 
	            else 
	            {
	                id = buffer.preferredLink;
	            }
	        }
    	}
        bufferPool.releaseHeader(buffer);
        
        if (!found) 
        {
            // A search that stopped on a full track buffer at the last junction keeps its partial
            // state and returns -4, so it can be resumed. Every other failure clears the state.
            if (lastJunction && network.isFull() && status == -3) 
            {
                points = -4;
            } 
            else 
            {
            	reset();
            }
        }
        
        if (found) 
        {
        	points = 1;
        	// A found junction whose end edge has no turn angle is downgraded to -1.
        	if (RouteSignFormatter.findSignedLinkId(endEdge, network) == Integer.MIN_VALUE)
        	{
        	    points = -1;
        	}
        }
        
        return points;
    }
    
    /**
     * Updates the pool path level according to the link information.
     * @param dest destination node
     * @param links edge items
     */
    private void updateLevels(NodeHeader dest, LinkList links)
    {
        byte level = links.level;
        // Lower level values are more significant, so the minimum seen is kept. reset starts it at
        // 6.
        if (level < mostSignificantLevel)
        {
            mostSignificantLevel = level;
        }
        
        int linkLevel = RouteSignFormatter.measureSpeed(dest, bufferPool, network);
        // Negative speeds mean no value and are ignored.
        if (linkLevel >= 0 && linkLevel > maxLevel)
        {
            maxLevel = linkLevel;
        }
    }
    
    /**
     * Loads the first and last path segments into the start and end edges.
     * @return false if one of them could not be loaded
     */
    private boolean pathEndsValid()
    {
        boolean valid = true;
        
        if (pathNodes.count > 0)
        {
            // Both ends are loaded even if one fails. An empty path is reported as valid and
            // leaves the edges unchanged.
            int firstNode = pathNodes.items[0];
            int status1 = network.addEntry(firstNode, startEdge);
            
            int lastNode = pathNodes.items[pathNodes.count-1];
            int status2 = network.addEntry(lastNode, endEdge);
            
            if (status1 != 1 
                || status2 != 1)
            {
                valid = false;
            }
        }
        
        return valid;
    }
    
    /**
     * Destroys this junction and all junctions after it.
     */
    public void destroy()
    {
        // The edges go back to the pool only here. The whole chain of following junctions is
        // destroyed recursively.
        reset();
        
        bufferPool.releaseHeader(startEdge);
        bufferPool.releaseHeader(endEdge);
        
        if (nextJunction != null)
        {
            nextJunction.destroy();
            nextJunction = null;
        }
    }
    
    /**
     * Moves the path nodes to the visited nodes and prepares for the next search.
     * @return the id of the former start edge
     */
    public int resetPath() 
    {
        // The start edge id is read before the edges are cleared below.
        int renew = startEdge.id;
        
        int numPathNodes = pathNodes.count;
        for (int i = 0; i < numPathNodes; i++) 
        {
            int p = pathNodes.items[i];
            visitedNodes.add(p);
        }
        pathNodes.clear();
        
        startEdge.reset();
        endEdge.reset();
        
    	reversed = false;
        viaRoundabout = false;
    	lookAheadDist = -1;
        minAngle = 180;
        sideAngle = 180;
        approachAngle = 180;
        
        return renew;
    } 
        
    
    /**
     * Decides how the traversal continues after a junction.
     * @param dest last traversed segment
     * @param destExpand last traversed links
     * @return 1 to stop at this junction, 2 to continue through a straight 
     * exit, 3 to continue along the preferred link
     */
    private int classifyJunction(NodeHeader dest, LinkList destExpand) 
    {
        int determination = 1;
        int[] angles = new int[startEdge.linkCount];
        for (int i = 0; i < startEdge.linkCount; i++) 
        {
            angles[i] = computeAngle(startEdge.id, startEdge.links[i], 
                    2, destExpand, null);
        }
        
        // A junction whose geometry class is below strokeWidthThick is skipped with a restart
        // along the preferred link.
        if (routeClass < RouteLayoutConfig.strokeWidthThick) 
        {
            determination = 3;
        } 
        else if (type != 2 
                && turnKind == 16 
                && !dest.isOneWay 
                && pickExit(dest, angles) != 0) 
        {
            determination = 2;
        }
        
        return determination;
    }
    
    /**
     * Selects a resolved link that runs nearly straight on from a given 
     * segment.
     * @param dest starting segment
     * @param angles angles of the connecting links
     * @return link id, or 0 if there is none
     */
    private int pickExit(NodeHeader dest, int[] angles) 
    {
        int best = 0;
        
        NodeHeader entry = bufferPool.obtainHeader();
        for (int i = 0; i < dest.linkCount; i++) 
        {
            int queryResult = network.addEntry(dest.links[i], entry);
            if (queryResult == 1 && entry.isResolved) 
            {
                int linkAngle = angles[i];
                // Only resolved links within markerSizeMin of straight on qualify, and the first
                // in link order wins.
                if (linkAngle <= RouteLayoutConfig.markerSizeMin 
                        || linkAngle >= 360 - RouteLayoutConfig.markerSizeMin) 
                {
                    best = dest.links[i];
                    break;
                }
            }
        }
        bufferPool.releaseHeader(entry);
        
        return best;
    }
    
    /**
     * Determines the result of look-ahead for any junctions.
     * @param dest destination segment
     * @param destExpand links of the destination
     * @return true if the segment is a junction
     */
    private boolean isSignificantJunction(NodeHeader dest, LinkList destExpand) 
    {
        boolean determination = false;
        
        int num_valid_links = countValidEdges(dest);
        // With enough valid links, the segment counts as a junction if the preferred link is lane
        // type 4 or the segment is a roundabout. Otherwise it counts if the path bends beyond
        // signHeightLarge, or if another link is a better straight-on exit than the preferred one.
        if (num_valid_links >= RouteLayoutConfig.laneCount) 
        {
            if (RouteSignFormatter.getLinkLane(dest.preferredLink, 
                    network) == 4) 
            {
                determination = true;
            } 
            else 
            {
                if (dest.isRoundabout) 
                {
                    determination = true;
                    viaRoundabout = true;
                } 
                else 
                {
                    int index = -1;
                    for (int i = 0; i < dest.linkCount; i++) 
                    {
                        if (dest.links[i] == dest.preferredLink) 
                        {
                            index = i;
                            break;
                        }
                    }
                    
                    int[] eLinks = collectLinkIds(dest, destExpand, true, false);
                    // index stays -1 when the preferred link is not among dest.links. The code
                    // assumes the preferred link is always listed.
                    int pathAngle = computeAngle(dest.id, eLinks[index], 2, 
                            destExpand, null);
                    
                    if (pathAngle < RouteLayoutConfig.signHeightLarge 
                            || pathAngle > 360 - RouteLayoutConfig.signHeightLarge) 
                    {
                        int[] angles = new int[dest.linkCount];
                        for (int i = 0; i < dest.linkCount; i++) 
                        {
                            angles[i] = computeAngle(dest.id, eLinks[i], 2,
                                    destExpand, null);
                        }
                        
                        int closest = chooseExit(dest, destExpand, eLinks, angles);
                        if (closest != dest.preferredLink) 
                        {
                            determination = true;
                        }
                    } 
                    else 
                    {
                        determination = true;
                    }
                }
            }
        } 
        else 
        {
            // With few links, the segment still counts as a junction when the path enters lane
            // type 1 from another lane type. It also counts when the path turns back by about 180
            // degrees, within gapSmall.
            int type1 = RouteSignFormatter.getLinkLane(dest.id, network);
            if (RouteSignFormatter.getLinkLane(dest.preferredLink, network) == 1 && type1 != 1) 
            {
                determination = true;
            } 
            else 
            {
                int angle = computeAngle(dest.id, dest.preferredLink, 
                        2, destExpand, null);
                
                if (angle >= 180 - RouteLayoutConfig.gapSmall 
                        && angle <= 180 + RouteLayoutConfig.gapSmall) 
                {
                    determination = true;
                }
            }
        }
        
        return determination;
    }
    
    /**
     * Checks whether a segment belongs to the junction area around a 
     * reference segment.
     * @param id reference segment id
     * @param expand id of the checked segment
     * @param vicinity whether lane type 4 segments are accepted
     * @return true if the segment belongs to the junction area
     */
    private boolean isReachable(int id, int expand, boolean vicinity)
    {
        boolean valid = false;
        
        LinkList list = bufferPool.obtainLink();
        int status = network.readLink(id, list);
        if (status == 1)
        {
            valid = isLinkTurn(id, list, expand, vicinity);
        }
        bufferPool.releaseLink(list);
        return valid;
    }
    
    /**
     * Checks whether a segment belongs to the junction area around a 
     * reference segment.
     * @param reference reference segment id
     * @param refExpand reference segment
     * @param target segment id as the target
     * @param vicinity whether lane type 4 segments are accepted
     * @return true if the segment belongs to the junction area
     */
    private boolean isLinkTurn(int reference, LinkList refExpand, int target, boolean vicinity) 
    {
        boolean determination = false;
        
        int typeTarget = RouteSignFormatter.getLinkLane(target, network);
        // Only lane type 6 segments, or type 4 segments when vicinity is set, can belong to the
        // junction area. A type 6 segment is then excluded again if it points sideways or runs
        // nearly parallel in mode 3 (within twice markerSizeStep).
        if ((typeTarget == 4 && vicinity) 
        		|| (typeTarget == 6)) 
        {
        	determination = true;
        }
        
        if (determination) 
        {
            int horzAngle = computeAngle(reference, target, 2, refExpand, null);
            if (horzAngle >= RouteLayoutConfig.labelPadding 
                    && horzAngle <= RouteLayoutConfig.mapWidthWide
                    && (typeTarget == 6)) 
            {
                determination = false;
            }
            
            int vertAngle = computeAngle(reference, target, 3, refExpand, null);
            if ((vertAngle <= 2 * RouteLayoutConfig.markerSizeStep 
                    || vertAngle >= 360 - 2 * RouteLayoutConfig.markerSizeStep)
                    && (typeTarget == 6)) 
            {
                determination = false;
            }
        }
        
        return determination;
    }
    
    /**
     * Estimates the type of a junction.
     * @param frontDest first traversed segment
     * @param frontExpand first traversed links
     * @param rearDest last traversed segment
     * @param rearExpand last traversed links
     */
    private void classifyType(NodeHeader frontDest, LinkList frontExpand, 
            NodeHeader rearDest, LinkList rearExpand) 
    {
        if (hasRoundabout(frontDest, frontExpand, rearDest, rearExpand)) 
        {
            type = 2;
        } 
        else 
        {
            if (isThroughRoad(frontDest, frontExpand)) 
            {
                type = 3;
            } 
            else 
            {
                if (checkBranches(frontDest, frontExpand)) 
                {
                    type = 4;
                } 
                else 
                {
                    type = 1;
                }
            }
        }
    }
    
    /**
     * Checks for a roundabout on the path.
     * @param frontDest first traversed segment
     * @param frontExpand first traversed links
     * @param rearDest last traversed segment
     * @param rearExpand last traversed links
     * @return true if there is a roundabout
     */
    private boolean hasRoundabout(NodeHeader frontDest, LinkList frontExpand,
            NodeHeader rearDest, LinkList rearExpand) 
    {
        boolean found = false;
        int i = 0;
        
        int range = pathNodes.count;
        // The first and last path nodes are the start and end edges. Only the inner nodes are
        // tested for lane type 4.
        for (i = 1; i < range - 1; i++) 
        {
            int type1 = RouteSignFormatter.getLinkLane(pathNodes.items[i], network);
            if (type1 == 4) 
            {
                found = true;
                break;
            }
        } 
        
        if (found) 
        {
            // sideAngle is 180 minus the path angle, moved into 1..360. For example, a path angle
            // of 270 gives -90, which becomes 270.
            sideAngle = 180 - computeAngle(frontDest.id, rearDest.id, 
                    2, frontExpand, rearExpand);
            while (sideAngle <= 0) 
            {
                sideAngle += 360;
            }
        }
        
        return found;
    }
    
    /**
     * Checks for a fork.
     * @param dest destination segment
     * @param expand links of the destination
     * @return true if there is a fork in the segment
     */
    private boolean checkBranches(NodeHeader dest, LinkList expand) 
    {
        boolean found = false;
        
        int[] angles = collectLinkIds(dest, expand, true, false);
        boolean branchDetected = true;
        // A fork needs exactly one more link than laneCount. The two branches are the
        // preferred link and the one other link that is not the reverse of the segment.
        if (dest.linkCount != RouteLayoutConfig.laneCount + 1) 
        {
        	branchDetected = false;
        }
        
        if (branchDetected) 
        {
            int indexMain = -1;
            int indexSub = -1;
            
            for (int i = 0; i < dest.linkCount; i++)
            {
                if (dest.links[i] == dest.preferredLink)
                {
                    indexMain = i;
                } 
                else if (dest.links[i] != -dest.id) 
                {
                    indexSub = i;
                }
            }
            
            // Get the angle between the preferred and the other branch
            int cross = -1;
            int pref = angles[indexMain];
            int other = angles[indexSub];
            
            LinkList prefExpand = bufferPool.obtainLink();
            LinkList otherExpand = bufferPool.obtainLink();
            
            if (network.readLink(pref, prefExpand) == 1 
                    && network.readLink(other, otherExpand) == 1) 
            {
                cross = computeAngle(pref, other, 
                	    1, prefExpand, otherExpand);
            }
            
            bufferPool.releaseLink(prefExpand);
            bufferPool.releaseLink(otherExpand);

            if (cross != -1) 
            {
                // The two branches count as a fork when they meet nearly parallel, within
                // iconRadius. minAngle then holds their smaller separation; for example, a cross
                // angle of 350 gives 10.
                if (cross <= RouteLayoutConfig.iconRadius 
                        || cross >= 360 - RouteLayoutConfig.iconRadius) 
                {
                    found = true;
                    branchCount = 2;
                    branchLinks[0] = angles[indexMain];
                    branchLinks[1] = angles[indexSub];
                    
                    minAngle = cross < 180 ? cross : 360 - cross;
                }
            }
        }
        
        // Otherwise collect links that run nearly straight on
        if (!found) 
        {
            int index = -1;
            
            for (int i = 0; i < dest.linkCount; i++)
            {
                if (dest.links[i] == dest.preferredLink)
                {
                    index = i;
                }
            }
            
            // Fallback: if the preferred branch runs straight on, every other link also within
            // iconRadius is added as a branch. minAngle shrinks to the smallest separation found.
            int primAngle = computeAngle(dest.id, angles[index], 2, expand, null);
            if (primAngle <= RouteLayoutConfig.iconRadius 
                    || primAngle >= 360 - RouteLayoutConfig.iconRadius) 
            {                
                branchCount = 1;
                branchLinks[0] = angles[index];
                
                for (int i = 0; i < dest.linkCount; i++) 
                {
                    if (angles[i] != bufferPool.spareHeader.id) 
                    {
                        int angle = computeAngle(dest.id, angles[i],
                                2, expand, null);
                        
                        if (i != index && (angle <= RouteLayoutConfig.iconRadius 
                                || angle >= 360 - RouteLayoutConfig.iconRadius)) 
                        {
                            branchLinks[branchCount] = angles[i];
                            branchCount++;
                            
                            int diff = GeoMath.angleDelta(primAngle, angle);
                            if (minAngle > diff 
                                    || (diff > 180 && minAngle > 360 - diff)) 
                            {
                                minAngle = diff < 180 ? diff : 360 - diff;
                            }
                            found = true;
                        }
                    }
                }
            }
        }
        
        return found;
    }
    
    /**
     * Checks for a T-junction.
     * @param dest destination segment
     * @param expand links of the destination
     * @return true if all link angles lie within the side range
     */
    private boolean isThroughRoad(NodeHeader dest, LinkList expand) 
    {
        boolean found = false;
        
        if (!dest.isTerminal) 
        {
        	int[] angles = collectLinkIds(dest, expand, true, true);
        	
            int left = 0;
            int right = 360;
            
            for (int i = 0; i < dest.linkCount; i++) 
            {
                if (angles[i] != bufferPool.spareHeader.id) 
                {
                    int angle = computeAngle(dest.id, angles[i], 2, expand, null);
                    if (angle > left) 
                    {
                        left = angle;
                    }
                    if (angle < right) 
                    {
                        right = angle;
                    }
                }
            }
            
            // It is a T-junction only when every usable link lies on the side range from
            // labelPadding to mapWidthWide. A terminal segment is never one.
            found = right >= RouteLayoutConfig.labelPadding 
                    && left <= RouteLayoutConfig.mapWidthWide;
        }
        
        return found;
    }
    
    /**
     * Determines road types based on the classification code.
     * @param startId starting segment id
     * @param endId end segment id
     */
    private void classifyRoadTypes(int startId, int endId) 
    {
    	roadType = 1;
    	
        int typeStart = RouteSignFormatter.getLinkKind(startId, network);
        int typeEnd = RouteSignFormatter.getLinkKind(endId, network);
        
        // Link kinds 2 and below count as highway. The result codes are 1 normal to normal, 2
        // normal to highway, 3 highway to normal and 4 highway to highway.
        if (typeStart <= 2) 
        {
            if (typeEnd <= 2) 
            {
                roadType = 4;
            } 
            else 
            {
                roadType = 3;
            }
        } 
        else 
        {
            if (typeEnd <= 2) 
            {
                roadType = 2;
            } 
            else 
            {
                roadType = 1;
            }
        }
        
        adjustRoadType();
    }
    
    /**
     * Adjusts road types when the end edge has lane type 5.
     */
    private void adjustRoadType() 
    {
        int type = RouteSignFormatter.getLinkLane(endEdge.id, network);
        if (type == 5) 
        {
            if (roadType == 1) 
            {
                roadType = 2;
            } 
            else if (roadType == 3) 
            {
                NodeHeader expand = bufferPool.obtainHeader();
                int status = 1;
                endEdge.copyTo(expand);
                
                // From the end edge, the walk follows lane type 5 segments along their preferred
                // links. It stops at preferred link 0, at a failed load, or at the first segment
                // that is not lane type 5.
                do 
                {
                    status = network.addEntry(expand.preferredLink, expand);
                    if (status == 1) 
                    {
                        type = RouteSignFormatter.getLinkLane(expand.id, network);
                        if (type != 5 
                        	    && RouteSignFormatter.isRestricted(expand.id, network)) 
                        {
                            roadType = 4;
                        }
                    }                    
                } 
                while (expand.preferredLink != 0 && status == 1
                        && type == 5);
              
                bufferPool.releaseHeader(expand);
            }            
        }
    }
    
    /**
     * Determines whether the end edge differs from the branch found from the 
     * start edge.
     * @param dest destination segment
     * @param expand links of the destination
     * @param other segment of the other side
     */
    private void computeSide(NodeHeader dest, LinkList expand, NodeHeader other) 
    {
        int[] angles = collectLinkIds(dest, expand, true, false);
        
        // If a unique branch is found, the side is opposite when that branch is not the other
        // segment. Otherwise the side is decided by whether the two segments share a node.
        int index = findBranchIndex(dest, expand, true, angles, true);
        if (index >= 0) 
        {
            flagOpposite = angles[index] != other.id;
        } 
        else 
        {
            LinkList otherExpand = bufferPool.obtainLink();
            int status = network.readLink(other.id, otherExpand);
            if (status == 1) 
            {
                flagOpposite = !hasCommonNode(expand, other);                
            }
            bufferPool.releaseLink(otherExpand);
        }
    }
    
    /**
     * Estimates the turn direction on the path.  
     * @param frontDest first traversed segment
     * @param frontExpand first traversed links
     * @param rearDest last traversed segment
     * @param rearExpand last traversed links
     * @return always true
     */
    private boolean classifyTurn(NodeHeader frontDest, LinkList frontExpand, 
            NodeHeader rearDest, LinkList rearExpand) 
    {
    	boolean reported = true;
    	approachAngle = computeAngle(frontDest.id, rearDest.id, 2,
    			frontExpand, rearExpand);
    	
        if (type == 2) 
        {
            // Count the exits along the roundabout
            int count = 0;
            NodeHeader entry = bufferPool.obtainHeader();
            
            // Exits are counted only on the inner roundabout nodes that have more than
            // laneCount links. A node counts when one of its flagged links leaves the
            // roundabout (lane type is not 4). With debugDrawEnabled, each such node counts
            // without checking its links.
            int range = pathNodes.count - 1;
            for (int i = 1; i < range; i++) 
            {
                int id = pathNodes.items[i];
                int queryResult = network.addEntry(id, entry);
                if (queryResult == 1) 
                {
                    if (entry.linkCount > RouteLayoutConfig.laneCount) 
                    {
                        int type1 = RouteSignFormatter.getLinkLane(id, network);
                        if (type1 == 4) 
                        {
                            boolean found = false;
                            if (!RouteLayoutConfig.debugDrawEnabled) 
                            {
                                for (int j = 0; j < entry.linkCount; j++) 
                                {
                                    type1 = RouteSignFormatter.getLinkLane(entry.links[j], network);
                                    if (type1 != 4 
                                            && entry.linkFlags[j]) 
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) 
                                {
                                    count++;
                                }
                            } 
                            else 
                            {
                                count++;
                            }
                        }
                    }
                }
            }
            bufferPool.releaseHeader(entry);
            
            // Counts above 12, or zero, are reported as 0.
            turnKind = normalizeValue(count);
            
        } 
        else 
        {
            int[] angles = collectLinkIds(frontDest, frontExpand, true, false);
            int[] rAngles = new int[frontDest.linkCount];
            
            for (int i = 0; i < frontDest.linkCount; i++) 
            {
                rAngles[i] = computeAngle(frontDest.id, angles[i], 2,
                        frontExpand, null);
            }
            
            int pathAngle = computeAngle(frontDest.id, rearDest.id, 2,
                    frontExpand, rearExpand);
            int closest = chooseExit(frontDest, frontExpand, angles, rAngles);
            
            // If the end edge is the chosen exit, the turn is 15 for a bend between markerSizeMin
            // and 180 and 14 for a bend between 180 and 360 minus markerSizeMin. Nearly straight
            // gives 13, unless the junction is a bifurcation, which is refined further.
            if (closest == rearDest.id) 
            {
                // 1. The end edge is the chosen exit
                if (pathAngle > RouteLayoutConfig.markerSizeMin && pathAngle < 180)
                {
                	turnKind = 15;
                }
                else if (pathAngle < 360 - RouteLayoutConfig.markerSizeMin 
                        && pathAngle > 180)
                {
                    turnKind = 14;
                }
                else if (type == 4) 
                {
                    refineTurn(frontDest, frontExpand, rearDest, rearExpand, angles, rAngles);
                }
                else
                {
                    turnKind = 13;
                }
            } 
            else 
            {
                if (pathAngle >= 180 - RouteLayoutConfig.gapSmall 
                        && pathAngle <= 180 + RouteLayoutConfig.gapSmall) 
                {
                    // 2. Around 180 degrees
                    turnKind = 16;
                    
                    if (frontDest.isTerminal) 
                    {
                        reversed = true;
                    }
                } 
                else 
                {
                    if (closest != 0) 
                    {
                        int closestAngle = computeAngle(frontDest.id, closest, 2, 
                                frontExpand, null);
                        
                        // With the exit and the path on the same side of 180, the larger angle
                        // means kind 15 and the smaller means kind 14. On opposite sides, the path
                        // angle alone decides.
                        if ((closestAngle > 180 && pathAngle > 180) 
                                || (closestAngle < 180 && pathAngle < 180)) 
                        {
                            // 3. Same side rule
                            if (pathAngle > closestAngle) 
                               {
                                   turnKind = 15;
                               } 
                               else 
                               {
                                   turnKind = 14;
                               }
                        } 
                        else 
                        {
                            // Angles within gapSmall of 180 leave turnKind unchanged in this
                            // branch.
                            if (pathAngle >= 0 
                                    && pathAngle < 180 - RouteLayoutConfig.gapSmall) 
                            {
                                turnKind = 15;
                            } 
                            else if (pathAngle > 180 + RouteLayoutConfig.gapSmall 
                                    && pathAngle < 360) 
                            {
                                turnKind = 14;
                            }
                        }
                    } 
                    else 
                    {
                        // 4. Single other link rule
                        if (frontDest.linkCount == RouteLayoutConfig.laneCount + 1) 
                        {
                            int firstAngle = 0;
                            
                            for (int i = 0; i < frontDest.linkCount; i++) 
                            {
                                if (frontDest.links[i] != frontDest.preferredLink
                                         && frontDest.links[i] != -frontDest.id 
                                         && angles[i] != bufferPool.spareHeader.id) 
                                {
                                    firstAngle = rAngles[i];
                                    break;
                                }
                            }
                            
                            if ((firstAngle > 180 && pathAngle > 180) 
                                    || (firstAngle < 180 && pathAngle < 180)) 
                            {
                                if (pathAngle > firstAngle) 
                               {
                                   turnKind = 15;
                               } 
                               else 
                               {
                                   turnKind = 14;
                               }
                            } 
                            else 
                            {
                                if (pathAngle >= 0 
                                        && pathAngle < 180 - RouteLayoutConfig.gapSmall) 
                                {
                                    turnKind = 15;
                                } 
                                else if (pathAngle > 180 + RouteLayoutConfig.gapSmall 
                                        && pathAngle < 360) 
                                {
                                    turnKind = 14;
                                }
                            }
                        } 
                        else 
                        {
                            // 5. Bifurcation rule 
                            refineTurn(frontDest, frontExpand, rearDest, rearExpand, angles, rAngles);
                        }
                    }
                }
            }
        }
        
        return reported;
    }
    
    /**
     * Refined turn direction for a bifurcation junction.
     * @param frontDest first traversed segment
     * @param frontExpand first traversed links
     * @param rearDest last traversed segment
     * @param rearExpand last traversed links
     * @param angles ids of the connecting links
     * @param rAngles angles of the connecting links
     */
    private void refineTurn(NodeHeader frontDest, LinkList frontExpand, 
    		NodeHeader rearDest, LinkList rearExpand, int[] angles, int[] rAngles) 
    {
        int pathAngle = computeAngle(frontDest.id, rearDest.id, 2,
                frontExpand, rearExpand);
        
        if (type == 4 && branchCount == 2) 
        {
            int firstAngle = 0;
            
            for (int i = 0; i < frontDest.linkCount; i++) 
            {
                if (frontDest.links[i] != frontDest.preferredLink
                         && frontDest.links[i] != -frontDest.id 
                         && angles[i] != bufferPool.spareHeader.id) 
                {
                    // The last qualifying link is used, unless an earlier one runs nearly straight
                    // on, which stops the search.
                    firstAngle = rAngles[i];
                    // Stop at a link that runs nearly straight on
                    if (firstAngle <= RouteLayoutConfig.iconRadius 
                            || firstAngle >= 360 - RouteLayoutConfig.iconRadius) 
                    {
                        break;
                    }
                }
            }
            
            if ((firstAngle > 180 && pathAngle > 180) 
                    || (firstAngle < 180 && pathAngle < 180)) 
            {
                if (pathAngle > firstAngle) 
               {
                   turnKind = 15;
               } 
               else 
               {
                   turnKind = 14;
               }
            } 
            else 
            {
                if (pathAngle >= 0 
                        && pathAngle < 180 - RouteLayoutConfig.gapSmall) 
                {
                    turnKind = 15;
                } 
                else if (pathAngle > 180 + RouteLayoutConfig.gapSmall 
                        && pathAngle < 360) 
                {
                    turnKind = 14;
                }
            }
        } 
        else 
        {
            if (pathAngle >= 0 
                    && pathAngle < 180 - RouteLayoutConfig.gapSmall) 
            {
                turnKind = 15;
            } 
            else if (pathAngle > 180 + RouteLayoutConfig.gapSmall 
                    && pathAngle < 360) 
            {
                turnKind = 14;
            }
        }
    }
    
    /**
     * Determines the path geometry class.
     */
    private void computeRouteClass() 
    {
        routeClass = 3;
        
        if (type == 4) 
        {
            // This local shadows the type field only inside this block, so the checks below it
            // read the field again. Here it is 1 when the end edge is lane type 5.
            int type = RouteSignFormatter.getLinkLane(endEdge.id, network) == 5 ? 1 : 0;
            boolean restricted = false;
            // Only the last branch other than the end edge decides restricted.
            for (int i = 0; i < branchCount; i++) 
            {
                if (branchLinks[i] != endEdge.id) 
                {
                    restricted = RouteSignFormatter.isRestricted(branchLinks[i], network);
                }
            }
            if ((turnKind == 13
                  || flagOpposite == false)
                && type == 0
                && !restricted
                && !viaRoundabout) 
            {
                routeClass = 1;
            }
        } 
        
        if (type == 1 
            && turnKind == 13
            && !viaRoundabout) 
        {
            routeClass = 1;
        }
        
        // Any turn of kind 13 gets class 1, whatever the checks above decided.
        if (turnKind == 13) 
        {
        	routeClass = 1;
        }
    }
    
    /**
     * Determines the distance value to use as the turn distance.
     */
    private void selectTurnDistance() 
    {
        // Only normal junctions and bifurcations use the side distances. Kind 15 takes the
        // right-side distance, kind 14 the left-side distance, and anything else the start
        // distance.
        if (type == 1 
                || type == 4) 
        {
            if (turnKind == 15) 
            {
                turnDistance = rightDist;
            } 
            else if (turnKind == 14) 
            {
                turnDistance = leftDist;
            } 
            else 
            {
                turnDistance = startDistance;
            }
        } 
        else 
        {
            turnDistance = startDistance;
        }
    }
    
    /**
     * Indicates no turns have been calculated, by setting all values to -1.
     */
    private void reset() 
    {
        visitedNodes.clear();
        pathNodes.clear();
        
        lookAheadDist = -1;
        
        type = -1;
        roadType = -1;
        // 6 is the least significant level. updateLevels only lowers it.
        mostSignificantLevel = 6;
        turnKind = -1;
        turnDistance = -1;
        startDistance = -1;
        exitDistance = -1;
        distToDest = -1;
        pathDistance = -1;
        routeClass = -1;
        
        minAngle = 180;
        sideAngle = 180;
        approachAngle = 180;
        
        // maxLevel starts at 0, so only positive speeds raise it.
        maxLevel = 0;
        recursionDepth = 0;
        searched = false;
        
        startEdge.reset();
        endEdge.reset();
    }
    
    /**
     * Selects a link segment ahead along the path.
     * @param dest destination segment
     * @param destExpand links of the destination
     * @param eLinks ids of the connecting links
     * @param angles angles of the connecting links
     * @return link segment id, or 0 if none was chosen
     */
    private int chooseExit(NodeHeader dest, LinkList destExpand, int[] eLinks, int[] angles) 
    {
        int x = 0;
        
        // The path branch is found first. Without one, the closest link is used in its place if it
        // is within signHeightSmall of straight on. The rules below are then tried in order until
        // one gives a link.
        int pOnPath = findBranchIndex(dest, destExpand, false, eLinks, true);
        int e = findClosestIndex(dest, eLinks, angles);
        
        if (pOnPath < 0) 
        {
            if (e >= 0 
                    && (angles[e] <= RouteLayoutConfig.signHeightSmall 
                            || angles[e] >= 360 - RouteLayoutConfig.signHeightSmall)) 
            {
                pOnPath = e;
            }
        }
        
        if (pOnPath >= 0) 
        {
            // 1. Branch is also the closest link
            if (e == pOnPath 
                    && (angles[e] <= RouteLayoutConfig.labelPadding 
                            || angles[e] >= RouteLayoutConfig.mapWidthWide)) 
            {
                boolean found = false;
                
                for (int i = 0; i < dest.linkCount; i++) 
                {
                    if (eLinks[i] != eLinks[pOnPath] 
                           && dest.links[i] != -dest.id 
                           && eLinks[i] != bufferPool.spareHeader.id) 
                    {
                        if (sameSide(dest.id, dest.links[i]) 
                                || crossesSide(dest.links[i], dest.id)) 
                        {
                            found = true;
                            break;
                        }
                    }
                }
                
                if (!found) 
                {
                    x = dest.links[pOnPath];
                }
            }
            
            // 2. Restricted section
            if (x == 0) 
            {
                if (RouteSignFormatter.isRestricted(dest.id, network)
                        && RouteSignFormatter.isRestricted(eLinks[pOnPath], network)) 
                {
                    boolean found = false;
                    
                    for (int i = 0; i < dest.linkCount; i++) 
                    {
                        if (i != pOnPath
                                && dest.links[i] != -dest.id 
                                && eLinks[i] != bufferPool.spareHeader.id) 
                        {
                            if (RouteSignFormatter.isRestricted(eLinks[i], network)) 
                            {
                                found = true;
                            }
                        }
                    }
                    
                    if (!found)
                    {
                        if (angles[pOnPath] <= RouteLayoutConfig.markerSizeMin 
                                || angles[pOnPath] >= 360 - RouteLayoutConfig.markerSizeMin) 
                        {
                            x = dest.links[pOnPath];
                        }
                    }
                }
            }
            
            // 3. Branch runs straight on
            if (x == 0) 
            {
                if (angles[pOnPath] < RouteLayoutConfig.labelPadding 
                        || angles[pOnPath] > RouteLayoutConfig.mapWidthWide) 
                {
                    boolean found = false;
                    
                    for (int i = 0; i < dest.linkCount; i++) 
                    {
                        if (eLinks[i] != eLinks[pOnPath] 
                               && dest.links[i] != -dest.id 
                               && eLinks[i] != bufferPool.spareHeader.id) 
                        {
                            if (angles[i] <= RouteLayoutConfig.signHeightSmall 
                                    || angles[i] >= 360 - RouteLayoutConfig.signHeightSmall) 
                            {
                                found = true;
                            }
                        }
                    }
                    
                    if (!found) 
                    {
                        x = dest.links[pOnPath];
                    }
                }
            }
            
            // 4. Branch is much straighter than the closest other link
            if (x == 0) 
            {
                if (angles[pOnPath] <= RouteLayoutConfig.markerSizeMin 
                        || angles[pOnPath] >= 360 - RouteLayoutConfig.markerSizeMin) 
                {
                    int minDigitized = 180;
                    // nanadi stays -1 if the segment has only the branch link. The code assumes at
                    // least one other link exists here.
                    int nanadi = -1;
                    
                    for (int i = 0; i < dest.linkCount; i++) 
                    {
                        if (i != pOnPath) 
                        {
                            int angle = angles[i];
                            if (angle < minDigitized 
                                    || 360 - angle < minDigitized) 
                            {
                                minDigitized = angle < 180 ? angle : 360 - angle;
                                nanadi = i;
                            }
                        }
                    }   
                   
                    int onPathAngle = angles[pOnPath] < 180 ? angles[pOnPath] : 360 - angles[pOnPath];
                    // The closest other link must be at least three times further from straight on
                    // than the branch. For example, a branch 5 off needs the other link 15 or more
                    // off. Either the branch must be at least markerSizeStep off, or the other
                    // link at least 3 times markerSizeStep off.
                    if (minDigitized >= onPathAngle * 3 
                            && !crossesSide(eLinks[nanadi], dest.id)) 
                    {
                        if (onPathAngle >= RouteLayoutConfig.markerSizeStep 
                        		|| minDigitized >= 3 * RouteLayoutConfig.markerSizeStep) 
                        {
                            x = dest.links[pOnPath];
                        }
                    }
                }
            }
            
            // 5. Branch is sideways and the closest link runs straight on
            if (x == 0) 
            {
                if (angles[pOnPath] >= RouteLayoutConfig.labelPadding 
                        && angles[pOnPath] <= RouteLayoutConfig.mapWidthWide 
                        && (angles[e] <= RouteLayoutConfig.markerSizeMin 
                                || angles[e] >= 360 - RouteLayoutConfig.markerSizeMin)) 
                {
                    boolean found = false;
                    
                    for (int i = 0; i < dest.linkCount; i++) 
                    {
                        if (i != e) 
                        {
                            if (eLinks[i] != -dest.id 
                                    && eLinks[i] != bufferPool.spareHeader.id) 
                            {
                                if (angles[i] <= RouteLayoutConfig.signHeightSmall 
                                        || angles[i] >= 360 - RouteLayoutConfig.signHeightSmall) 
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (!found) 
                    {
                        if (sameSide(dest.id, eLinks[e])) 
                        {
                            x = dest.links[e];
                        }
                    }
                }
            }
            
            // 6. Closest link of the same road kind
            if (x == 0) 
            {
                if (angles[e] <= RouteLayoutConfig.markerSizeStep
                        || angles[e] >= 360 - RouteLayoutConfig.markerSizeStep) 
                {
                    // The closest link is taken over a branch that bends by at least angleLimit,
                    // but only when both are of the same link kind.
                    if (angles[pOnPath] >= RouteLayoutConfig.angleLimit 
                            && angles[pOnPath] <= 360 - RouteLayoutConfig.angleLimit) 
                    {
                        if (RouteSignFormatter.getLinkKind(dest.id, network) == RouteSignFormatter.getLinkKind(
                                dest.links[e], network)) 
                        {
                            x = dest.links[e];
                        }
                    }
                }
            }
        } 
        else 
        {
            // 7. No branch found: take the closest link if it runs straight on
            if (e >= 0) 
            {
                int angle = angles[e];
                if (angle <= RouteLayoutConfig.markerSizeMin 
                        || angle >= 360 - RouteLayoutConfig.markerSizeMin) 
                {
                    x = dest.links[e];
                }
            }
        }
        
        return x;
    }
    
    /**
     * Obtains the angle between two connected segments.
     * 
     * @param destMid id of the destination segment
     * @param frontMid id of the front segment
     * @param mode measuring mode (1, 2 or 3)
     * @param destExpand links of the destination
     * @param frontExpand links of the front side, or null to load them
     * @return angle in degrees
     */
    private int computeAngle(int destMid, int frontMid, 
    		int mode, LinkList destExpand, LinkList frontExpand) 
    {
        // 180 is returned when the front links cannot be loaded. Most callers then treat the link
        // as neither straight on nor sideways.
        int b = 180;
        boolean valid = true;
        int i = 0;
        LinkList front = bufferPool.obtainLink();
        
        if (frontExpand == null) 
        {
            int result = network.addItem(frontMid, front);
            valid = result == 1;
        } 
        else 
        {
            frontExpand.copyTo(front);
        }
        
        if (valid) 
        {
            int searchAngle;
            int secondSearchAngle;
            
            // Widen the search range when leaving a lane type 5 segment
            if (RouteSignFormatter.getLinkLane(destMid, network) == 5 
                    && RouteSignFormatter.getLinkLane(frontMid, network) != 5) 
            {
                searchAngle = RouteLayoutConfig.laneWidthStep * 2; 
                secondSearchAngle = RouteLayoutConfig.laneWidthStep / 2;
            }
            else
            {
                searchAngle = RouteLayoutConfig.laneWidthStep;
                secondSearchAngle = RouteLayoutConfig.laneWidthStep / 4;
            }
            
            // computeAngleSpan may replace the front list while it walks forward. It works on
            // copies so that destExpand and the loaded front list stay unchanged for the second
            // pass.
            LinkList destExpandC = bufferPool.obtainLink();
            LinkList frontC = bufferPool.obtainLink();
            
            destExpand.copyTo(destExpandC);
            front.copyTo(frontC);
            b = computeAngleSpan(destMid, frontMid, mode, searchAngle, destExpandC, frontC);
            
            // A result near straight on (at most labelPadding, or at least mapWidthWide) is
            // measured again over a shorter range. The short result wins if it clearly bends at
            // least iconRadius more, or if it is nearly straight (within markerSizeMin) and
            // straighter than the first. For example, b=350 (10 off) and i=355 (5 off) with
            // markerSizeMin 8 gives 355.
            if (b <= RouteLayoutConfig.labelPadding 
                    || b >= RouteLayoutConfig.mapWidthWide) 
            {
                destExpand.copyTo(destExpandC);
                front.copyTo(frontC);
                i = computeAngleSpan(destMid, frontMid, mode, secondSearchAngle, destExpandC, frontC);
                
                int diffB = b > 180 ? 360 - b : b;
                int diffI = i > 180 ? 360 - i : i;
                if (diffI >= RouteLayoutConfig.iconRadius && diffI > diffB) 
                {                    
                    b = i;
                }
                if (diffI <= RouteLayoutConfig.markerSizeMin && diffI < diffB) 
                {                    
                    b = i;
                }
            }
            bufferPool.releaseLink(destExpandC);
            bufferPool.releaseLink(frontC);
        }
        bufferPool.releaseLink(front);
        
        return b;
    }
    
    /**
     * Obtains the angle between two connected segments within a search range.
     * 
     * @param destMid id of the destination segment
     * @param frontMid id of the front segment
     * @param mode measuring mode (1, 2 or 3)
     * @param searchAngle search range
     * @param destExpand links of the destination
     * @param frontExpand links of the front side
     * @return angle in degrees
     */
    private int computeAngleSpan(int destMid, int frontMid, 
    		int mode, int searchAngle, LinkList destExpand, LinkList frontExpand) 
    {
        int b = 180;
        int k = -1;
        // The sign of a segment id gives its direction. Positive ids are read from point 0 towards
        // the last point, and negative ids the other way round.
        boolean forward = frontMid > 0;
        int end1;
        int end2;
        
        // Obtain the reference span on the destination segment
        if (mode == 1)
        {
            if (destMid > 0)
            {
                end1 = 0;
                end2 = GeoMath.findBoundary(destExpand.xs, destExpand.ys, 
                        destExpand.count, searchAngle, true);
                
                if (end2 < 0)
                {
                    end2 = destExpand.count - 1;
                }
            }
            else
            {
                end1 = destExpand.count - 1;
                end2 = GeoMath.findBoundary(destExpand.xs, destExpand.ys, 
                        destExpand.count, searchAngle, false);
                
                if (end2 < 0)
                {
                    end2 = 0;
                }
            }
        }
        else if (destMid > 0)
        {
            end1 = GeoMath.findBoundary(destExpand.xs, destExpand.ys, 
                    destExpand.count, searchAngle, false);
            
            if (end1 < 0)
            {
                end1 = 0;
            }
            end2 = destExpand.count - 1;
        }
        else
        {
            end1 = GeoMath.findBoundary(destExpand.xs, destExpand.ys, 
                    destExpand.count, searchAngle, true);
            
            if (end1 < 0)
            {
                end1 = destExpand.count - 1;
            }
            end2 = 0;
        }
        
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        
        // Select a front point
        if (mode != 3) 
        {
            if (forward) 
            {
                x1 = frontExpand.xs[0];
                y1 = frontExpand.ys[0];
                x2 = frontExpand.xs[frontExpand.count - 1];
                y2 = frontExpand.ys[frontExpand.count - 1];
            } 
            else 
            {
                x1 = frontExpand.xs[frontExpand.count - 1];
                y1 = frontExpand.ys[frontExpand.count - 1];
                x2 = frontExpand.xs[0];
                y2 = frontExpand.ys[0];
            }
            
            // Go another step forward if the target is not included in a 
            // limited search
            NodeHeader buffer = bufferPool.obtainHeader();
            // When the front segment is too short to reach searchAngle, the search steps onto the
            // next branch. It then retries with searchAngle grown by k. The loop ends once an
            // index is found, or when no entry or no unique branch is available.
            while (k < 0) 
            {
                k = GeoMath.findBoundary(frontExpand.xs, frontExpand.ys, 
                        frontExpand.count, searchAngle, forward);
                if (k < 0) 
                {
                    int status = network.addEntry(frontMid, buffer);
                    if (status != 1) 
                    {
                        break;
                    }
                    
                    int index = findBranchIndex(buffer, frontExpand, false, null, false);
                    if (index >= 0) 
                    {
                        frontMid = buffer.links[index];
                        int result2 = network.readLink(frontMid, frontExpand);
                        if (result2 != 1) 
                        {
                            break;
                        }
                        
                        forward = frontMid > 0;
                        searchAngle += k;
                    } 
                    else 
                    {
                        break;
                    }
                }
            }
            bufferPool.releaseHeader(buffer);
            
            // If no point within range was found, x2/y2 keep the far end of the front segment
            // chosen above.
            if (k >= 0)
            {
                x2 = frontExpand.xs[k];
                y2 = frontExpand.ys[k];
            }
        }
        else
        {
            if (frontMid > 0)
            {
                int p = GeoMath.findBoundary(frontExpand.xs, frontExpand.ys, 
                        frontExpand.count, searchAngle, false);
                
                if (p < 0)
                {
                    p = 0;
                }
                
                x1 = frontExpand.xs[p];
                y1 = frontExpand.ys[p];
                x2 = frontExpand.xs[frontExpand.count - 1];
                y2 = frontExpand.ys[frontExpand.count - 1];
            }
            else
            {
                int p = GeoMath.findBoundary(frontExpand.xs, frontExpand.ys, 
                        frontExpand.count, searchAngle, true);
                
                if (p < 0)
                {
                    p = frontExpand.count - 1;
                }
                
                x1 = frontExpand.xs[p];
                y1 = frontExpand.ys[p];
                x2 = frontExpand.xs[0];
                y2 = frontExpand.ys[0];
            }
        }
        
        // Obtain the angle of a branch
        b = GeoMath.angleBetween(destExpand.xs[end1], destExpand.ys[end1], 
        		destExpand.xs[end2], destExpand.ys[end2], x1, y1, x2, y2);
        // segmentAngle may return a negative value. Adding 360 keeps the result in 0..359; for
        // example, -30 becomes 330.
        if (b < 0) 
        {
            b += 360;
        }
        
        return b;
    }
    
    /**
     * Returns the index of a branch segment from the current point.
     * @param dest current-point segment
     * @param destExpand links of the destination
     * @param forward whether to use forward link ids when no common node is found
     * @param angles precomputed link ids, or null
     * @param allowLeftRight if false, only the common node search is done
     * @return index to dest.links, or -1
     */
    private int findBranchIndex(NodeHeader dest, LinkList destExpand, 
            boolean forward, int[] angles, boolean allowLeftRight) 
    {
        recursionDepth++;
        // The depth guard exists because findBranchIndex calls collectLinkIds and computeAngle, and
        // computeAngleSpan calls findBranchIndex again. From the fifth nested call on, it returns
        // -1 without searching. The counter is decremented on both exits so the depth stays
        // balanced.
        if (recursionDepth >= 5) 
        {
            recursionDepth--;
            return -1;
        }
        
        int index = -1;
        
        int[] sub = collectLinkIds(dest, destExpand, false, false);
        boolean found = false;
        
        NodeHeader frontBuffer = bufferPool.obtainHeader();
        for (int i = 0; i < dest.linkCount; i++) 
        {
            if (dest.links[i] != -dest.id 
            		&& sub[i] != bufferPool.spareHeader.id) 
            {
                int result = network.addEntry(sub[i], frontBuffer);
                if (result == 1) 
                {
                    found = hasCommonNode(destExpand, frontBuffer);
                    if (found) 
                    {
                        // A second link that shares a node with the destination makes the result
                        // ambiguous. The index is then dropped to -1 instead of keeping either
                        // link.
                        if (index != -1) 
                        {
                            index = -1;
                            break;
                        }
                        index = i;
                    }
                }
            }
        }
        bufferPool.releaseHeader(frontBuffer);
        
        // With allowLeftRight false, only the common-node search counts. computeAngleSpan relies
        // on this so the nested call stays cheap.
        if (allowLeftRight) 
        {
            // Fall back to the single link on the same side
            if (index == -1) 
            {
                int angle = 0;
                if (forward) 
                {
                    if (angles != null) 
                    {
                        index = findIndexNear(dest.id, dest.linkCount, angles);
                        if (index >= 0) 
                        {
                            angle = angles[index];
                        }
                    } 
                    else 
                    {
                        int[] forwardLinks = collectLinkIds(dest, destExpand, true, false);
                        index = findIndexNear(dest.id, dest.linkCount, forwardLinks);
                        if (index >= 0) 
                        {
                            angle = forwardLinks[index];
                        }
                    }
                } 
                else 
                {
                    index = findIndexNear(dest.id, dest.linkCount, sub);
                    if (index >= 0) 
                    {
                        angle = sub[index];
                    }
                }
                
                // A single same-side link is accepted only if it does not point sideways. An angle
                // between labelPadding and mapWidthWide rejects it.
                if (index >= 0 && angle != 0) 
                {
                    int ang = computeAngle(dest.id, angle, 2, 
                            destExpand, null);
                    if (ang >= RouteLayoutConfig.labelPadding 
                            && ang <= RouteLayoutConfig.mapWidthWide) 
                    {
                        index = -1;
                    }
                }
            }
        }
        
        recursionDepth--;
        
        return index;
    }
    
    /**
     * Returns the ids of the segments reached through each link of a segment.
     * @param dest destination segment
     * @param expand links of the destination
     * @param forward whether links without a flag may be followed
     * @param newMode changes which lane type 6 segments are excluded
     * @return segment id array
     */
    private int[] collectLinkIds(NodeHeader dest, LinkList expand, boolean forward, boolean newMode) 
    {
        int[] newIds;
        
        NodeHeader buffer = bufferPool.obtainHeader();
        boolean useNew = false;
        int code = -1;
        boolean directed = false;
        
        if (dest.isResolved) 
        {
            newIds = new int[dest.linkCount];
            
            for (int i = 0; i < dest.linkCount; i++) 
            {
                if (isUsable(dest, i, forward)) 
                { 
                	// code keeps the status of the last load. If following a link failed, the raw
                	// link id is stored instead of buffer.id.
                	code = network.addEntry(dest.links[i], buffer);
                	
                	if (dest.preferredLink == buffer.id)
                	{
                	    directed = true;
                	}
                	else
                	{
                	    directed = false;
                	}
                	
                    // Lane type 4/6 segments are followed along their preferred links until a
                    // segment outside the junction area is reached. The recorded id is then that
                    // segment, not the direct link. The loop stops at a self-reverse link or an
                    // unresolved segment.
                    while (code == 1 && 
                            isLinkTurn(dest.id, expand, buffer.id, directed)) 
                    { 
                        if (buffer.preferredLink != -buffer.id) 
                        { 
                            if (buffer.isResolved) 
                            {
                                code = network.addEntry(buffer.preferredLink, buffer);
                            } 
                            else 
                            {
                                if (newMode 
                                        && RouteSignFormatter.getLinkLane(buffer.id, 
                                                network) == 6) 
                                {
                                    useNew = true;
                                }
                                break;
                            } 
                        } 
                        else 
                        {
                            break;
                        } 
                    } 
                    
                    // An unresolved lane type 6 segment reached through an unflagged link is
                    // replaced by the pool's spare id, but only in the default mode. In newMode,
                    // only the case found inside the loop above is replaced.
                    if (!buffer.isResolved 
                            && RouteSignFormatter.getLinkLane(buffer.id, 
                                    network) == 6 
                            && !newMode 
                            && !dest.linkFlags[i]) 
                    {
                    	useNew = true; 
                    }
                    
                    if (RouteLayoutConfig.antialiasEnabled
                        && RouteSignFormatter.getLinkKind(buffer.id, 
                                network) == 6) 
                    {
                    	useNew = true;
                    }
                } 
                else 
                {
                	useNew = true;
                }
                
                // The spare id marks an unusable link. Every caller skips entries equal to
                // bufferPool.spareHeader.id. useNew is reset so that the mark does not carry over to
                // the next link.
                if (useNew) 
                {
                	newIds[i] = bufferPool.spareHeader.id; 
                	useNew = false;
                } 
                else if (code == 1) 
                {
                    newIds[i] = buffer.id;
                } 
                else 
                {
                	newIds[i] = dest.links[i]; 
                }
            }
        } 
        else 
        {
        	// For an unresolved segment, the raw link array itself is returned, not a copy.
        	// Callers must not write into the result.
        	newIds = dest.links; 
        }
        
        bufferPool.releaseHeader(buffer);
        
        return newIds;
    }
    
    /**
     * Checks for a link segment suitable for driving.
     * @param dest reference segment
     * @param i array index of the link segment
     * @param forward whether links without a flag are accepted
     * @return true if the segment is valid
     */
    private boolean isUsable(NodeHeader dest, int i, boolean forward)
    {
        boolean determination = false;
        
        // A link is usable only if it is open. An unflagged link must also be unrestricted and
        // requested with forward set.
        if (dest.linkOpen[i] 
                && (dest.linkFlags[i] 
                        || !RouteSignFormatter.isRestricted(dest.links[i], network)) 
                && (dest.linkFlags[i] 
                        || forward))
        {
            determination = true;
        }
        
        return determination;
    }
    
    /**
     * Returns the number of links from a point.
     * @param dest destination segment
     * @return number of connections
     */
    private int countValidEdges(NodeHeader dest) 
    {
        int num_valid_links = 0;
        
        for (int i = 0; i < dest.linkCount; i++) 
        {
            if (dest.linkOpen[i]) 
            {
                if (RouteSignFormatter.getLinkKind(dest.links[i], network) != 6) 
                {
                    // The link back into the same segment in reverse (id equal to -dest.id) is not
                    // counted as a way out.
                    if (dest.id != -dest.links[i])
                    {
                        num_valid_links++;
                    }
                }
            }
        }
        
        return num_valid_links;
    }
    
    /**
     * Returns whether a left-of-center edge is available. 
     * @param dest destination segment
     * @param destAngle angle of the path between
     * @param angles angles of the connecting links
     * @return true if it is a left-of-center edge route
     */
    private boolean hasEdgeLeft(NodeHeader dest, int destAngle, int[] angles) 
    {
        boolean hasLeft = false;
        
        for (int i = 0; i < dest.linkCount; i++) 
        {
            if (dest.links[i] != dest.preferredLink) 
            {
                if (dest.links[i] != -dest.id) 
                {
                    if (dest.linkFlags[i]) 
                    {
                        int angle = angles[i];
                        if ((angle > 180 && destAngle > 180) 
                                || (angle < 180 && destAngle < 180)) 
                        {
                            if (angle < destAngle) 
                            {
                                hasLeft = true;
                            }
                        } 
                        else 
                        {
                            if (angle > 180 && destAngle < 180) 
                            {
                                hasLeft = true;
                            }
                        }
                    }
                }
            }
        }
        
        return hasLeft;
    }
    
    /**
     * Returns whether a right-of-center edge is available. 
     * @param dest destination segment
     * @param destAngle angle of the path between
     * @param angles angles of the connecting links
     * @return true if it is a right-of-center edge route
     */
    private boolean hasEdgeRight(NodeHeader dest, int destAngle, int[] angles) 
    {        
        boolean hasRight = false;        
        
        for (int i = 0; i < dest.linkCount; i++) 
        {
            if (dest.links[i] != dest.preferredLink) 
            {
                if (dest.links[i] != -dest.id) 
                {
                    if (dest.linkFlags[i]) 
                    {
                        int angle = angles[i];
                        
                        if ((angle > 180 && destAngle > 180) 
                                || (angle < 180 && destAngle < 180)) 
                        {
                            if (angle > destAngle) 
                            {
                                hasRight = true;
                            }
                        } 
                        else 
                        {
                            if (angle < 180 && destAngle > 180) 
                            {
                                hasRight = true;
                            }
                        }
                    }
                }
            }
        }
        
        return hasRight;
    }
    
    /**
     * Checks whether a given segment is an end point with a value of at least 
     * the given level.
     * @param id segment id
     * @param level level code
     * @return true for a match
     */
    private boolean hasMatchingLevel(int id, int level) 
    {
        boolean determination = false;
        
        int[] keys = network.getDestinationLinks();
        int[] values = network.getDestinationOffsets();
        for (int i = 0; i < keys.length; i++) 
        {
            // Every key is scanned, so a duplicate id matches if any of its values reaches the
            // level.
            if (id == keys[i]) 
            {
                if (level <= values[i]) 
                {
                    determination = true;
                }
            }
        }
        
        return determination;
    }
    
    /**
     * Sets the final destination to this junction.
     * @param dest destination segment
     */
    private void setDestination(NodeHeader dest) 
    {
        visitedNodes.add(dest.id);
        pathNodes.add(dest.id);
        
        type = 5;
        int type1 = RouteSignFormatter.getLinkKind(dest.id, network);
        if (type1 <= 2) 
        {
            roadType = 4;
        } 
        else 
        {
            roadType = 1;
        }
        // A destination is reported as type 5, straight on (13), class 3.
        turnKind = 13;
        routeClass = 3;
        
        // A destination reached on the first step keeps the start distance from the first load.
        // Only an unset (-1) value is filled from the destination cost.
        if (startDistance < 0) 
        {
        	startDistance = dest.distance;
        }
        turnDistance = startDistance;
        int[] keys = network.getDestinationLinks();
        int[] values = network.getDestinationOffsets();
        for (int i = 0; i < keys.length; i++) 
        {
            if (dest.id == keys[i])
            {
                exitDistance = dest.distance - values[i];
                exitDistance = exitDistance < 0 ? 0 : exitDistance;
                distToDest = exitDistance;
                pathDistance = exitDistance;
            }
        }
        
        // Load the start and end edges
        int firstNode = pathNodes.items[0];
        network.addEntry(firstNode, startEdge);
        
        int lastNode = pathNodes.items[pathNodes.count-1];
        network.addEntry(lastNode, endEdge);
    }
    
    /**
     * Maps a count to 1..12, any other value to 0.
     * @param level a given value
     * @return normalized value
     */
    private int normalizeValue(int level) 
    {
        int x;
        
        switch (level) 
        {
            case 1: 
            {
                x = 1; 
                break;
            }
            
            case 2: 
            {
                x = 2; 
                break;
            }
            
            case 3: 
            {
                x = 3; 
                break;
            }
            
            case 4: 
            {
                x = 4; 
                break;
            }
            
            case 5: 
            {
                x = 5; 
                break;
            }
            
            case 6: 
            {
                x = 6; 
                break;
            }
            
            case 7: 
            {
                x = 7; 
                break;
            }
            
            case 8: 
            {
                x = 8; 
                break;
            }
            
            case 9: 
            {
                x = 9; 
                break;
            }
            
            case 10: 
            {
                x = 10; 
                break;
            }
            
            case 11: 
            {
                x = 11; 
                break;
            }
            
            case 12: 
            {
                x = 12; 
                break;
            }
            
            default: 
            {
                x = 0; 
                break;
            }
        }
        
        return x;
    }
    
    /**
     * Returns a string representation of the object.
     * @return a string representation of the object
     */
    public String toString() 
    {
        // The type and road-type text is left out for unknown codes, including -1 after reset.
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("Junction");
        buffer.append(" (");
        buffer.append(distToDest);
        buffer.append(" meters from dest.)");
        
        buffer.append("\nJunction type: ");
        switch (type)
        {
	        case 1 : 
	        {
	            buffer.append("normal");
	            break;
	        }
	        
	        case 2 : 
	        {
	            buffer.append("roundabout");
	            break;
	        }
	        
	        case 3 : 
	        {
	            buffer.append("T-junction");
	            break;
	        }
	        
	        case 4 : 
	        {
	            buffer.append("bifurcation");
	            break;
	        }
	        
	        case 5 : 
	        {
	            buffer.append("destination");
	            break;
	        }
	        
	        default:
	            break;
        }
        
        buffer.append("\nRoad types: ");
        switch (roadType)
        {
	        case 1 : 
	        {
	            buffer.append("normal -> normal");
	            break;
	        }
	        
	        case 2 : 
	        {
	            buffer.append("noraml -> highway");
	            break;
	        }
	        
	        case 3 : 
	        {
	            buffer.append("highway -> normal");
	            break;
	        }
	        
	        case 4 : 
	        {
	            buffer.append("highway -> highway");
	            break;
	        }
	        
	        default:
	            break;
        }
        
        buffer.append(" (most significant road level = ");
        buffer.append(mostSignificantLevel);
        buffer.append(")");
        
        return buffer.toString();
    }
    
    /**
     * Merges a following junction into this one. The path buffers and 
     * edges of the other junction are cleared.
     * @param other a given junction
     * @param bufferPool slot pool
     */
    public void mergeFrom(Junction other, SlotPool bufferPool)
    {
    	// The path nodes and end edge of the other junction are cleared after the copy calls. Its
    	// following junction becomes this one's.
    	other.pathNodes.addAll(pathNodes);
        other.endEdge.copyTo(endEdge);
        other.pathNodes.clear();
        other.endEdge.reset();
        other.startEdge.reset();
        other.visitedNodes.addAll(visitedNodes);
        other.visitedNodes.clear();
                
        // Combine all road types
        roadType = mergeRoadType(roadType, other.roadType);
        // A merged junction is always reported as turn kind 16. The turn distance restarts from
        // this junction's start distance.
        turnKind = 16; 
        
        mostSignificantLevel = other.mostSignificantLevel < mostSignificantLevel 
	            ? other.mostSignificantLevel : mostSignificantLevel;
        maxLevel = other.maxLevel > maxLevel
                ? other.maxLevel : maxLevel;
	    pathDistance = other.pathDistance;
	    turnDistance = startDistance;
	    routeClass = other.routeClass > routeClass ? other.routeClass : routeClass;
	    
        LinkList list = bufferPool.obtainLink();
        int status = network.readLink(startEdge.id, list);
        if (status == 1)
        {
            computeSide(startEdge, list, endEdge); 
        }
        bufferPool.releaseLink(list);
        
        nextJunction = other.nextJunction;
        
        searched = searched || other.searched;
    	reversed = reversed || other.reversed;
    }
    
    /**
     * Returns combined road type.
     * @param ra last road type value
     * @param rb next road type value
     * @return int combined road type value
     */
    private int mergeRoadType(int ra, int rb) 
    {
    	int ret = 1;
    	
        // Combined road type: the start side comes from ra and the end side from rb. For example,
        // ra 3 and rb 2 give 4. Values outside 1..4 give 1.
        if (ra == 4 || ra == 3) 
        {
            if (rb == 1 || rb == 3) 
            {
                ret = 3;
            } 
            else if (rb == 2 || rb == 4) 
            {
                ret = 4;
            }
        } 
        else if (ra == 2 || ra == 1) 
        {
            if (rb == 1 || rb == 3) 
            {
                ret = 1;
            } 
            else if (rb == 2 || rb == 4) 
            {
                ret = 2;
            }
        }
        
        return ret;
    }
    
    /**
     * Extends the visited nodes along the preferred links from the last 
     * visited node, and returns the number of added segments.
     * @param searchExpand distance to advance
     * @param mode search mode
     * @return number of added segments
     */
    public int advanceAlongPath(int searchExpand, int mode) 
    {
        int valid = 0;
        
        NodeHeader buffer = bufferPool.obtainHeader();
        // The caller must make sure visitedNodes is not empty, since the last visited id is read
        // directly.
        int last = visitedNodes.items[visitedNodes.count-1];
        int step = 0;
        int status = -1;
        
        int destCode = 0;
        if (mode == RouteLayoutConfig.routeDepthMax) 
        {
            destCode = 1;
        }
        
        if (network.addEntry(last, buffer) == 1) 
        {
            while (step < searchExpand) 
            {
                int preferred = buffer.preferredLink;
                
                // The walk never steps onto an end point.
                if (hasMatchingLevel(preferred, 0)) 
                {
                    break; 
                }
                
                status = network.addEntry(preferred, buffer);
                if (status != 1) 
                {
                    break;
                }
                
                step += RouteSignFormatter.findLinkDistance(network, buffer);
                
                if (destCode == 0) 
                {
                    visitedNodes.add(buffer.id);
                    valid++;
                } 
                else 
                {
                    if (step <= searchExpand) 
                    {
                        visitedNodes.add(buffer.id);
                        valid++;
                        // In mode routeDepthMax the walk adds exactly one segment. If it fits,
                        // lookAheadDist is its length minus 7; otherwise it is the part left
                        // within searchExpand.
                        lookAheadDist = RouteSignFormatter.findLinkDistance(network, buffer) - 7;
                        break;
                    } 
                    else 
                    {
                        visitedNodes.add(buffer.id);
                        valid++;
                        lookAheadDist = RouteSignFormatter.findLinkDistance(network, buffer) - (step - searchExpand);
                        break;
                    }
                }
            } 
            if (status == 1 
                    && destCode == 0) 
            {
                // The overshoot beyond searchExpand is subtracted from the last segment length.
                // For example, step 130, searchExpand 100 and segment 50 give 20.
                lookAheadDist = RouteSignFormatter.findLinkDistance(network, buffer) - (step - searchExpand);
            }
        }
        bufferPool.releaseHeader(buffer);
        
        return valid;
    }
    
    /**
     * Searches the only connecting segment on the same side as a segment.
     * @param destMid reference segment id
     * @param frontDest number of connections
     * @param frontLinks connecting segment ids
     * @return segment index, or -1 if there is none or more than one
     */
    private int findIndexNear(int destMid, int frontDest, int[] frontLinks) 
    {
        int x = -1;
        boolean y = false;
        
        for (int i = 0; i < frontDest; i++)
        {
            if (frontLinks[i] != -destMid
            	    && frontLinks[i] != bufferPool.spareHeader.id) 
            {
                if (sameSide(destMid, frontLinks[i])) 
                {
                    // A second same-side match sets the result to -1, and it stays -1 for the rest
                    // of the loop because y remains set.
                    if (!y) 
                    {
                        x = i;
                        y = true;
                    } 
                    else 
                    {
                        x = -1;
                    }
                }
            }
        }
        
        return x;
    }
        
    /**
     * Searches an index with an angle closest to a direct path.
     * @param dest reference segment
     * @param eLinks connecting segment ids
     * @param angles connecting segment angles
     * @return segment index
     */
    private int findClosestIndex(NodeHeader dest, int[] eLinks, int[] angles) 
    {
        int x = -1;
        int min = 181;
        
        for (int i = 0; i < dest.linkCount; i++) 
        {
            // Spare-id entries are skipped. Angles are folded to 0..180 before comparing. min
            // starts at 181 so that even a 180 turn can win; -1 means nothing usable.
            if (eLinks[i] == bufferPool.spareHeader.id) 
            {
                continue;
            }
            
            int compAngle = angles[i];
            
            if (compAngle > 180) 
            {
                compAngle = 360 - compAngle;
            }
            if (compAngle < min) 
            {
                x = i;
                min = compAngle;
            }
        }        
        
        return x;
    }
    
    /**
     * Returns whether two segments share a node group.
     * @param eExpand forward segment
     * @param rear other segment
     * @return true if there are common nodes
     */
    private boolean hasCommonNode(LinkList eExpand, NodeHeader rear) 
    {
        boolean found = false;
        
        LinkList rExpand = bufferPool.obtainLink();
        // findSignedLinkId supplies the segment id whose points are compared. Zero or negative ids,
        // including Integer.MIN_VALUE, mean no common node.
        int rIndex = RouteSignFormatter.findSignedLinkId(rear, network);
        
        if (rIndex > 0 && network.readLink(rIndex, rExpand) == 1) 
        {
            // Items are compared in priorityOrder (1, 2, 0, 3), and the first item pair in the
            // same group decides the result. A null item on either side is skipped.
            for (int i = 0; i < priorityOrder.length; i++) 
            {
                int index = priorityOrder[i];
                
                RouteSign l1 = eExpand.findSign(index);
                RouteSign l2 = rExpand.findSign(index);
                if (l1 != null && l2 != null && l1.textId == l2.textId) 
                {
                    found = true;
                    break;
                }
            }
        }
        
        bufferPool.releaseLink(rExpand);
        
        return found;
    }
    
    /**
     * Checks the side relationship.
     * @param me first segment id
     * @param other target segment id
     * @return true if both or neither are restricted
     */
    private boolean sameSide(int me, int other) 
    {
        boolean flag = false;
        
        // True when both or neither segment is restricted.
        if ((RouteSignFormatter.isRestricted(me, network)
                    && RouteSignFormatter.isRestricted(other, network)) 
                || (!RouteSignFormatter.isRestricted(me, network) 
                        && !RouteSignFormatter.isRestricted(other, network)))
        {
            flag = true;
        }
        
        return flag;
    }
    
    /**
     * Checks the side relationship.  
     * @param me first segment id
     * @param other target segment id
     * @return true if only the first segment is restricted
     */
    private boolean crossesSide(int me, int other) 
    {
        boolean flag = false;
        
        if (RouteSignFormatter.isRestricted(me, network) 
                && !RouteSignFormatter.isRestricted(other, network))
        {
            flag = true;
        }
        
        return flag;
    }
}
