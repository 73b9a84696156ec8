package unnamed;

/**
 * Checked exception that carries no message or cause.
 */
public class FailureException extends Exception {
}
