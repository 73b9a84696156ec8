package unnamed;

/**
 * Builds the route instructions the guidance plays, one after the other, from the matched position.
 */
public interface InstructionSource {
	/**
	 * newRoute tells the source whether routeStore holds a new route.
	 */
	public abstract void attachRoute(RouteStore routeStore, boolean newRoute);

	public abstract boolean coversPosition(LcResult position, RouteInstruction instruction);

	/**
	 * Fills next as the instruction after previous for position; metric chooses metric units.
	 */
	public abstract int buildNext(LcResult position, RouteInstruction previous,
			RouteInstruction next, boolean metric);

	public abstract RouteInstruction[] getItems();

	public abstract RouteInstruction[] getItemsFor(LcResult position);

	public abstract void setDisplayType(int type);
}
