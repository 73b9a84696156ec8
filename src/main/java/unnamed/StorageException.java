package unnamed;

/**
 * A record store failed (other than a missing store); no fields or message.
 */
public class StorageException extends Exception {}
