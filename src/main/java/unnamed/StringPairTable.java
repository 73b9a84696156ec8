/*
 * Extends StringPool with one static two-column string table holding a single pair.
 */
package unnamed;

public class StringPairTable extends StringPool {

  public static final String[][] entries = {
    {"he", "enuk"}
  };

}
