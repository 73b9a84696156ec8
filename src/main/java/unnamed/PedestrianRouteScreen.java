package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Route summary panel: info title, start and end values beside the GPS image, a duration and count
 * row, then three label and value lines above the separator.
 */
public class PedestrianRouteScreen extends App {

  /**
   * Shared placeholder array; it is never written to, so all fields may alias it.
   */
  private final static char[] DASHES={'-','-','-','-'};

  private GpsScreen host;

  // information about the current route
  private SeekState routeInfo;
  
  // commands
  private Command backCommand;
  private Command routeCommand;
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
  private char[] durationText;
  private char[] elevationText;
  private char[] speedText;
  private char[] distanceText;

  // labels in each column
  private char[] distanceLabel;
  private char[] speedLabel;
  private char[] timeLabel;

  // label widths
  private int distanceLabelWidth;
  private int speedLabelWidth;
  private int timeLabelWidth;

  /* top text */
  private char[] infoText;

  /* count of segments */
  private char[] countText;

  /* values beside the image */
  private char[] topText;
  private char[] bottomText;

  /* buffer to build the count text */
  private StringBuffer textBuffer;

  // CREATE THE SCREEN FOR THE OWNER
  public PedestrianRouteScreen(int index, Screen owner) {
    super(index, false, StringPool.getString(132));
    host = (GpsScreen) owner;
    // Layout flag value used by App; kept as given.
    super.commandMask = 15;

    // save route
    routeInfo = host.tracker;
  
    // create buffer to calculate strings
    textBuffer = new StringBuffer(48);
  }

  public void dismiss() {

    super.dismiss();

    // get separator
    separatorY = screenHeight - 1;

    // get a back command
    backCommand = App.backCommand;
    addCommandSlot(backCommand);

    // name of the loaded route
    String s = AppSettings.vehicleType;

    // append current route
    if (s != null && s.length() > 0) {
      // Offered only when a route with a non-empty name is loaded, so routeCommand may stay null.
      routeCommand = App.navigator.createCommand(2, s);
      addCommandSlot(routeCommand);
    }

    // add navigate when enabled
    if (App.navigator.isValidCode(700)) {
      navigateCommand = App.navigator.createCommand(2, StringPool.getString(266));
      addCommandSlot(navigateCommand);
    }

    // bold font for the top rows
    TextStyle f = Settings2.fontMediumBold;
   
    // retrieve gps image
    gpsImage = ImageCache.getImage("/i/gps_image.png");

    // start to the right of map
    iconX = screenWidth - gpsImage.getWidth();
    // Below the bold title line plus a 3 pixel gap under the header.
    iconY = f.lineHeight + 3 + contentHeight;

    // start under the image
    f = Settings2.fontMedium;
    // Second row baseline: below the image with room for one medium line, since text there is
    // drawn bottom-aligned.
    rowTwoY = iconY + gpsImage.getHeight() + f.lineHeight + 3;
                 
    // get labels for right hand side
    distanceLabel = StringPool.getCharsAppended(222, ": ");
    // Bidi is applied after the ": " suffix is appended, so the colon lands on the correct side in
    // right-to-left text.
    distanceLabel = TextUtils.applyBidi(distanceLabel);
    speedLabel = StringPool.getCharsAppended(223, ": ");
    speedLabel = TextUtils.applyBidi(speedLabel);
    timeLabel = StringPool.getCharsAppended(224, ": ");
    timeLabel = TextUtils.applyBidi(timeLabel);
    // Widths are measured in the medium font the labels are drawn with; the extra 4 pixels
    // separate label from value.
    distanceLabelWidth = f.charsWidth(distanceLabel, 0, distanceLabel.length) + 4;
    speedLabelWidth = f.charsWidth(speedLabel, 0, speedLabel.length) + 4;
    timeLabelWidth = f.charsWidth(timeLabel, 0, timeLabel.length) + 4;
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

    } else if (c == routeCommand) {

      // go to currently loaded route
      host.connectGps();

    } else if (c == navigateCommand) {

      // begin looking for place to navigate to
      host.refresh();
    }
  }

  public void onLoad() {
    refreshData();
    ((Canvas) canvas).repaint();
  }

  public void update() {
    refreshData();
    ((Canvas) canvas).repaint();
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
    if (routeInfo.channels == 0){
      topText=DASHES;
      bottomText=DASHES;
      durationText = TextUtils.EMPTY_TIME;
      elevationText = TextUtils.EMPTY_COORD;
      speedText = TextUtils.EMPTY_COORD;
      distanceText = TextUtils.EMPTY_COORD;
      countText = TextUtils.EMPTY_COORD;
    } else {
      if (routeInfo.bestFrameStart != Integer.MIN_VALUE) {
        topText = TextUtils.formatDegreesMinutes(routeInfo.bestFrameStart, (byte) 0);
        topText=TextUtils.applyBidi(topText);
      } else {
        topText=DASHES;
      }
      if (routeInfo.bestPackedSize != Integer.MIN_VALUE) {
        bottomText = TextUtils.formatDegreesMinutes(routeInfo.bestPackedSize, (byte) 1);
        bottomText=TextUtils.applyBidi(bottomText);
      } else {
        bottomText=DASHES;
      }
      if (routeInfo.bitsPerSample != -1) {
        // Field holds milliseconds; divided to seconds, e.g. 95000 becomes 95.
        durationText = TextUtils.formatDuration(routeInfo.bitsPerSample/1000, true, (byte)1);
      } else {
        durationText = TextUtils.EMPTY_TIME;
      }

      // format compass point
      if (routeInfo.readAhead != -1) {
        elevationText = TextUtils.applyBidi(TextUtils.getCompassPoint(routeInfo.readAhead));
      } else {
        elevationText = TextUtils.EMPTY_COORD;
      }

      // format speed
      if (routeInfo.lastSampleCount > Integer.MIN_VALUE) {
        // The unit mode picks the formatter; both take one decimal digit.
        if (AppSettings.isDefaultMode()) {
          speedText = TextUtils.formatDecimal(routeInfo.lastSampleCount, (byte) 1, ' ', true);
        } else {
          speedText = TextUtils.formatDistance(routeInfo.lastSampleCount, (byte) 1, ' ', true);
        }
        speedText = TextUtils.applyBidi(speedText);
      } else {
        speedText = TextUtils.EMPTY_COORD;
      }

      // format distance
      if (routeInfo.sampleRate != -1) {
        if (AppSettings.isDefaultMode()) {
          // Field is divided by 10 before formatting, e.g. 12345 becomes 1234.
          distanceText = TextUtils.formatTenths(routeInfo.sampleRate/10, ' ');
        } else {
          distanceText = TextUtils.formatHundredths(routeInfo.sampleRate/10, ' ');
        }
        distanceText = TextUtils.applyBidi(distanceText);
      } else {
        distanceText = TextUtils.EMPTY_COORD;
      }

      // format the count, plural above one
      int count = routeInfo.resolution;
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
        countText = TextUtils.applyBidi(tmp);
      } else {
        countText = TextUtils.EMPTY_COORD;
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
    Settings2.fontMediumBold.drawChars(infoText, graph, 0, infoText.length, x, y, align);

    // top left
    y = Settings2.fontMediumBold.lineHeight;
    // Spare image height after two bold lines is split into thirds: gap, top line, gap, bottom
    // line, gap.
    int diff = gpsImage.getHeight() - y*2;
    diff=diff/3;

    // left justify or centre beside the image
    align = Graphics.TOP;
    // Left-justified only in this step and sound combination; otherwise centred in the area left
    // of the image.
    if (Settings2.step == 4 && Settings2.soundEnabled) {
      x=3;  
      align |= Graphics.LEFT;
    } else {
      align |= Graphics.HCENTER;
      x = iconX/2;
    }

    // top value
    if (topText != null && bottomText!=null) {
      Settings2.fontMediumBold.drawChars(topText, graph, 0, topText.length, x, this.iconY + diff , align);
      Settings2.fontMediumBold.drawChars(bottomText, graph, 0, bottomText.length, x, this.iconY + diff + diff + y , align);
    }

    // format extra info on left
    align = Graphics.BOTTOM;
    if (Settings2.step == 4 && Settings2.soundEnabled) {
      align |= Graphics.LEFT;
    } else {
      align |= Graphics.HCENTER;
    }

    // draw duration
    Settings2.fontMediumBold.drawChars(durationText, graph, 0, durationText.length, x, rowTwoY, align);

    // format number of segments
    align = Graphics.BOTTOM | Graphics.HCENTER;
    // Count is centred in the column below the image.
    x=(iconX+screenWidth)/2;
    Settings2.fontMedium.drawChars(countText, graph, 0, countText.length, x, rowTwoY, align);

    // middle details
    int j = Settings2.fontMedium.lineHeight;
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
    if (Settings2.soundEnabled) {
      align = Graphics.TOP | Graphics.LEFT;
      detailX = 3;
    } else {
      align = Graphics.TOP | Graphics.RIGHT;
      detailX = screenWidth - 3;
    }

    // draw time labels
    Settings2.fontMedium.drawChars(timeLabel, graph, 0, timeLabel.length, detailX, detailY, align);
    if (Settings2.soundEnabled) {
      detailX = detailX + timeLabelWidth;
    } else {
      detailX = detailX - timeLabelWidth;
    }
    // The value after the time label is the compass point text.
    Settings2.fontMediumBold.drawChars(elevationText, graph, 0, elevationText.length, detailX, detailY, align);
    detailY += j + diff;

    // draw speed labels
    if (Settings2.soundEnabled) {
      detailX = 3;
    } else {
      detailX = screenWidth - 3;
    }
    Settings2.fontMedium.drawChars(speedLabel, graph, 0, speedLabel.length, detailX, detailY, align);
    if (Settings2.soundEnabled) {
      detailX = detailX + speedLabelWidth;
    } else {
      detailX = detailX - speedLabelWidth;
    }
    Settings2.fontMediumBold.drawChars(speedText, graph, 0, speedText.length, detailX, detailY, align);
    detailY += j + diff;

    // draw distance labels
    if (Settings2.soundEnabled) {
      detailX = 3;
    } else {
      detailX = screenWidth - 3;
    }
    Settings2.fontMedium.drawChars(distanceLabel, graph, 0, distanceLabel.length, detailX, detailY, align);
    if (Settings2.soundEnabled) {
      detailX = detailX + distanceLabelWidth;
    } else {
      detailX = detailX - distanceLabelWidth;
    }
    Settings2.fontMediumBold.drawChars(distanceText, graph, 0, distanceText.length, detailX, detailY, align);

    // draw grid edges
    graph.setColor(borderColor);
    // Grid lines are drawn last so they sit over the text.
    graph.drawLine(0, iconY, screenWidth, iconY);
    graph.drawLine(0, iconY + gpsImage.getHeight(), iconX, iconY + gpsImage.getHeight()); 
    graph.drawLine(0, rowTwoY, screenWidth, rowTwoY);
    graph.drawLine(iconX, iconY, iconX, this.rowTwoY);
    graph.drawLine(0, separatorY, screenWidth, separatorY);
  }
  // END PAINT METHOD

  // handle a selected item
  public void attachChild(ScreenNode e, boolean isDown) {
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
// END PEDESTRIAN SCREEN
