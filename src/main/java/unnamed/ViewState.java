package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds view properties with a change bit per field; a setter sets the bit only when the value
 * differs, and most getters clear it.
 */
public class ViewState {

  /* flags used to detect when the view state has changed */
  private int changeFlags = 0;

  /* information about the view */
  private byte type;

  /* content */
  private Image image;
  private String title;
  private String text;

  /* layout details */
  private int priority;
  private int colour;
  private int level;
  private int weight;
  private int width;
  private int height;
  private int visibilityLimit;
  private String hint;

  /* views have an angle */
  private int angle;

  /* view can be enabled/disabled and visible */
  public boolean enabled;
  public boolean visible;

  public ViewState() {
  }

  public void reset() {

    type = 0;
    image = null;
    title = null;
    text = null;
    // -1 marks an int property as unset, so the first real setter call always counts as a change.
    priority = -1;
    colour = -1;
    level = -1;
    weight = -1;
    height = -1;
    visibilityLimit = -1;
    width = -1;
    hint = null;
    angle = -1;

    // clear flags
    clearChanges();
  }

  /** clear the change flags */
  public void clearChanges() {
    changeFlags = 0;
  }

  // --- setters --- //

  /** set the type */
  public void setType(byte type) {
    this.type = type;
  }

  /** set the image */
  public void setImage(Image image) {
    if (this.image == image) {
      return;
    }
    // Equal but distinct objects count as unchanged, so setting an equivalent value raises no
    // flag.
    if (this.image != null && this.image.equals(image)) {
      return;
    }
    this.image = image;
    changeFlags |= 0x1000;
  }

  /** set the title */
  public void setTitle(String title) {
    if (this.title == title) {
      return;
    }
    if (this.title != null && this.title.equals(title)) {
      return;
    }
    this.title = title;
    changeFlags |= 0x2;
  }

  /** set the change flag */
  public void markTypeChanged() {
    // Type has no getter clearing this bit; it stays set until clearChanges or reset.
    changeFlags |= 0x1;
  }

  /** set the width */
  public void setWidth(int width) {
    if (this.width == width) {
      return;
    }
    this.width = width;
    changeFlags |= 0x100;
  }

  /** set the text */
  public void setText(String text) {
    if (this.text == text) {
      return;
    }
    if (this.text != null && this.text.equals(text)) {
      return;
    }
    this.text = text;
    changeFlags |= 0x4;
  }

  /** set the colour */
  public void setColour(int colour) {
    if (this.colour == colour) {
      return;
    }
    this.colour = colour;
    changeFlags |= 0x10;
  }

  /** set the priority */
  public void setPriority(int priority) {
    if (this.priority == priority) {
      return;
    }
    this.priority = priority;
    changeFlags |= 0x20;
  }

  /** set the level */
  public void setLevel(int level) {
    if (this.level == level) {
      return;
    }
    this.level = level;
    changeFlags |= 0x40;
  }

  /** set the weight */
  public void setWeight(int weight) {
    if (this.weight == weight) {
      return;
    }
    this.weight = weight;
    changeFlags |= 0x8;
  }

  /** set the length */
  public void setMaxLength(int visibilityLimit) {
    if (this.visibilityLimit == visibilityLimit) {
      return;
    }
    this.visibilityLimit = visibilityLimit;
    changeFlags |= 0x200;
  }

  /** set the height */
  public void setHeight(int height) {
    if (this.height == height) {
      return;
    }
    this.height = height;
    changeFlags |= 0x80;
  }

  /** set the hint */
  public void setHint(String hint) {
    if (this.hint == hint) {
      return;
    }
    if (this.hint != null && this.hint.equals(hint)) {
      return;
    }
    this.hint = hint;
    changeFlags |= 0x400;
  }

  // --- getters --- //

  /** is view has limited length */
  public boolean isWithinLimit() {
    // Unset (-1) also counts as within the limit.
    return visibilityLimit <= 222;
  }

  /** copy the state to a destination view */
  public void copyTo(ViewState view) {
    // Copies the pending change flags too, so the destination reports the same changes.
    view.changeFlags = this.changeFlags;
    view.type = this.type;
    view.image = this.image;
    view.title = this.title;
    view.text = this.text;
    view.priority = this.priority;
    view.colour = this.colour;
    view.level = this.level;
    view.weight = this.weight;
    view.height = this.height;
    view.visibilityLimit = this.visibilityLimit;
    view.width = this.width;
    view.hint = this.hint;
    view.angle = this.angle;
    view.enabled = this.enabled;
    view.visible = this.visible;
  }

  /** get the angle */
  public int getAngle() {
    // Reading the angle consumes its change bit; read flags with getChangeFlags before any getter.
    changeFlags &= ~0x800;
    return angle;
  }

  /** set the view's angle */
  public void setAngle(int angle) {
    if (angle != this.angle) {
      this.angle = angle;
      changeFlags |= 0x800;
    }
  }

  /** get the changed flags set */
  public int getChangeFlags() {
    return changeFlags;
  }

  /** get colour */
  public int getColour() {
    changeFlags &= ~0x10;
    return colour;
  }

  /** get priority */
  public int getPriority() {
    changeFlags &= ~0x20;
    return priority;
  }

  /** get image */
  public Image getImage() {
    changeFlags &= ~0x1000;
    return image;
  }

  /** get title */
  public String getTitle() {
    changeFlags &= ~0x2;
    return title;
  }

  /** get hint */
  public String getHint() {
    changeFlags &= ~0x400;
    return hint;
  }

  /** get type */
  public byte getType() {
    // Leaves the flags alone, unlike the other getters.
    return type;
  }

  /** get width */
  public int getWidth() {
    changeFlags &= ~0x100;
    return width;
  }

  /** get text */
  public String getText() {
    changeFlags &= ~0x4;
    return text;
  }

  /** get level */
  public int getLevel() {
    changeFlags &= ~0x40;
    return level;
  }

  /** get weight */
  public int getWeight() {
    changeFlags &= ~0x8;
    return weight;
  }
}
