package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen showing the logo, a wrapped message and one or two choices.
 */
public class StartScreen extends ScrollableMenu {

  private IconTextRow titleItem;
  private IconTextRow subtitleItem;
  private Command primaryCommand;
  private Command secondaryCommand;
  private WrappedText messageLines;
  private LoginForm state;


  public StartScreen(int screenId, Screen screen) {
    super(screenId, null);
    state = (LoginForm)screen;
    // Passes no title; commands are created through the login form's controller.
    commandMask = 15;
    messageLines = new WrappedText();
  }


  // Override
  public void dismiss() {
    super.dismiss();
    primaryCommand = state.context.createCommand(4, state.organization);
    addCommandSlot(primaryCommand);
    titleItem = new IconTextRow(0, 0, 0, null, true, state.organization.toCharArray(), -1);
    // Rows get at least 64 pixels of preferred width however short the label.
    if(titleItem.width < 64) {
      titleItem.width = 64;
    }

    // Status 1 adds a second row of type 1; otherwise only the type 0 title row is laid out.
    if(state.statusCode == 1) {
      secondaryCommand = state.context.createCommand(3, state.companyName);
      addCommandSlot(secondaryCommand);
      subtitleItem = new IconTextRow(0, 0, 1, null, true, state.companyName.toCharArray(), -1);
      if(subtitleItem.width < 64) {
        subtitleItem.width = 64;
      }
      layoutItems(titleItem, subtitleItem, null, -1);
    }
    else {
      layoutItems(null, null, titleItem, -1);
    }
    selectItem(titleItem);
  }


  // Override
  public void onLoad() {
    String id;
    int width;

    super.onLoad();
    // Leaves 4 pixels on each side, matching the x offset of 4 used in paintContents.
    width = getInnerWidth() - 8;

    // Update the card with the given id.
    id = state.contactId;
    messageLines.setText(id);
    TextUtils.layoutLines(messageLines, UiSettings.fontMediumBold, 30, width);
  }


  // Override
  public void paintContents(Graphics g) {
    WrappedText wrappedMessage;
    Image icon;
    int y;

    wrappedMessage = null;
    y = 0;

    if(beginPaint(g, UiSettings.fontMediumBold)) {
      int h = UiSettings.fontMediumBold.lineHeight - 1;

      g.setColor(textColor);

      wrappedMessage = messageLines;
      icon = ImageCache.getImage("/i/polaris_icon.png");
      if(icon != null) {
        // The icon is centred horizontally and the text starts below it.
        y = 0;
        g.drawImage(icon, (getInnerWidth() - icon.getWidth()) / 2, 0, 0);
        y = icon.getHeight();
      }
      // A message of fewer than 3 lines gets one blank line of space above it.
      if(wrappedMessage.numLines < 3) {
        y += h;
      }

      y = paintWrappedText(wrappedMessage, 4, y, h);
    }

    // The running y is passed on so the menu items draw below the message.
    super.paint(g, y);
  }


  // Override
  public void onCommand(Command command) {
    if(command == primaryCommand) {
      state.onCancel();
    }
    else if(command == secondaryCommand) {
      state.resumeStep();
    }
  }


  // Override
  public void onItemSelected(ScreenItem item) {
    // Row types 0 and 1 come from the IconTextRow constructors in dismiss and map to the same
    // actions as the two commands.
    if(item.itemId == 0) {
      state.onCancel();
    }
    else if(item.itemId == 1) {
      state.resumeStep();
    }
  }

}
