package unnamed;

// Extra parameter type of the public slot constructors.
public class PoolSlotTag {
}
