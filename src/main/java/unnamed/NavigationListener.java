/*
 * Movement and arrival callbacks for a key-driven view.
 */
package unnamed;

public interface NavigationListener {
    boolean moveBy(int symbol);

    boolean canMove(int symbol, int offsetX, int offsetY);

    void onArrive();
}
