package unnamed;

public interface NavListener {
    public void setPosition(int x, int y, int heading, int velocity, int timestamp, boolean valid);

    public void setCallback(RouteStore buffer);

    /**
     * The result object is passed in so the implementation writes its answer into it.
     */
    public int handleRequest(SeekState state, LcResult result);

    public void start();

    public void stop();
}
