/*
 * Checked exception that carries no state; only its type signals the condition.
 */
package unnamed;

public class StoreFullException extends Exception {
}
