/*
 * Shows the details of one point held by a PointDetailScreen model and turns menu commands into
 * calls on that model. dismiss creates the nine command slots, the enabled flags and the text
 * buffer, then fills the slots. It must therefore run before onLoad, whose refreshCommands reads
 * those arrays. paintContents draws a header of image and wrapped title, then labelled subtitle,
 * address, phone and position sections, each below the last, and passes the final height to the
 * superclass.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DetailScreen extends ScrollableMenu {
  private boolean[] enabled;
  private Command[] commands;
  private Command itemCommand;
  private Command busyCommand;
  private PointDetailScreen model;
  private WrappedText textBuffer;
  private char[] positionLabel;
  private char[] subtitleLabel;
  private char[] addressLabel;
  private char[] phoneLabel;

  public DetailScreen(int resId, Screen model) {
    super(resId, StringPool.getString(121));
    // Any model that is not a PointDetailScreen fails here with a ClassCastException.
    this.model = (PointDetailScreen) model;
  }

  public void dismiss() {
    super.dismiss();
    enabled = new boolean[9];
    commands = new Command[9];
    textBuffer = new WrappedText();
    buildCommands();
  }

  public void buildCommands() {
    super.commandMask = 8;
    commands[0] = App.backCommand;
    commands[1] = App.navigator.createCommand(4, StringPool.getString(268));
    commands[2] = App.pageUpCommand;
    commands[3] = App.pageDownCommand;
    itemCommand = App.navigator.createCommand(2, StringPool.getString(286));
    busyCommand = App.navigator.createCommand(4, StringPool.getString(286));
    commands[4] = itemCommand;
    commands[8] = App.navigator.createCommand(2, StringPool.getString(287));

    // Slot 5 stays null unless code 700 is valid, and refreshCommands disables null slots.
    if (App.navigator.isValidCode(700))
      commands[5] = App.extraCommand;

    commands[6] = App.navigator.createCommand(2, StringPool.getString(281));
    commands[7] = App.navigator.createCommand(2, StringPool.getString(282));
    // The four labels get a trailing colon and bidi processing once here and are reused on every
    // paint.
    addressLabel = TextUtils.applyBidi(StringPool.getCharsAppended(216, ":"));
    subtitleLabel = TextUtils.applyBidi(StringPool.getCharsAppended(221, ":"));
    phoneLabel = TextUtils.applyBidi(StringPool.getCharsAppended(218, ":"));
    positionLabel = TextUtils.applyBidi(StringPool.getCharsAppended(219, ":"));
  }

  /**
   * mode and subMode come from the listener's getCount and getIndex, or stay 0 without a listener.
   * For example, mode 6 with subMode 0 keeps slots 0 and 1, slot 5 if set, and slot 8 if the
   * address is non-empty, and disables slots 2, 3, 4, 6 and 7.
   */
  public void refreshCommands() {
    int mode = 0;
    int subMode = 0;
    if (model.listener != null) {
      mode = model.listener.getCount();
      subMode = model.listener.getIndex();
    }
    // Slot 4 swaps between two commands built from the same string but with different first
    // arguments to createCommand, and onCommand matches whichever one is in the slot now.
    if (mode != 4 && subMode != 4) {
      commands[4] = itemCommand;
    } else {
      commands[4] = busyCommand;
    }
    for (int i = 0; i <= 8; ++i) {
      enabled[i] = commands[i] != null;
    }
    if (model.address == null || model.address.length() <= 0) {
      enabled[8] = false;
    }
    if (subMode != 4) {
      enabled[6] = false;
      enabled[7] = false;
    }
    if (mode == 4 || subMode == 4) {
      enabled[1] = false;
    }
    if (mode == 6) {
      enabled[4] = false;
      enabled[3] = false;
      enabled[2] = false;
    }
    // Commands are removed and re-added on each refresh in slot order, so the menu order follows
    // the slot index.
    clearCommandSlots();
    for (int i = 0; i <= 8; ++i) {
      if (enabled[i]) {
        addCommandSlot(commands[i]);
      }
    }
    updateLayout(mode, subMode);
  }

  public void onLoad() {
    super.onLoad();
    refreshCommands();
  }

  public void onItemSelected(ScreenItem item) {
  }

  /**
   * lineHeight is the bold style's height plus one and gap is half of it; a lineHeight of 15 gives
   * a gap of 7 between sections.
   */
  public void paintContents(Graphics g) {
    TextStyle labelStyle = UiSettings.fontMedium;
    TextStyle textStyle = UiSettings.fontMediumBold;
    int lineHeight = textStyle.lineHeight + 1;
    int gap = lineHeight >> 1;
    int indent = 15;
    int y = 0;
    if (super.beginPaint(g, textStyle)) {
      int textX = indent;
      int right = getInnerWidth() - 5;
      String title = model.title;
      Image image = model.image;
      int imageHeight = 0;
      int imageX = 0;
      if (image != null) {
        imageX = textX;
        // With an image, the text starts five pixels past the image's right edge; a 40-pixel image
        // at indent 15 puts textX at 60.
        textX = imageX + (image.getWidth() + 5);
        if (title == null) {
          // With no title the image is centred horizontally; when UiSettings.textLeftToRight is false
          // it is mirrored to the right edge.
          imageX = (getInnerWidth() - image.getWidth()) / 2;
        } else if (!UiSettings.textLeftToRight) {
          imageX = getInnerWidth() - imageX - image.getWidth();
        }
        imageHeight = image.getHeight();
      }
      painter = textStyle;
      if (title != null) {
        textBuffer.setText(title);
        // The title wraps into the width between textX and right less 5, with 3 as the line
        // argument where the sections below pass 10.
        TextUtils.layoutLines(textBuffer, textStyle, 3, right - textX - 5);
      }
      // Header background covers the title lines or the image, whichever is taller
      int headerHeight = title == null ? 0 : lineHeight * textBuffer.numLines;
      if (headerHeight < imageHeight) {
        headerHeight = imageHeight;
      }
      g.setColor(15848681);
      // The header band spans from x 5 to right and is headerHeight tall. It is drawn before the
      // image and text so it sits behind them.
      g.fillRect(5, 0, right - 5, headerHeight);
      if (image != null) {
        g.drawImage(image, imageX, 0, 0);
      }
      g.setColor(4066658);
      if (title != null) {
        // paintWrappedText returns the y below the last title line, and the sections start from
        // there.
        y = super.paintWrappedText(textBuffer, textX, y, lineHeight);
      }
      if (imageHeight > y) {
        y = imageHeight;
      }
      int valueX = indent;
      String subtitle = model.subtitle;
      // Each section draws its label at x 5 one gap below y, its value one line lower at x 15, and
      // leaves y below the value.
      if (subtitle != null) {
        int labelY = y + gap;
        painter = labelStyle;
        g.setColor(4066658);
        super.drawText(subtitleLabel, 5, labelY);
        int valueY = labelY + lineHeight;
        painter = textStyle;
        textBuffer.setText(subtitle);
        TextUtils.layoutLines(textBuffer, textStyle, 10, right - valueX);
        g.setColor(4066658);
        y = super.paintWrappedText(textBuffer, valueX, valueY, lineHeight);
      }
      String address = model.address;
      if (address != null) {
        int labelY = y + gap;
        painter = labelStyle;
        g.setColor(4066658);
        super.drawText(addressLabel, 5, labelY);
        int valueY = labelY + lineHeight;
        painter = textStyle;
        g.setColor(4066658);
        // The address is drawn as one unwrapped line, so y advances by exactly one line.
        super.drawText(address.toCharArray(), valueX, valueY);
        y = valueY + lineHeight;
      }
      String phone = model.phone;
      if (phone != null) {
        int labelY = y + gap;
        painter = labelStyle;
        g.setColor(4066658);
        super.drawText(phoneLabel, 5, labelY);
        int valueY = labelY + lineHeight;
        painter = textStyle;
        textBuffer.setText(phone);
        TextUtils.layoutLines(textBuffer, textStyle, 10, right - valueX);
        g.setColor(4066658);
        y = super.paintWrappedText(textBuffer, valueX, valueY, lineHeight);
      }
      if (model.latitudeChars != null && model.longitudeChars != null) {
        int labelY = y + gap;
        painter = labelStyle;
        g.setColor(4066658);
        super.drawText(positionLabel, 5, labelY);
        int valueY = labelY + lineHeight;
        painter = textStyle;
        g.setColor(4066658);
        int length = model.latitudeChars.length;
        char[] name;
        // The separator goes after the name, or before it when the setting is off
        if (UiSettings.textLeftToRight) {
          // With a 4-character latitude the array holds 6 characters: the latitude followed by a
          // comma and a space, or a space and a comma followed by the latitude when text is not
          // left to right.
          name = new char[length + 2];
          System.arraycopy(model.latitudeChars, 0, name, 0, length);
          name[length++] = ',';
          name[length++] = ' ';
        } else {
          name = new char[length + 2];
          name[0] = ' ';
          name[1] = ',';
          System.arraycopy(model.latitudeChars, 0, name, 2, length);
        }
        super.drawText(name, valueX, valueY);
        int nextX = valueX + textStyle.charsWidth(name, 0, name.length);
        char[] longitudeChars = model.longitudeChars;
        // Keep the second part on the same line if it fits, else wrap it
        if (nextX + textStyle.charsWidth(longitudeChars, 0, longitudeChars.length) < right) {
          super.drawText(longitudeChars, nextX, valueY);
        } else {
          valueY += lineHeight;
          super.drawText(longitudeChars, valueX, valueY);
        }
        // y ends two pixels short of a full line below the last coordinate row.
        y = valueY + (lineHeight - 2);
      }
    }
    // paint receives the final content height, even when beginPaint returned false and y is
    // still 0.
    super.paint(g, y);
  }

  /**
   * commands[0] or the shared back command leaves the screen. Any other command is matched by
   * identity against slots 1 to 8, where slots 2 and 3 call setAsEndpoint with false and true; an
   * unmatched command does nothing.
   */
  public void onCommand(Command cmd) {
    if (cmd != commands[0] && cmd != App.backCommand) {
      if (cmd == commands[1]) {
        model.onPrimaryAction();
      } else if (cmd == commands[2]) {
        model.setAsEndpoint(false);
      } else if (cmd == commands[3]) {
        model.setAsEndpoint(true);
      } else if (cmd == commands[4]) {
        model.onSecondaryAction();
      } else if (cmd == commands[5]) {
        model.onNavigateAction();
      } else if (cmd == commands[6]) {
        model.onSaveAction();
      } else if (cmd == commands[7]) {
        model.onShareAction();
      } else if (cmd == commands[8]) {
        model.onCallAction();
      }
    } else {
      this.model.leaveScreen();
    }
  }

  private final void updateLayout(int mode, int subMode) {
  }
}
