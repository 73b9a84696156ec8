package unnamed;

/**
 * One slot of the receiver's satellite view. GSV sentences are not parsed, so the slots the
 * parser keeps are never filled.
 */
public class Satellite
{
}
