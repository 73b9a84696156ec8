package unnamed;

import java.util.Vector;

/**
 * Builds the route instructions the guidance thread plays: from a matched position it searches the
 * next junction along the route (Junction), and turns it into the prompts of one RouteInstruction:
 * the maneuver icon, the name of the road taken, its shield, the zoomed maneuver map, the spoken
 * announcements (RouteSignFormatter.encodeSign) and, at the end of the route, the arrival mark.
 *
 * An instruction covers the links from its start position up to the end of the junction (the exit
 * link not included), or up to the destination. When the next junction is further away than the
 * announcement limit of its kind (RouteSignFormatter.segmentWidth), a dummy instruction without
 * prompts covers the road up to that limit instead ("follow the road").
 *
 * Maneuver icons (index of /i/maneuver/D1-24 and N1-24): 0 straight on, 1 slight right, 2 right,
 * 3 sharp right, 4 slight left, 5 left, 6 sharp left, 7 U-turn, 8 keep right, 9 keep left,
 * 10 exit, 11 to 22 roundabout exit 1 to 12, 23 destination.
 *
 * Sound direction codes (encodeSign) are the announced distance in tenths of the distance unit
 * (kilometre or mile): 10, 4 and 3; code 1 is "now", without a distance.
 */
public class InstructionBuilder implements InstructionSource {

    /** Furthest the junction search walks along the route, in metres. */
    private static final int SEARCH_LIMIT = RouteLayoutConfig.distanceLimitFar;

    /** The zoomed maneuver map is shown from this distance before the junction, in metres. */
    private static final int OVERLAY_DISTANCE = 400;

    /** The maneuver map shows this much of the approach and of each way out, in metres. */
    private static final int OVERLAY_APPROACH = 100;
    private static final int OVERLAY_EXIT = 80;

    /** The arrival mark fires this close to the destination, in metres. */
    private static final int ARRIVAL_DISTANCE = 30;

    /** The "now" announcement is timed to end about this long before the junction, in ms. */
    private static final int NOW_LEAD_TIME = 3000;

    /** Most instructions getItemsFor lists. */
    private static final int MAX_ITEMS = 100;

    /** Sign kind holding an exit number. */
    private static final int SIGN_EXIT = 3;

    private RouteStore network;
    private SlotPool pool;
    private NodeHeader node;
    /** The road taken (its signs stay in use while the prompts are built), and scratch shapes. */
    private LinkList link;
    private LinkList shape;
    private RouteInstruction[] items;
    private int displayType;

    public InstructionBuilder() {
        this.pool = new SlotPool();
        this.node = new NodeHeader();
        this.link = new LinkList();
        this.shape = new LinkList();
        this.items = new RouteInstruction[0];
        // Type 1 by default, so map prompts are built until setDisplayType says otherwise.
        this.displayType = 1;
    }

    /**
     * Attaches the route data. With newRoute the junction slots and the listed instructions of the
     * previous route are dropped.
     */
    public void attachRoute(RouteStore routeStore, boolean newRoute) {
        this.network = routeStore;
        if (newRoute) {
            // Without newRoute, the pool and the listed instructions carry over to the new store.
            this.pool = new SlotPool();
            this.items = new RouteInstruction[0];
        }
    }

    /**
     * The host's display type: type 1 shows the zoomed maneuver map, so only then are map prompts
     * added.
     */
    public void setDisplayType(int type) {
        this.displayType = type;
    }

    /**
     * True while the position lies on the stretch the instruction covers: on one of its links and
     * not past its end.
     */
    public boolean coversPosition(LcResult position, RouteInstruction instruction) {
        if (instruction == null || instruction.coveredLinkCount <= 0) {
            return false;
        }
        // Only statuses 1 and 4 are accepted, as in buildNext.
        if (position.status != 1 && position.status != 4) {
            return false;
        }
        int index = -1;
        for (int i = 0; i < instruction.coveredLinkCount; i++) {
            if (instruction.coveredLinks[i] == position.linkId) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return false;
        }
        // The end may lie inside the last link.
        if (index == instruction.coveredLinkCount - 1 && instruction.distanceOnLastLink != -1
                && position.distanceOnLink > instruction.distanceOnLastLink) {
            return false;
        }
        return true;
    }

    /**
     * Builds into next the instruction that starts at the given position; previous is the
     * instruction before it. Returns 1 when built, -4 when the route data ahead is still loading,
     * -3 when the position is not on a known part of the route, -2 at a dead end and -1 on a
     * route data error.
     */
    public int buildNext(LcResult position, RouteInstruction previous, RouteInstruction next, boolean metric) {
        next.clear();
        // Every slot of actions is reset, not only those in use.
        for (int i = 0; i < next.actions.length; i++) {
            next.actions[i].reset();
        }
        if (this.network == null) {
            return -1;
        }
        if (position.status != 1 && position.status != 4) {
            return -3;
        }
        int status = this.network.addEntry(position.linkId, this.node);
        if (status != 1) {
            // A store status of -3 is reported as -4 (still loading); any other failure as -3.
            return status == -3 ? -4 : -3;
        }
        if (!this.node.isResolved) {
            return -3;
        }
        // node.distance is the distance to the destination from the link's start. 5000 - 120 =
        // 4880 from the position; a negative result is taken as 0.
        int start = this.node.distance - position.distanceOnLink;
        if (start < 0) {
            start = 0;
        }
        next.coverageStart = start;

        Junction junction = new Junction(this.pool, this.network);
        int result = junction.computeTurn(position.linkId, position.distanceOnLink, SEARCH_LIMIT, true);
        // The try starts right after computeTurn, so destroy runs on every return, including -4
        // and -2 passed on.
        try {
            if (result == -4 || result == -2) {
                return result;
            }
            if (result == 1) {
                // A junction beyond the announcement limit of its kind is reached through a
                // dummy instruction that ends at that limit.
                int limit = RouteSignFormatter.segmentWidth(junction);
                // With start 5000, the junction 2000 from the destination and a limit of 1500, the
                // junction is 3000 ahead. A dummy then runs until 3500 remain.
                if (start - junction.distToDest > limit) {
                    return buildDummy(position, next, junction.distToDest + limit);
                }
                return buildInstruction(position, junction, next, metric);
            }
            // Any other result: no junction within SEARCH_LIMIT, so a dummy covers that far.
            return buildDummy(position, next, start - SEARCH_LIMIT);
        } finally {
            junction.destroy();
        }
    }

    /**
     * Lists the instructions from the given position to the destination; getItems returns them
     * afterwards.
     */
    public RouteInstruction[] getItemsFor(LcResult start) {
        Vector list = new Vector();
        LcResult position = new LcResult();
        position.copyFrom(start);
        RouteInstruction previous = null;
        boolean metric = AppSettings.isMetric();
        // At most MAX_ITEMS instructions. The list also ends at the first failed build, at the
        // arrival mark, or at the end of the route.
        while (list.size() < MAX_ITEMS) {
            RouteInstruction instruction = new RouteInstruction();
            if (buildNext(position, previous, instruction, metric) != 1) {
                break;
            }
            list.addElement(instruction);
            if (isFinal(instruction) || !positionAfter(instruction, position)) {
                break;
            }
            previous = instruction;
        }
        this.items = new RouteInstruction[list.size()];
        list.copyInto(this.items);
        return this.items;
    }

    public RouteInstruction[] getItems() {
        return this.items;
    }

    /**
     * A dummy instruction: the links from the position on until the distance to the destination
     * falls to endDistance, without prompts.
     */
    private int buildDummy(LcResult position, RouteInstruction instruction, int endDistance) {
        // A target past the destination is clamped to 0.
        if (endDistance < 0) {
            endDistance = 0;
        }
        int id = position.linkId;
        int end = -1;
        int reached = instruction.coverageStart;
        // Capped at 500 links, so a cycle of preferredLink cannot loop forever.
        for (int steps = 0; steps < MAX_ITEMS * 5; steps++) {
            if (this.network.addEntry(id, this.node) != 1) {
                break;
            }
            addLink(instruction, id);
            // Distance to the destination at the link's end: a link starting 800 out with length
            // 300 ends at 500.
            int linkEnd = this.node.distance - this.node.length;
            if (linkEnd <= endDistance || !this.node.isResolved || this.node.preferredLink == 0) {
                // The dummy ends inside this link, or at its end when the route goes no further.
                int offset = this.node.distance - endDistance;
                // offset counts from the link's start: a link starting at 800 with endDistance 650
                // gives 150. An offset of 0 or the full length leaves the end at -1.
                if (linkEnd <= endDistance && offset > 0 && offset < this.node.length) {
                    end = offset;
                    reached = endDistance;
                } else {
                    // Otherwise the dummy reaches the link's end, never below 0.
                    reached = linkEnd < 0 ? 0 : linkEnd;
                }
                break;
            }
            reached = linkEnd;
            id = this.node.preferredLink;
        }
        // No link could be read, which is reported as a route data error.
        if (instruction.coveredLinkCount == 0) {
            return -1;
        }
        instruction.distanceToDestination = reached;
        instruction.distanceOnLastLink = end;
        instruction.isDummy = true;
        return 1;
    }

    /**
     * An instruction for the junction found: covered links, then its prompts.
     */
    private int buildInstruction(LcResult position, Junction junction, RouteInstruction instruction, boolean metric) {
        IntSet visited = junction.visitedNodes;
        for (int i = 0; i < visited.count; i++) {
            addLink(instruction, visited.items[i]);
        }
        // With no links visited, only the position's own link is covered.
        if (instruction.coveredLinkCount == 0) {
            addLink(instruction, position.linkId);
        }
        // A negative distance is taken as 0.
        int maneuver = junction.distToDest < 0 ? 0 : junction.distToDest;
        instruction.distanceToDestination = maneuver;
        instruction.distanceOnLastLink = -1;
        boolean destination = junction.type == 5;
        // The destination lies inside its link: the instruction ends there.
        if (destination && this.network.addEntry(instruction.coveredLinks[instruction.coveredLinkCount - 1], this.node) == 1) {
            int offset = this.node.distance - maneuver;
            if (offset > 0 && offset < this.node.length) {
                instruction.distanceOnLastLink = offset;
            }
        }

        // Signs of the road taken: the exit link, or the destination's own link.
        int exitId = junction.endEdge.id != 0 ? junction.endEdge.id : instruction.coveredLinks[instruction.coveredLinkCount - 1];
        RouteSign major = null;
        RouteSign secondary = null;
        RouteSign exit = null;
        boolean minor = false;
        if (this.network.addItem(exitId, this.link) == 1) {
            major = RouteSignFormatter.selectPrimarySign(this.link);
            // A secondary sign is looked up only for a primary sign of kind 1.
            if (major != null && major.kind == 1) {
                secondary = this.link.findSign(2);
                // A sign without text (textId -1) counts as none, here and for the exit sign.
                if (secondary != null && secondary.textId == -1) {
                    secondary = null;
                }
            }
            if (RouteSignFormatter.isRamp(junction) || junction.roadType == 3) {
                exit = this.link.findSign(SIGN_EXIT);
                if (exit != null && exit.textId == -1) {
                    exit = null;
                }
            }
            minor = RouteSignFormatter.isMinorLink(this.link);
        }
        int start = instruction.coverageStart;

        // The icon prompt always comes first and shows from the start of the instruction.
        VoicePrompt prompt = nextPrompt(instruction);
        prompt.type = 8;
        prompt.iconId = getIcon(junction);
        prompt.destDistance = start;

        String label = RouteSignFormatter.buildSignLabel(major, secondary, exit != null ? exit.getText() : null);
        if (label.length() > 0) {
            prompt = nextPrompt(instruction);
            prompt.type = 1;
            prompt.text = label;
            prompt.destDistance = start;
        }

        // A shield only when the primary sign has an icon.
        if (major != null && major.iconId != -1) {
            prompt = nextPrompt(instruction);
            prompt.type = 64;
            prompt.shieldNameType = major.kind;
            prompt.shieldSegId = exitId;
            prompt.segmentId = exitId;
            prompt.destDistance = start;
        }

        // No maneuver map at the destination.
        if (!destination && this.displayType == 1) {
            prompt = nextPrompt(instruction);
            if (fillOverlay(junction, prompt.extra)) {
                prompt.type = 4;
                // A junction 2000 from the destination shows the map from 2400 down to 2000.
                prompt.destDistance = maneuver + OVERLAY_DISTANCE;
                prompt.playEnd = maneuver;
            } else {
                // The slot nextPrompt took is given back and reset.
                instruction.actions[--instruction.actionCount].reset();
            }
        }

        // Announcements before the junction: far ones on major roads, then "now" at the start of
        // the stretch where the junction can no longer be mistaken for an earlier turn.
        int now = RouteSignFormatter.segmentOffset(junction, minor);
        // The now point must lie before the junction; otherwise it is moved iconWidthTiny ahead of
        // it.
        if (now <= maneuver) {
            now = maneuver + RouteLayoutConfig.iconWidthTiny;
        }
        // Major roads (level 2 or below, or road type 3 and up) get 10 and 4, others only 3.
        int[] codes = (junction.mostSignificantLevel <= 2 || junction.roadType >= 3) ? new int[] {10, 4} : new int[] {3};
        for (int i = 0; i < codes.length; i++) {
            // Tenths to metres: 10, 4 and 3 give 1000, 400 and 300, or 1609, 643 and 482 in miles.
            int distance = metric ? codes[i] * 100 : codes[i] * 1609 / 10;
            // Skipped when the instruction starts closer than this distance, or when it would play
            // no earlier than the now point.
            if (start < maneuver + distance || maneuver + distance <= now) {
                continue;
            }
            prompt = nextPrompt(instruction);
            prompt.type = 2;
            RouteSignFormatter.encodeSign(junction.type, junction.roadType, junction.turnKind, codes[i], false, prompt, major, secondary, exit);
            // A 400 announcement for a junction at 2000 plays from 2400 and is dropped after 2200.
            prompt.destDistance = maneuver + distance;
            // Too late for this distance once half of it is gone.
            prompt.playEnd = maneuver + distance / 2;
            // Priorities rise toward the junction: 1 and 2 for the far ones, codes.length + 1 for
            // now.
            prompt.priority = i + 1;
            prompt.turnIndex = 0;
            prompt.roadClass = junction.roadType;
            // An announcement without sounds gives back its slot.
            if (prompt.soundCount == 0) {
                instruction.actions[--instruction.actionCount].reset();
            }
        }

        prompt = nextPrompt(instruction);
        prompt.type = 2;
        RouteSignFormatter.encodeSign(junction.type, junction.roadType, junction.turnKind, 1, false, prompt, major, secondary, exit);
        if (!destination) {
            // The following maneuver is never added at the destination.
            appendFollowing(junction, prompt);
        }
        // Plays from the now point, timed against the junction distance to end about NOW_LEAD_TIME
        // before it.
        prompt.destDistance = now;
        prompt.offsetMs = NOW_LEAD_TIME;
        prompt.offsetRef = maneuver;
        prompt.playEnd = maneuver;
        prompt.priority = codes.length + 1;
        prompt.turnIndex = 0;
        prompt.roadClass = junction.roadType;
        if (prompt.soundCount == 0) {
            instruction.actions[--instruction.actionCount].reset();
        }

        // isFinal looks for this type 32 to end the list.
        if (destination) {
            prompt = nextPrompt(instruction);
            prompt.type = 32;
            prompt.destDistance = maneuver + ARRIVAL_DISTANCE;
        }
        instruction.isDummy = false;
        return 1;
    }

    /**
     * When the next junction follows closely, "then" and that maneuver are added to the "now"
     * announcement.
     */
    private void appendFollowing(Junction junction, VoicePrompt prompt) {
        int gap = RouteSignFormatter.getTypeWidth(junction);
        // Nothing follows without an exit link, and nothing is added to a silent announcement.
        if (junction.endEdge.id == 0 || prompt.soundCount == 0) {
            return;
        }
        Junction next = new Junction(this.pool, this.network);
        // The search starts on the exit link and walks at most gap; the next junction must also
        // lie within gap of this one.
        if (next.computeTurn(junction.endEdge.id, 0, gap, false) == 1 && junction.distToDest - next.distToDest <= gap) {
            RouteSign major = null;
            if (next.endEdge.id != 0 && this.network.addItem(next.endEdge.id, this.shape) == 1) {
                major = RouteSignFormatter.selectPrimarySign(this.shape);
            }
            RouteSignFormatter.encodeSign(next.type, next.roadType, next.turnKind, 0, true, prompt, major, null, null);
        }
        // Freed whether or not a following maneuver was found.
        next.destroy();
    }

    /**
     * Fills the zoomed maneuver map: the approach, the junction links and the way out on the
     * route, plus the other ways out of the junction. Returns false when the junction links
     * cannot be read.
     */
    private boolean fillOverlay(Junction junction, MapActionData data) {
        IntSet path = junction.pathNodes;
        // The approach and at least one more link are needed.
        if (path.count < 2) {
            return false;
        }
        data.reset();
        data.linkIndex = 0;
        for (int i = 0; i < path.count; i++) {
            if (this.network.addEntry(path.items[i], this.node) != 1) {
                return false;
            }
            RouteSegmentInfo info = nextLink(data);
            info.routeId = path.items[i];
            info.accessType = 3;
            if (i == 0) {
                // The approach shows its last 100: a 250 link starts at 150, and a shorter link
                // shows from 0.
                int from = this.node.length - OVERLAY_APPROACH;
                info.firstSwitchType = 3;
                info.firstSwitchPos = (short) (from < 0 ? 0 : from);
                info.mileStart = info.firstSwitchPos;
                // The map is centred on the junction and turned to the approach heading.
                if (this.network.addItem(path.items[0], this.shape) == 1 && this.shape.count >= 2) {
                    // A positive id takes the shape's last point and the one before it. Otherwise
                    // it takes the first and the second.
                    int last = path.items[0] > 0 ? this.shape.count - 1 : 0;
                    int before = path.items[0] > 0 ? last - 1 : 1;
                    data.pivotX = this.shape.xs[last];
                    data.pivotY = this.shape.ys[last];
                    data.mapAngle = GeoMath.bearing(this.shape.xs[before], this.shape.ys[before], this.shape.xs[last], this.shape.ys[last]);
                }
            } else if (i == path.count - 1) {
                // The way out shows up to 80, or all of a shorter link.
                int to = this.node.length < OVERLAY_EXIT ? this.node.length : OVERLAY_EXIT;
                info.secondSwitchType = 2;
                info.secondSwitchPos = (short) to;
                info.mileEnd = (short) to;
            }
        }
        // The other ways out at the junction node.
        if (this.network.addEntry(path.items[0], this.node) == 1) {
            for (int i = 0; i < this.node.linkCount; i++) {
                int id = this.node.links[i];
                // Skipped: the route's way out, the node's id negated, and links already drawn.
                if (id == this.node.preferredLink || id == -this.node.id || data.containsLink(id)) {
                    continue;
                }
                RouteSegmentInfo info = nextLink(data);
                info.routeId = id;
                info.accessType = (byte) (this.node.linkOpen[i] ? 2 : 1);
                info.mileEnd = (short) OVERLAY_EXIT;
            }
        }
        // A pivotX of -1 means no centre was set, and the map is then refused.
        return data.pivotX != -1;
    }

    private static RouteSegmentInfo nextLink(MapActionData data) {
        // Reuses the objects data already holds past linkCount, allocating only beyond them.
        RouteSegmentInfo info = data.linkCount < data.links.length ? data.links[data.linkCount] : null;
        if (info == null) {
            info = new RouteSegmentInfo();
        }
        info.reset();
        data.addLink(info);
        return info;
    }

    /**
     * Icon index for the junction, see the class comment.
     */
    private static int getIcon(Junction junction) {
        if (junction.type == 5) {
            return 23;
        }
        if (junction.type == 2) {
            // Roundabout exits 1 to 12 give icons 11 to 22; any other number shows straight on.
            return junction.turnKind >= 1 && junction.turnKind <= 12 ? 10 + junction.turnKind : 0;
        }
        if (junction.turnKind == 16) {
            return 7;
        }
        // Only kinds 14 (left) and 15 (right) turn; any other kind shows straight on.
        if (junction.turnKind != 14 && junction.turnKind != 15) {
            return 0;
        }
        boolean right = junction.turnKind == 15;
        if (RouteSignFormatter.isRamp(junction) || junction.roadType == 3) {
            return 10;
        }
        if (junction.type == 4) {
            return right ? 8 : 9;
        }
        // approachAngle is clockwise from straight on: up to 180 to the right, above it to the left.
        int angle = right ? junction.approachAngle : 360 - junction.approachAngle;
        // A left turn with approachAngle 300 gives 360 - 300 = 60.
        if (angle < RouteLayoutConfig.angleLimit) {
            return right ? 1 : 4;
        }
        if (angle > 180 - RouteLayoutConfig.angleLimit) {
            return right ? 3 : 6;
        }
        return right ? 2 : 5;
    }

    private static VoicePrompt nextPrompt(RouteInstruction instruction) {
        // No bounds check: actions must hold every prompt one instruction can take.
        VoicePrompt prompt = instruction.actions[instruction.actionCount++];
        prompt.reset();
        return prompt;
    }

    private static void addLink(RouteInstruction instruction, int id) {
        if (instruction.coveredLinkCount == instruction.coveredLinks.length) {
            // Grows by 20 links at a time.
            int[] links = new int[instruction.coveredLinkCount + 20];
            System.arraycopy(instruction.coveredLinks, 0, links, 0, instruction.coveredLinkCount);
            instruction.coveredLinks = links;
        }
        instruction.coveredLinks[instruction.coveredLinkCount++] = id;
    }

    private static boolean isFinal(RouteInstruction instruction) {
        for (int i = 0; i < instruction.actionCount; i++) {
            if (instruction.actions[i].type == 32) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves position just past the end of the instruction: on along its last link, or to the
     * start of the next link. False at the end of the route.
     */
    private boolean positionAfter(RouteInstruction instruction, LcResult position) {
        int last = instruction.coveredLinks[instruction.coveredLinkCount - 1];
        if (this.network.addEntry(last, this.node) != 1) {
            return false;
        }
        int offset;
        if (instruction.distanceOnLastLink != -1 && instruction.distanceOnLastLink < this.node.length) {
            // Just past the cut inside the last link; a cut at or past its length goes on to the
            // next link.
            offset = instruction.distanceOnLastLink + 1;
        } else {
            if (this.node.preferredLink == 0 || this.network.addEntry(this.node.preferredLink, this.node) != 1) {
                return false;
            }
            offset = 0;
        }
        position.status = 1;
        // After the second addEntry this is the next link's id; otherwise it is the last link's.
        position.linkId = this.node.id;
        position.distanceOnLink = offset;
        // For example, 1200 - 151 = 1049 from the new position.
        position.distanceToDestination = this.node.distance - offset;
        return true;
    }
}
