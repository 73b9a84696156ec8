package unnamed;

/**
 * Home menu shown as a plain list with the cursor on the first entry.
 */
public class HomeListMenu extends HomeMenu {

    public HomeListMenu(int id, Screen owner) {
        // One column gives the plain list, and cursor position 0 is the first entry.
        super(id, owner, 1, 0);
    }
}
