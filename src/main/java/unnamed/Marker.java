package unnamed;

/**
 * Callbacks for choosing route instructions at an intersection.
 */
public interface Marker {
	public abstract void handleEvent(RouteStore routeStore, boolean flag);

	public abstract boolean canSelect(LcResult intersection, RouteInstruction instruction);

	public abstract int moveSelection(LcResult intersection, RouteInstruction first,
			RouteInstruction second, boolean flag);

	public abstract RouteInstruction[] getItems();

	public abstract RouteInstruction[] getItemsFor(LcResult intersection);

	public abstract void selectIndex(int index);
}
