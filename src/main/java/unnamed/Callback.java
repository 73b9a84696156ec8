package unnamed;

/**
 * Listener with two notifications; implementers receive updates and a final close.
 */
public interface Callback {
    void onUpdate();

    void onClose();
}
