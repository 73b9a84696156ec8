package unnamed;

/**
 * Used only as an extra constructor parameter type of TaskQueue.
 */
public class TaskQueueTag
{
}
