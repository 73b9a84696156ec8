package unnamed;

public interface RepoStore {

    public abstract void setLevel(int level);

    public abstract void setActive(boolean activated);

    public abstract boolean isReady();

    /**
     * Returns whether the buffer was filled; RouteController ignores this result.
     */
    public abstract boolean fillBuffer(int[] buffer, int tileX, int tileY);

}
