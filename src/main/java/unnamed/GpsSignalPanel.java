/*
 * Draws a panel at the bottom of the canvas with three framed rows: a distance with its unit, a
 * duration, and a signal row with a satellite icon and a compass direction. startAnimation fills
 * all the texts and then slides the panel up from below through accepts, which EventScheduler
 * drives and which returns true only while rising. stopAnimation cancels that and parks the panel
 * again. refresh copies the current fix from RoadState and rebuilds only the texts whose flag bits
 * are set. paint always draws the frame and draws the rows only when the panel is not hidden.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GpsSignalPanel implements Acceptor 
{
	private int height;
	private int rowHeight;
	private Canvas canvas;
	private int bgColor;
	private int fillColor;
	private int labelColor;
	private int borderColor;
	private int lineColor;
	private int valueColor;
	private RoadState context;
	private GpsFix signalData;
	private ViewState gps;
	private Image icon;
	
	private int width;
	private int x;
	private int y;
	private int slideOffset;
	private boolean large;
	private ListNode anim;
	private char[] distanceDigits;
	private char[] distanceUnit;
	private char[] timeText;
	private char[] directionText;
	private static final char[] DASHES = new char[] { '-', '-' };
	
	private static final byte STATE_HIDDEN 	= 0;
	private static final byte STATE_RISING 	= 1;
	private static final byte STATE_VISIBLE = 2;
	private static final byte STATE_DOWNING = 3;
	
	private byte state;
	private char[] distanceCaption;
	private char[] timeCaption;
	private char[] signalCaption;
	private boolean lightTheme;
	
	public GpsSignalPanel(RoadState roadState, Canvas canvas, boolean trueBottomY, int width) 
	{
		super();
		context = roadState;
		gps = context.viewState;
		signalData = new GpsFix();
		this.canvas = canvas;
		large = trueBottomY;
		state = STATE_HIDDEN;
		rowHeight = UiSettings.fontMediumBold.lineHeight + 4;
		// The total height is a 16-pixel header, then three rows each followed by a 4-pixel gap,
		// then 4 more pixels. With a 14-pixel bold line height, rowHeight is 18 and height is 16 +
		// 3 × 22 + 4 = 86.
		height = 16;
		height += rowHeight + 4;
		height += rowHeight + 4;
		height += rowHeight + 4;
		// The parked panel sits 9 pixels above the bottom reference, so only its top strip is on
		// screen. The large layout adds topMargin to that reference.
		y = UiSettings.screenHeight + (!large ? 0 : UiSettings.topMargin) - 9;
		slideOffset = 9;
		height += 4;
		this.width = width;
		// Centres the panel horizontally on the screen.
		x = (UiSettings.screenWidth - width) / 2;
		anim = new ListNode(0);
		distanceCaption = TextUtils.applyBidi(StringPool.getCharsAppended(236, ": "));
		timeCaption = TextUtils.applyBidi(StringPool.getCharsAppended(237, ": "));
		signalCaption = TextUtils.applyBidi(StringPool.getChars(191));
		// lightTheme is set to false first so that setLightTheme(true) does not return early and the
		// colours actually get assigned.
		lightTheme = false;
		setLightTheme(true);
	}
	
	public void setLightTheme(boolean enabled) 
	{
		// The chosen theme also picks the d or n icon set the next time refresh runs.
		if (enabled == lightTheme)
		{
			return;
		}
		lightTheme = enabled;
		if (enabled) {
			bgColor = 15848681;
			fillColor = 16246771;
			labelColor = 4066658;
			borderColor = 4066658;
			lineColor = 4066658;
			valueColor = 4066658;
		} else {
			bgColor = 0;
			fillColor = 337998;
			labelColor = 16777215;
			borderColor = 16777215;
			lineColor = 16777215;
			valueColor = 16777215;
		}
	}
	
	public void startAnimation() 
	{
		// refresh skips all text while the panel is not VISIBLE. Forcing VISIBLE for one refresh
		// with every bit set (65535) fills every text array before paintBars reads them. Only then
		// does the state become RISING and the slide get scheduled.
		if(state == STATE_HIDDEN || state == STATE_DOWNING) 
		{
			state = STATE_VISIBLE;
			refresh(65535);
			state = STATE_RISING;
			EventScheduler.schedule(anim, this, 30);
		}
	}
	
	public void stopAnimation() 
	{
		if(state != STATE_HIDDEN) 
		{
			EventScheduler.cancel(anim);
			state = STATE_HIDDEN;
			// Returns the panel to the same parked position as the constructor, so a later
			// startAnimation slides up from the bottom again.
			y = UiSettings.screenHeight + (!large ? 0 : UiSettings.topMargin) - 9;
			slideOffset = 9;
			canvas.repaint();
		}
	}
	
	public boolean isAnimating() 
	{ 
		return state == STATE_RISING; 
	}

	public void refresh(int flags) 
	{
		// The fix is filled even while the panel is not visible. Only the text and icon
		// updates are skipped.
		context.setNext(signalData);
		
		if(state != STATE_VISIBLE) return;
		
		// Bit 16 rebuilds the distance, bit 64 the duration and bit 8 the direction. Metric or
		// imperial formatting is chosen from AppSettings on each call.
		if((flags & 16) != 0) 
		{
			int remainingDistance = gps.getColour();
			if(AppSettings.isMetric()) 
			{
				distanceDigits = TextUtils.formatDecimal(remainingDistance, (byte) 0, ' ', false);
				distanceUnit = TextUtils.applyBidi(TextUtils.getUnitSuffix(remainingDistance, (byte) 1));
			} else 
			{
				distanceDigits = TextUtils.formatDistance(remainingDistance, (byte) 0, ' ', false);
				distanceUnit = TextUtils.applyBidi(TextUtils.getScaledUnit(remainingDistance, (byte) 1));
			}
		}
		
		if((flags & 64) != 0)
		{
			timeText = TextUtils.formatDuration(gps.getLevel(), false, (byte) 0);
		}
		if((flags & 8) != 0) 
		{
			// Fix statuses 0 and 5 show two dashes instead of a compass point.
			if(context.lastFix.status != 5 && context.lastFix.status != 0) 
			{
				directionText = TextUtils.applyBidi(TextUtils.getCompassPoint(gps.getWeight()));
			} else
			{
				directionText = DASHES;
			}
		}
		// nUsed counts as 0 while fixStatus is 0. The icon levels are 0, 1-3, 4-5, 6-8 and 9 or
		// more.
		int nUsed = signalData.fixStatus == 0 ? 0 : signalData.satellitesUsed;
		String icon;
		if(lightTheme) 
		{
			if(nUsed <= 0) icon = "/i/gps_signal/d0.png";
			else if(nUsed < 4) icon = "/i/gps_signal/d1.png";
			else if(nUsed < 6) icon = "/i/gps_signal/d2.png";
			else if(nUsed < 9) icon = "/i/gps_signal/d3.png";
			else icon = "/i/gps_signal/d4.png";
		} else 
		{
			if(nUsed <= 0) icon = "/i/gps_signal/n0.png";
			else if(nUsed < 4) icon = "/i/gps_signal/n1.png";
			else if(nUsed < 6) icon = "/i/gps_signal/n2.png";
			else if(nUsed < 9) icon = "/i/gps_signal/n3.png";
			else icon = "/i/gps_signal/n4.png";
		}
		// The image is looked up on every visible refresh, so a theme change shows on the next
		// refresh.
		this.icon = ImageCache.getImage(icon, true);
	}

	public void paint(Graphics g) 
	{
		int tx = x;
		int ty = y;
		// Translating lets all drawing use panel-relative coordinates. The translation is undone
		// afterwards, so the caller's origin is left as it was.
		g.translate(tx, ty);
		paintBackground(g);
		if(state != STATE_HIDDEN) 
		{
			paintBars(g);
		}
		g.translate(-tx, -ty);
	}
	
	private void paintBars(Graphics g) 
	{
		int xim = 4;
		int hbar = width - (xim << 1);
		int ybar = 20;
		
		// Rows start at y 20 and step by rowHeight + 4. Only the third row gets a divider, at 60%
		// of the bar width: with width 200, hbar is 192 and the divider is at x = 4 + 115 = 119.
		for(int i = 0; i < 3; ++i) {
			g.setColor(fillColor);
			g.fillRect(xim, ybar, hbar, rowHeight);
			g.setColor(borderColor);
			g.drawRect(xim, ybar, hbar, rowHeight);
			if(i == 2) 
			{
				int x = xim + hbar * 6 / 10;
				g.drawLine(x, ybar, x, ybar + rowHeight);
			}
			ybar += rowHeight + 4;
		}
		g.setColor(labelColor);
		int yText = 20 + rowHeight - ((UiSettings.fontMediumBold.lineHeight / 6 + 2) - 1);
		int xText;
		int optWidth;
		// In right-to-left layout, text anchors at width - 8, and each piece moves left by its own
		// width plus 2 instead of right.
		if(UiSettings.textLeftToRight) 
		{
			xText = 8;
			optWidth = 68;
		} else 
		{
			xText = width - 8;
			optWidth = 72;
		}
		char[] chars = distanceCaption;
		UiSettings.fontMedium.drawChars(chars, g, 0, chars.length, xText, yText, optWidth);
		int textWidth = UiSettings.fontMedium.charsWidth(chars, 0, chars.length);
		xText += UiSettings.textLeftToRight ? textWidth + 2 : -(textWidth + 2);
		chars = distanceDigits;
		UiSettings.fontMediumBold.drawChars(chars, g, 0, chars.length, xText, yText, optWidth);
		textWidth = UiSettings.fontMediumBold.charsWidth(chars, 0, chars.length);
		xText += UiSettings.textLeftToRight ? textWidth + 2 : -(textWidth + 2);
		chars = distanceUnit;
		UiSettings.fontMedium.drawChars(chars, g, 0, chars.length, xText, yText, optWidth);

		yText += rowHeight + 4;
		xText = UiSettings.textLeftToRight ? 8 : width - 8;
		chars = timeCaption;
		UiSettings.fontMedium.drawChars(chars, g, 0, chars.length, xText, yText, optWidth);
		textWidth = UiSettings.fontMedium.charsWidth(chars, 0, chars.length);
		xText += UiSettings.textLeftToRight ? textWidth + 2 : -(textWidth + 2);
		chars = timeText;
		UiSettings.fontMediumBold.drawChars(chars, g, 0, chars.length, xText, yText, optWidth);
		
		// This is the top of the third bar, 20 + 2 × (rowHeight + 4), plus 2 pixels.
		yText = 16 + (rowHeight + 4) * 2 + 4 + 2;
		chars = signalCaption;
		int w = UiSettings.fontMediumBold.charsWidth(chars, 0, chars.length) + icon.getWidth() + UiSettings.margin;
		// The caption and icon are centred in the left 60% and the direction in the remaining 40%.
		// With width 200 and w 60, the caption starts at (120 − 60) / 2 = 30 and the direction is
		// centred at (120 + 200) / 2 = 160.
		int offset = (width * 6 / 10 - w) / 2;
		UiSettings.fontMedium.drawChars(chars, g, 0, chars.length, offset, yText, Graphics.LEFT | Graphics.TOP);
		offset += UiSettings.fontMediumBold.charsWidth(chars, 0, chars.length) + UiSettings.margin;
		g.drawImage(icon, offset, yText - 2 + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		offset = (width * 6 / 10 + width) / 2;
		chars = directionText;
		UiSettings.fontMediumBold.drawChars(chars, g, 0, chars.length, offset, yText, Graphics.HCENTER | Graphics.TOP);
	}

	private void paintBackground(Graphics g) 
	{
		int size = 12;
		int sizeLeft = size;
		int sizeRight = width - size;
		g.setColor(bgColor);
		// The top corners are cut by 12-pixel triangles. Each outline line is drawn twice, one
		// pixel apart, giving a 2-pixel stroke.
		g.fillTriangle(0, size, sizeLeft, size, sizeLeft, 0);
		g.fillTriangle(width, size, sizeRight, size, sizeRight, 0);
		g.fillRect(sizeLeft, 0, sizeRight - sizeLeft, size);
		g.fillRect(0, size, width, height - size);
		g.setColor(lineColor);
		
		g.drawLine(0, size, sizeLeft, 0);
		g.drawLine(1, size, sizeLeft + 1, 0);
		g.drawLine(sizeLeft, 0, sizeRight, 0);
		g.drawLine(sizeLeft, 1, sizeRight, 1);
		g.drawLine(sizeRight, 0, width, size);
		g.drawLine(sizeRight - 1, 0, width - 1, size);
		
		g.drawLine(0, size, 0, height);
		g.drawLine(1, size, 1, height);
		g.drawLine(width, size, width, height);
		g.drawLine(width - 1, size, width - 1, height);
		
		int x = width / 2 - 7;
		
		g.setColor(valueColor);
		// The arrow is drawn at y 3 with one orientation while the panel is shown or going down.
		// While hidden or rising, it is drawn at y 9 with the other orientation.
		if(state == STATE_VISIBLE || state == STATE_DOWNING) 
		{
			TextUtils.drawTriangle(g, x + 7, 3, 7, true);
		} else 
		{
			TextUtils.drawTriangle(g, x + 7, 9, 7, false);
		}
	}

	public boolean accepts(int time) 
	{
		// Each tick raises the panel by 10 pixels, clamped to height. With height 86 the offsets
		// run 19, 29, …, 79 and then 86, where the state becomes VISIBLE. Only the strip now
		// covered is repainted.
		if(state == STATE_RISING) 
		{
			slideOffset += 10;
			if(slideOffset >= height) slideOffset = height;
			
			y = UiSettings.screenHeight + (!large ? 0 : UiSettings.topMargin) - slideOffset;
			
			if(slideOffset == height) state = STATE_VISIBLE;
			canvas.repaint(x, y, width, slideOffset);
		}
		return state == STATE_RISING;
	}
}
