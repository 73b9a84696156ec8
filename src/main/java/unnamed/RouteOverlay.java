package unnamed;

import java.util.Vector;

/**
 * Handler 404: the itinerary of the loaded route, one step per road followed, in driving order.
 * Each step has the maneuver icon that begins it, its length and the road's name. While
 * following, the active step is the one the last position lies on.
 */
public class RouteOverlay extends Screen {

    /**
     * One step of the itinerary.
     */
    public static class Step {
        /**
         * Icon of the maneuver that begins the step, or -1 when its instruction carries none.
         */
        public int iconId;
        /**
         * Metres of this step, plus any "follow the road" stretches just before it.
         */
        public int distance;
        /**
         * Road name from the instruction, or "" when it carries no text.
         */
        public String text;

        public Step(int iconId, int distance, String text) {
            this.iconId = iconId;
            this.distance = distance;
            this.text = text;
        }
    }

    public boolean hasRoute;
    public Step[] steps;
    public int activeStep;
    public boolean following;
    public ScreenNode view;
    /** Distance left to the destination at each step's maneuver. */
    private int[] stepEnds;

    public RouteOverlay(int id, AppController host) {
        super(id, host);
    }

    public void init() {
        steps = null;
        activeStep = 0;
        following = true;
        hasRoute = false;
    }

    /**
     * Drops the steps, so the next refresh builds them again from the route.
     */
    public void clear() {
        steps = null;
        activeStep = 0;
        // The view's rows are dropped too, so it never lists steps that are no longer held.
        if (view instanceof NavItineraryScreen) {
            ((NavItineraryScreen) view).clearItems();
        }
    }

    /**
     * Shows the itinerary in view, building the steps first.
     */
    public void attach(ScreenNode view) {
        this.view = view;
        // Steps are built before the view is pushed, so it has them when first shown.
        refresh();
        following = true;
        context.pushScreen(view);
        if (view instanceof NavItineraryScreen) {
            ((NavItineraryScreen) view).checkItinerary();
        }
    }

    /**
     * Builds the steps once the whole route is loaded, if they were dropped since.
     */
    public void refresh() {
        RouteStore repository = context.session.repository;
        // Steps come only from a fully loaded route. Once built, they are kept even if hasRoute
        // turns false later.
        hasRoute = context.session.routeState >= 2 && repository != null && repository.isFull();
        // A null steps means not built yet, dropped by clear, or the last build could not read the
        // start.
        if (hasRoute && steps == null) {
            steps = buildSteps();
            activeStep = 0;
        }
    }

    /**
     * Goes back to following the position, so the list scrolls with it again.
     */
    public void selectStep() {
        following = true;
        updatePosition();
        if (view != null) {
            view.resetState();
        }
    }

    /**
     * The active step is the last one that begins no nearer the destination than the position.
     */
    public void updatePosition() {
        refresh();
        if (steps == null || steps.length == 0) {
            return;
        }
        int remaining = getRemainingDistance();
        // Off the route the active step stays as it was.
        if (remaining < 0) {
            return;
        }
        // The active step is the first whose maneuver still lies ahead.
        int step = steps.length - 1;
        // Example: stepEnds {900, 400, 0} and 600 left gives step 1. With 0 left no end is
        // smaller, so it stays on the last step.
        for (int i = 0; i < steps.length; i++) {
            if (stepEnds[i] < remaining) {
                step = i;
                break;
            }
        }
        activeStep = step;
    }

    /**
     * Distance from the last position to the destination, or -1 when the position is not on the
     * route.
     */
    public int getRemainingDistance() {
        LcResult fix = context.session.lastFix;
        // Only statuses 1 and 4 count as a position on the route.
        if (fix == null || (fix.status != 1 && fix.status != 4)) {
            return -1;
        }
        return fix.distanceToDestination;
    }

    /**
     * Lists the route's instructions from its start (InstructionBuilder) and makes a step of each
     * maneuver; a "follow the road" stretch adds its length to the step after it. Returns null
     * when the start of the route cannot be read.
     */
    public Step[] buildSteps() {
        RouteStore repository = context.session.repository;
        RouteInstruction[] instructions;
        // The repository is held locked so no new route data arrives while the start is read and
        // the instructions are listed.
        synchronized (repository) {
            NodeHeader node = new NodeHeader();
            LcResult start = new LcResult();
            // Status 1 makes the start look like a fix on the route.
            start.status = 1;
            start.linkId = repository.getStartLink();
            start.distanceOnLink = repository.getStartOffset();
            // If the start link cannot be read, null is returned and steps stay null, so the next
            // refresh tries again.
            if (repository.addEntry(start.linkId, node) != 1) {
                return null;
            }
            // Example: 5000 m left from the start of the link and a 120 m offset give 4880 m.
            start.distanceToDestination = node.distance - start.distanceOnLink;
            InstructionBuilder builder = new InstructionBuilder();
            builder.attachRoute(repository, true);
            builder.setDisplayType(0);
            instructions = builder.getItemsFor(start);
        }
        Vector list = new Vector();
        Vector ends = new Vector();
        int length = 0;
        for (int i = 0; i < instructions.length; i++) {
            RouteInstruction instruction = instructions[i];
            // Length each instruction covers. Example: a dummy of 300 m followed by a maneuver of
            // 200 m gives a 500 m step.
            length += instruction.coverageStart - instruction.distanceToDestination;
            if (instruction.isDummy) {
                continue;
            }
            int iconId = -1;
            String text = "";
            // A later action of the same type overrides an earlier one.
            for (int j = 0; j < instruction.actionCount; j++) {
                VoicePrompt prompt = instruction.actions[j];
                if (prompt.type == 8) {
                    iconId = prompt.iconId;
                } else if (prompt.type == 1) {
                    text = prompt.text;
                }
            }
            list.addElement(new Step(iconId, length, text));
            // stepEnds[i] always belongs to steps[i]. Dummy length after the last maneuver is
            // added to no step.
            ends.addElement(new Integer(instruction.distanceToDestination));
            length = 0;
        }
        Step[] result = new Step[list.size()];
        list.copyInto(result);
        stepEnds = new int[ends.size()];
        for (int i = 0; i < stepEnds.length; i++) {
            stepEnds[i] = ((Integer) ends.elementAt(i)).intValue();
        }
        return result;
    }
}
