package unnamed;

/**
 * Home menu shown as a plain list with the cursor on the first entry.
 */
public class Screen110 extends Screen100 {

    public Screen110(int id, Screen owner) {
        super(id, owner, 1, 0);
    }
}
