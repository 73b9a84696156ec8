package unnamed;

/**
 * Declares no fields or methods.
 */
public class ResourcePack$1
{
}
