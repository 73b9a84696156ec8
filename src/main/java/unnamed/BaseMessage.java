package unnamed;

/**
 * Packet with the common message header fields; subclasses write them in their own order.
 */
public abstract class BaseMessage extends Packet {
    /**
     * Declaration order here is not the order in which the fields are written.
     */
    public byte version;
    public byte state;
    public byte priority;
    public int radius;
    public int range;
    public short lat;
    public short lon;
    public byte channel;
    public byte opcode;
}
