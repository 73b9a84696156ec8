package unnamed;

/**
 * Checked exception for a record store that does not exist and was not to be created.
 */
public class RecordNotFoundException extends Exception {}
