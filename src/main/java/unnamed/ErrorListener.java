package unnamed;

/**
 * Callback for reporting an exception to whoever registered it.
 */
public interface ErrorListener {

  // invoke when there is an error to report
  public void onError(Exception e);

}
