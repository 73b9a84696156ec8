package unnamed;

/**
 * Receiver of two notifications: updates, and a final close.
 */
public interface Callback {
    void onUpdate();

    void onClose();
}
