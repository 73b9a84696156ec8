package unnamed;

/**
 * Used only as an extra constructor parameter type of EventScheduler$1.
 */
public class EventScheduler$2
{
}
