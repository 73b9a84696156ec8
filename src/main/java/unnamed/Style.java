/*
 * Abstract base that holds the colours, border, visibility and item height shared by style
 * classes, plus a kind fixed at construction.
 */
package unnamed;

public abstract class Style {

  public short borderWidth = 0;
  public boolean visible = false;
  public int focusColor;
  public int backColor;
  public int borderColor;
  public int shadowColor;
  public int textColor;
  public short itemHeight = 20;
  private short kind;


  public Style(short kind) {
    this.kind = kind;
  }

}
