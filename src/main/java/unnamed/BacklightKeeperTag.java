/*
 * Empty class with no members; BacklightKeeper's public constructor accepts it and ignores it.
 */
package unnamed;

public class BacklightKeeperTag {}
