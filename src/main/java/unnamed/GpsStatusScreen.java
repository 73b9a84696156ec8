package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GPS status panel: info title, latitude and longitude beside the GPS image, a fix time and
 * satellite count row, then heading, altitude and speed lines above the separator.
 */
public class GpsStatusScreen extends App {

  /**
   * Shared placeholder array; it is never written to, so all fields may alias it.
   */
  private final static char[] DASHES={'-','-','-','-'};

  private GpsScreen host;

  // the latest GPS fix
  private GpsFix gpsFix;
  
  // commands
  private Command backCommand;
  private Command gpsConnectCommand;
  private Command navigateCommand;

  // gps image
  private Image gpsImage;

  // image position
  private int iconX;
  private int iconY;

  // second row
  private int rowTwoY;

  // bottom line
  private int separatorY;

  // right hand list
  private char[] fixTimeText;
  private char[] headingText;
  private char[] altitudeText;
  private char[] speedText;

  // labels in each column
  private char[] speedLabel;
  private char[] altitudeLabel;
  private char[] headingLabel;

  // label widths
  private int speedLabelWidth;
  private int altitudeLabelWidth;
  private int headingLabelWidth;

  /* top text */
  private char[] infoText;

  /* count of satellites */
  private char[] satelliteCountText;

  /* values beside the image */
  private char[] latitudeText;
  private char[] longitudeText;

  /* buffer to build the count text */
  private StringBuffer textBuffer;

  // CREATE THE SCREEN FOR THE OWNER
  public GpsStatusScreen(int index, Screen owner) {
    super(index, false, StringPool.getString(132));
    host = (GpsScreen) owner;
    super.commandMask = 15;

    // save fix
    gpsFix = host.tracker;
  
    // create buffer to calculate strings
    textBuffer = new StringBuffer(48);
  }

  public void dismiss() {

    // Layout, labels and commands are set up here from the screen size. paintContents uses
    // gpsImage and the label arrays, so it must not run before this method.
    super.dismiss();

    // get separator
    separatorY = screenHeight - 1;

    // get a back command
    backCommand = App.backCommand;
    // Back is always offered. Connect and navigate are added only under the conditions below.
    addCommandSlot(backCommand);

    // connection of the GPS receiver used last
    String s = AppSettings.gpsUrl;

    // offer to connect it again
    if (s != null && s.length() > 0) {
      // Offered only when a receiver was used before, so gpsConnectCommand may stay null.
      gpsConnectCommand = App.navigator.createCommand(2, s);
      addCommandSlot(gpsConnectCommand);
    }

    // add navigate when enabled
    if (App.navigator.isValidCode(700)) {
      navigateCommand = App.navigator.createCommand(2, StringPool.getString(266));
      addCommandSlot(navigateCommand);
    }

    // bold font for the top rows
    TextStyle f = UiSettings.fontMediumBold;
   
    // retrieve gps image
    gpsImage = ImageCache.getImage("/i/gps_image.png");

    // start to the right of map
    iconX = screenWidth - gpsImage.getWidth();
    // Below the bold title line plus a 3 pixel gap under the header.
    iconY = f.lineHeight + 3 + contentHeight;

    // start under the image
    f = UiSettings.fontMedium;
    // Second row baseline: below the image with room for one medium line, since text there is
    // drawn bottom-aligned.
    rowTwoY = iconY + gpsImage.getHeight() + f.lineHeight + 3;
                 
    // get labels for right hand side
    speedLabel = StringPool.getCharsAppended(222, ": ");
    // Bidi is applied after the ": " suffix is appended, so the colon lands on the correct side in
    // right-to-left text.
    speedLabel = TextUtils.applyBidi(speedLabel);
    altitudeLabel = StringPool.getCharsAppended(223, ": ");
    altitudeLabel = TextUtils.applyBidi(altitudeLabel);
    headingLabel = StringPool.getCharsAppended(224, ": ");
    headingLabel = TextUtils.applyBidi(headingLabel);
    // Widths are measured in the medium font the labels are drawn with; the extra 4 pixels
    // separate label from value.
    speedLabelWidth = f.charsWidth(speedLabel, 0, speedLabel.length) + 4;
    altitudeLabelWidth = f.charsWidth(altitudeLabel, 0, altitudeLabel.length) + 4;
    headingLabelWidth = f.charsWidth(headingLabel, 0, headingLabel.length) + 4;
  }

  public void onUnload() {
    // Data is refreshed on leaving, on updates and on showing, so the panel never shows stale
    // values when it next appears.
    refreshData();
  }

  public void onCommand(Command c) {

    if (c == backCommand) {

      // back to map
      host.leaveScreen();

    } else if (c == gpsConnectCommand) {

      // connect the GPS receiver again
      host.connectGps();

    } else if (c == navigateCommand) {

      // begin looking for place to navigate to
      host.refresh();
    }
  }

  public void onLoad() {
    refreshData();
    canvas.repaint();
  }

  public void update() {
    refreshData();
    canvas.repaint();
  }

  // each new fix from the guidance thread
  public void resetState() {
    update();
  }

  // get details of the route
  public void refreshData() {

    // update the route details
    host.context.session.setNext(host.tracker);

    // create bidi info text
    infoText = TextUtils.applyBidi(host.getLabel(true, -1));

    // update the strings from the stored values
    if (gpsFix.fixStatus == 0){
      latitudeText=DASHES;
      longitudeText=DASHES;
      fixTimeText = TextUtils.EMPTY_TIME;
      headingText = TextUtils.EMPTY_COORD;
      altitudeText = TextUtils.EMPTY_COORD;
      speedText = TextUtils.EMPTY_COORD;
      satelliteCountText = TextUtils.EMPTY_COORD;
    } else {
      if (gpsFix.latitudeE6 != Integer.MIN_VALUE) {
        latitudeText = TextUtils.formatDegreesMinutes(gpsFix.latitudeE6, (byte) 0);
        latitudeText=TextUtils.applyBidi(latitudeText);
      } else {
        latitudeText=DASHES;
      }
      if (gpsFix.longitudeE6 != Integer.MIN_VALUE) {
        longitudeText = TextUtils.formatDegreesMinutes(gpsFix.longitudeE6, (byte) 1);
        longitudeText=TextUtils.applyBidi(longitudeText);
      } else {
        longitudeText=DASHES;
      }
      if (gpsFix.gpsTime != -1) {
        // Field holds milliseconds; divided to seconds, e.g. 95000 becomes 95.
        fixTimeText = TextUtils.formatDuration(gpsFix.gpsTime/1000, true, (byte)1);
      } else {
        fixTimeText = TextUtils.EMPTY_TIME;
      }

      // format compass point
      if (gpsFix.course != -1) {
        headingText = TextUtils.applyBidi(TextUtils.getCompassPoint(gpsFix.course));
      } else {
        headingText = TextUtils.EMPTY_COORD;
      }

      // format altitude
      if (gpsFix.altitude > Integer.MIN_VALUE) {
        // The unit mode picks the formatter; both take one decimal digit.
        if (AppSettings.isMetric()) {
          altitudeText = TextUtils.formatDecimal(gpsFix.altitude, (byte) 1, ' ', true);
        } else {
          altitudeText = TextUtils.formatDistance(gpsFix.altitude, (byte) 1, ' ', true);
        }
        altitudeText = TextUtils.applyBidi(altitudeText);
      } else {
        altitudeText = TextUtils.EMPTY_COORD;
      }

      // format speed
      if (gpsFix.groundSpeed != -1) {
        if (AppSettings.isMetric()) {
          // Field is divided by 10 before formatting, e.g. 12345 becomes 1234.
          speedText = TextUtils.formatKmh(gpsFix.groundSpeed/10, ' ');
        } else {
          speedText = TextUtils.formatMph(gpsFix.groundSpeed/10, ' ');
        }
        speedText = TextUtils.applyBidi(speedText);
      } else {
        speedText = TextUtils.EMPTY_COORD;
      }

      // format the count, plural above one
      int count = gpsFix.satellitesUsed;
      if (count != -1) {
        textBuffer.setLength(0);
        textBuffer.append(count);
        textBuffer.append(' ');
        // Plural word only above one, so 0 and 1 take the singular string.
        if (count > 1) {
          textBuffer.append(StringPool.getChars(226));
        } else {
          textBuffer.append(StringPool.getChars(225));
        }
        // Copied to an exact-length array because the shared buffer is reused on the next refresh.
        char[] tmp = new char[textBuffer.length()];
        textBuffer.getChars(0,tmp.length,tmp,0);
        satelliteCountText = TextUtils.applyBidi(tmp);
      } else {
        satelliteCountText = TextUtils.EMPTY_COORD;
      }
    }
  }

  // SHOW THE INFORMATION ON THE ROUTE
  public void paintContents(Graphics graph) {

    // set background colour etc
    super.paintBackground(graph);

    // draw the gps image
    graph.drawImage(gpsImage, iconX, iconY, 0);
    graph.setColor(textColor);

    // draw a big title
    int align = Graphics.TOP | Graphics.HCENTER;
    int x = screenWidth / 2;
    int y = contentHeight + 1;

    // draw info text
    UiSettings.fontMediumBold.drawChars(infoText, graph, 0, infoText.length, x, y, align);

    // top left
    y = UiSettings.fontMediumBold.lineHeight;
    // Spare image height after two bold lines is split into thirds: gap, top line, gap, bottom
    // line, gap.
    int diff = gpsImage.getHeight() - y*2;
    diff=diff/3;

    // left justify or centre beside the image
    align = Graphics.TOP;
    // Left-justified only in this step and sound combination; otherwise centred in the area left
    // of the image.
    if (UiSettings.step == 4 && UiSettings.textLeftToRight) {
      x=3;  
      align |= Graphics.LEFT;
    } else {
      align |= Graphics.HCENTER;
      // Centre of the area left of the image.
      x = iconX/2;
    }

    // top value
    if (latitudeText != null && longitudeText!=null) {
      UiSettings.fontMediumBold.drawChars(latitudeText, graph, 0, latitudeText.length, x, this.iconY + diff , align);
      UiSettings.fontMediumBold.drawChars(longitudeText, graph, 0, longitudeText.length, x, this.iconY + diff + diff + y , align);
    }

    // format extra info on left
    align = Graphics.BOTTOM;
    if (UiSettings.step == 4 && UiSettings.textLeftToRight) {
      align |= Graphics.LEFT;
    } else {
      align |= Graphics.HCENTER;
    }

    // draw duration
    UiSettings.fontMediumBold.drawChars(fixTimeText, graph, 0, fixTimeText.length, x, rowTwoY, align);

    // format number of satellites
    align = Graphics.BOTTOM | Graphics.HCENTER;
    // Count is centred in the column below the image.
    x=(iconX+screenWidth)/2;
    UiSettings.fontMedium.drawChars(satelliteCountText, graph, 0, satelliteCountText.length, x, rowTwoY, align);

    // middle details
    int j = UiSettings.fontMedium.lineHeight;
    int detailHeight = j * 3;
    int detailX;

    // spread the details over the space left
    diff= separatorY - this.rowTwoY - detailHeight;
    if (diff > 0) {
      diff = diff/4;
    } else {
      diff = 0;
    }
    int detailY = this.rowTwoY + diff;

    // justify details
    if (UiSettings.textLeftToRight) {
      // In left-to-right text, each row starts 3 px from the left and the value follows its label.
      // Otherwise both are anchored 3 px from the right edge, and the value moves left by the
      // label width.
      align = Graphics.TOP | Graphics.LEFT;
      detailX = 3;
    } else {
      align = Graphics.TOP | Graphics.RIGHT;
      detailX = screenWidth - 3;
    }

    // draw heading labels
    UiSettings.fontMedium.drawChars(headingLabel, graph, 0, headingLabel.length, detailX, detailY, align);
    if (UiSettings.textLeftToRight) {
      detailX = detailX + headingLabelWidth;
    } else {
      detailX = detailX - headingLabelWidth;
    }
    UiSettings.fontMediumBold.drawChars(headingText, graph, 0, headingText.length, detailX, detailY, align);
    detailY += j + diff;

    // draw altitude labels
    if (UiSettings.textLeftToRight) {
      detailX = 3;
    } else {
      detailX = screenWidth - 3;
    }
    UiSettings.fontMedium.drawChars(altitudeLabel, graph, 0, altitudeLabel.length, detailX, detailY, align);
    if (UiSettings.textLeftToRight) {
      detailX = detailX + altitudeLabelWidth;
    } else {
      detailX = detailX - altitudeLabelWidth;
    }
    UiSettings.fontMediumBold.drawChars(altitudeText, graph, 0, altitudeText.length, detailX, detailY, align);
    detailY += j + diff;

    // draw speed labels
    if (UiSettings.textLeftToRight) {
      detailX = 3;
    } else {
      detailX = screenWidth - 3;
    }
    UiSettings.fontMedium.drawChars(speedLabel, graph, 0, speedLabel.length, detailX, detailY, align);
    if (UiSettings.textLeftToRight) {
      detailX = detailX + speedLabelWidth;
    } else {
      detailX = detailX - speedLabelWidth;
    }
    UiSettings.fontMediumBold.drawChars(speedText, graph, 0, speedText.length, detailX, detailY, align);

    // draw grid edges
    graph.setColor(borderColor);
    // Grid lines are drawn last so they sit over the text.
    graph.drawLine(0, iconY, screenWidth, iconY);
    // The line under the image spans only the area to its left.
    graph.drawLine(0, iconY + gpsImage.getHeight(), iconX, iconY + gpsImage.getHeight()); 
    graph.drawLine(0, rowTwoY, screenWidth, rowTwoY);
    graph.drawLine(iconX, iconY, iconX, this.rowTwoY);
    graph.drawLine(0, separatorY, screenWidth, separatorY);
  }
  // END PAINT METHOD

  // handle a selected item
  public void attachChild(ScreenNode e, boolean isDown) {
    // Releases are ignored, so the default handling is not called for them either.
    if (isDown) {
      // Item 301 saves the route state through screen 300; other items use the default handling.
      if (e.getIndex() == 301) {
        // hand over to the route selection screen
        ((RouteSelectionScreen)host.context.getHandler(300)).copyToSettings();
      } else {
        super.attachChild(e, isDown);
      }
    }
  }
}
// END GPS STATUS SCREEN
