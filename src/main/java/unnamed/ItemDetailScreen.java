/*
 * Shows one selected SMS message in detail: the sender, the place label, the text and the place's
 * coordinates. Each command forwards its action to the SmsHandler screen that opened this one.
 * onLoad fetches the current selection from that handler, dismiss builds the colon-suffixed labels
 * and registers the command slots, and paintContents lays the fields out top to bottom. Every
 * handler call passes -1. Painting switches the shared painter between the medium and medium bold
 * styles, so labels and values use different fonts.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemDetailScreen extends ScrollableMenu {
    private Command selectCommand;
    private Command saveCommand;
    private Command startPointCommand;
    private Command endPointCommand;
    private Command mapCommand;
    private Command callCommand;
    private Command openSenderCommand;
    private Command deleteMessageCommand;
    private SmsHandler controller = null;
    private SmsMessage item;
    private String title;
    private char[] senderLabel;
    private char[] placeLabel;
    private char[] textLabel;
    private char[] positionLabel;
    private WrappedText lineBuffer;

    public ItemDetailScreen(int titleId, Screen previous) {
        super(titleId, null);
        // The previous screen must be an SmsHandler, or this cast throws ClassCastException.
        this.controller = (SmsHandler)previous;
        // One wrapping buffer is reused for both the place and the text on every paint.
        this.lineBuffer = new WrappedText(null, 4);
    }

    public void dismiss() {
        super.dismiss();
        this.title = StringPool.getString(125);
        setTitle2(this.title, -1);
        this.commandMask = 8;

        // Labels are built once here, with a trailing colon and bidi ordering applied.
        this.senderLabel = TextUtils.applyBidi(StringPool.getCharsAppended(220, ":"));
        this.placeLabel = TextUtils.applyBidi(StringPool.getCharsAppended(221, ":"));
        this.textLabel = TextUtils.applyBidi(StringPool.getCharsAppended(217, ":"));
        this.positionLabel = TextUtils.applyBidi(StringPool.getCharsAppended(219, ":"));
        this.selectCommand = App.selectCommand;
        // The page up and page down commands are reused as the start point and end point actions.
        this.startPointCommand = App.pageUpCommand;
        this.endPointCommand = App.pageDownCommand;
        this.mapCommand = App.navigator.createCommand(2, StringPool.getString(286));
        this.callCommand = App.navigator.createCommand(2, StringPool.getString(287));
        this.deleteMessageCommand = App.navigator.createCommand(2, StringPool.getString(282));
        this.saveCommand = App.navigator.createCommand(4, StringPool.getString(268));
        addCommandSlot(this.selectCommand);
        addCommandSlot(this.saveCommand);
        addCommandSlot(this.startPointCommand);
        addCommandSlot(this.endPointCommand);
        addCommandSlot(this.mapCommand);
        addCommandSlot(App.extraCommand);
        addCommandSlot(this.callCommand);
        addCommandSlot(this.deleteMessageCommand);
        addCommandSlot(App.backCommand);
    }

    public void onLoad() {
        super.onLoad();
        // The item is re-read on each load, so the screen shows whichever message the handler has
        // selected at that moment.
        loadItem();
    }

    public void loadItem() {
        this.item = this.controller.getSelected();
    }

    public void onCommand(Command cmd) {
        if (cmd == this.selectCommand) {
            this.controller.navigateToPlace(-1);
        } else if (cmd == this.saveCommand) {
            this.controller.saveToAddressBook(-1);
        } else if (cmd == this.startPointCommand) {
            this.controller.routeFrom(-1);
        } else if (cmd == this.endPointCommand) {
            this.controller.routeTo(-1);
        } else if (cmd == this.mapCommand) {
            this.controller.showPlaceOnMap(-1);
        } else if (cmd == App.extraCommand) {
            this.controller.forwardPlace(-1);
        } else if (cmd == this.callCommand) {
            this.controller.dialText(-1);
        } else if (cmd == this.deleteMessageCommand) {
            this.controller.confirmDelete(-1);
        } else if (cmd == App.backCommand) {
            this.controller.leaveScreen();
        }
    }

    public void paintContents(Graphics graphics) {
        int y = 0;
        if (super.beginPaint(graphics, UiSettings.fontMedium)) {
            Image image = null;
            if (image != null) {
                graphics.drawImage(image, (getInnerWidth() - image.getWidth()) / 2, 0, 0);
                y = 0 + image.getHeight();
            }
            y = paintDetails(graphics, y);
        }
        super.paint(graphics, y);
    }

    private int paintDetails(Graphics graphics, int y) {
        graphics.setColor(this.textColor);

        TextStyle textStyle = UiSettings.fontMedium;
        TextStyle style = UiSettings.fontMediumBold;
        int lineHeight = style.lineHeight;
        // Half a line separates the groups, for example 7 for a line height of 15.
        int spacing = lineHeight >> 1;
        int startX = 5;
        // Values that get their own line are indented to x 15, under labels drawn at x 5.
        int lineBreakX = 15;
        int maxX = getInnerWidth() - 5;

        this.painter = textStyle;

        super.drawText(this.senderLabel, startX, y);
        int x = startX + textStyle.charsWidth(this.senderLabel, 0, this.senderLabel.length);

        SmsMessage item = this.item;
        this.painter = style;
        // If the bold sender does not fit after the label, it moves to the indent on the next
        // line. x already includes the label width, measured in the regular style the label was
        // drawn in.
        if (getInnerWidth() - x - style.stringWidth(item.sender) <= 0) {
            x = lineBreakX;
            y += lineHeight;
        }
        // The width of one space separates the sender from the label.
        super.drawText(item.sender.toCharArray(), x + style.stringWidth(" "), y);
        y += lineHeight + spacing;
        x = startX;

        this.painter = textStyle;
        super.drawText(this.placeLabel, startX, y);
        y += lineHeight;
        x = lineBreakX;

        this.painter = style;
        // A message with no item wraps an empty string instead of the item's label.
        this.lineBuffer.setText(item.item == null ? "" : item.item.getLabel(false));
        // Wraps to the width between the indent and the right limit, which is the inner width
        // minus 20.
        TextUtils.layoutLines(this.lineBuffer, style, 4, -lineBreakX + maxX);
        // Returns the y below the last wrapped line, which the next group starts from.
        y = super.paintWrappedText(this.lineBuffer, x, y, lineHeight);
        y += spacing;
        x = startX;

        this.painter = textStyle;
        super.drawText(this.textLabel, startX, y);
        y += lineHeight;
        x = lineBreakX;

        this.painter = style;
        this.lineBuffer.setText(item.text);
        TextUtils.layoutLines(this.lineBuffer, style, 4, -lineBreakX + maxX);
        y = super.paintWrappedText(this.lineBuffer, x, y, lineHeight);
        y += spacing;
        x = startX;

        this.painter = textStyle;
        super.drawText(this.positionLabel, x, y);
        y += lineHeight;
        x = lineBreakX;

        MapItem contact = item.item;
        // Items without a contact stop after the size label.
        if (contact == null) {
            return y;
        }

        this.painter = style;
        char[] latChars = TextUtils.applyBidi(TextUtils.formatDegreesMinutes(contact.lat, (byte) 0));
        char[] latText;
        int latLen = latChars.length;
        // the separator goes after or before the latitude depending on the text direction
        if (UiSettings.textLeftToRight) {
            latText = new char[latLen + 2];
            System.arraycopy(latChars, 0, latText, 0, latLen);
            latText[latLen++] = ',';
            latText[latLen++] = ' ';
        } else {
            latText = new char[latLen + 2];
            latText[0] = ' ';
            latText[1] = ',';
            System.arraycopy(latChars, 0, latText, 2, latLen);
        }

        super.drawText(latText, x, y);
        // The longitude starts where the latitude text ends.
        int lonX = x + style.charsWidth(latText, 0, latText.length);

        char[] lonText = TextUtils.applyBidi(TextUtils.formatDegreesMinutes(contact.lon, (byte) 1));
        int lonWidth = style.charsWidth(lonText, 0, lonText.length);
        // The longitude stays on this line only if it ends before maxX; otherwise it moves to the
        // indent on the next line.
        if (lonX + lonWidth < maxX) {
            super.drawText(lonText, lonX, y);
        } else {
            y += lineHeight;
            super.drawText(lonText, x, y);
        }

        // The y below the coordinate line becomes the content height.
        return y + lineHeight;
    }

    public void onItemSelected(ScreenItem event) {
        // Items 0, 1 and 2 map to back, save and navigate; other ids are ignored.
        switch (event.itemId) {
            case 0:
                this.controller.leaveScreen();
                break;
            case 1:
                this.controller.saveToAddressBook(-1);
                break;
            case 2:
                this.controller.navigateToPlace(-1);
                break;
        }
    }
}
