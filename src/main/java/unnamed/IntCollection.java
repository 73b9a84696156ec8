package unnamed;

/**
 * Speed accessors for the current value and by index, plus reset.
 */
public interface IntCollection
{
    public void setSpeed(int speed);
    
    public int getSpeed();
    
    public int getSpeedAt(int i);
    
    public void reset();
}
