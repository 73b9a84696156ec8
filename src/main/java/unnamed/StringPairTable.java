package unnamed;

public class StringPairTable extends StringTable {

  /**
   * A single pair of strings.
   */
  public static final String[][] entries = {
    {"he", "enuk"}
  };

}
