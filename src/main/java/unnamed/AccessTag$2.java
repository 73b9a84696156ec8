package unnamed;

/**
 * Empty type with no members.
 */
public class AccessTag$2 {}
