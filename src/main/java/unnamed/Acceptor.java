package unnamed;

/**
 * Callback that receives an int value.
 */
public interface Acceptor {


  /**
   * Handle the given value and report whether it was taken.
   */
  public boolean accepts(int value);

}
