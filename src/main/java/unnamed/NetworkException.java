package unnamed;

/**
 * Checked exception with no fields or message.
 */
public class NetworkException extends Exception {}
