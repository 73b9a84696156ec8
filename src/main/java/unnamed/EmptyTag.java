package unnamed;

/**
 * Empty type with no members.
 */
public class EmptyTag {}
