package unnamed;

/**
 * Told the state of a map render: -2 when a running render is replaced, 2 when it finished and
 * -1 when it failed.
 */
public interface RenderListener
{
    /**
     * Each call carries one of the codes above; a replaced render reports -2, not -1.
     */
    public void onStateChanged(int state);
}
