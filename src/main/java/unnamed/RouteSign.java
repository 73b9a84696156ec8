package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One road-name or route-number sign of a link, as read with the link's record. A link keeps its
 * signs in LinkList.signs and looks them up by kind.
 */
public class RouteSign {

	/** Sign kind: 0 and 1 are the main and secondary road signs, 2 the street name; the numbered
	 * route kinds (1, 2, 4, 5, 6, 10, 11, 12) are spoken and shown through RouteSignFormatter. */
	public int kind;

	/** Id of the sign's text, shared by every link that carries the same name; -1 when the sign
	 * has no text. Two links showing the same textId belong to the same road. */
	public int textId;

	/** The sign's text, such as a road name or a route number like "I95" or "Rt66". */
	public String text;

	/** Shield style of the sign; -1 when the sign has no shield. */
	public int iconId;

	/** Turn type suffix (1 to 4, 0 for none), written after the number on the sign. */
	public int turnType;

	/** Direction suffix code (0 to 53, see RouteSignFormatter.directionName), -1 for none. */
	public int direction;

	/** Shield background colours by style; the shield text is white on the dark ones. */
	private static final int[] SHIELD_COLORS = { 0x1C5BAD, 0x00843D, 0xC8102E, 0xFFCC00, 0xFFFFFF, 0x3C3C3C };

	public RouteSign() {
		reset();
	}

	/**
	 * These are the values getText and getImage treat as "no text" and "no shield".
	 */
	public void reset() {
		this.kind = -1;
		this.textId = -1;
		this.text = null;
		this.iconId = -1;
		this.turnType = 0;
		this.direction = -1;
	}

	/**
	 * The text String is shared with sign, not duplicated.
	 */
	public void copyTo(RouteSign sign) {
		sign.kind = this.kind;
		sign.textId = this.textId;
		sign.text = this.text;
		sign.iconId = this.iconId;
		sign.turnType = this.turnType;
		sign.direction = this.direction;
	}

	/**
	 * Never null: a sign without text gives "".
	 */
	public String getText() {
		// A text without an id counts as no text.
		if (this.textId == -1 || this.text == null) {
			return "";
		}
		return this.text;
	}

	/**
	 * Draws the sign as a road shield: the text on a box in the colour of the shield style.
	 * Returns null for a sign without shield or text.
	 */
	public Image getImage() {
		String label = getText();
		if (this.iconId == -1 || label.length() == 0) {
			return null;
		}
		// A new image is built on every call.
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Four pixels of padding each side and two above and below: a 40 px label gives a 48 px
		// wide box.
		int width = font.stringWidth(label) + 8;
		int height = font.getHeight() + 4;
		// Styles past the table wrap round: iconId 7 takes colour index 1.
		int color = SHIELD_COLORS[this.iconId % SHIELD_COLORS.length];
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// The corners outside the rounded box stay white.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(color);
		// Width and height less one keep the outline, which covers one pixel more than its size,
		// inside the image.
		g.fillRoundRect(0, 0, width - 1, height - 1, 6, 6);
		g.setColor(0x000000);
		g.drawRoundRect(0, 0, width - 1, height - 1, 6, 6);
		// Light shields carry black text, the others white.
		g.setColor(color == 0xFFCC00 || color == 0xFFFFFF ? 0x000000 : 0xFFFFFF);
		g.setFont(font);
		g.drawString(label, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
		return image;
	}
}
