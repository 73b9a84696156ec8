/*
 * Lets a caller ask an object, through one boolean query, whether it is ready.
 */
package unnamed;

public interface Checkable {
    boolean isReady();
}
