/*
 * Holds one map entry as string fields, two coordinates and several integers, which abstract
 * subclasses turn into an icon and label. clear sets every field to an empty value, with
 * Integer.MIN_VALUE marking unset numbers. copyTo serves the subclasses' copy methods, and
 * getPrefix and getValue split key after its second character. writeTo and readFrom move the
 * fields through a stream in one fixed order, and updateType recomputes type from whichever fields
 * are filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class MapItem {
   public static StringBuffer buffer = new StringBuffer(50);

   public String title;

   public String key;

   public String value;

   public String label;

   public String text;

   public String description;

   public String note;

   public String extra;

   public int lon;

   public int lat;

   public int priority;

   public boolean hidden;

   public boolean visible;

   public byte type;

   public int index;

   public int rank;

   public int flags;

   /**
    * With type 13, clear is skipped, so the strings stay null, the numbers 0 and visible false.
    * Types 11 and 12 run clear and then have visible turned off.
    */
   public MapItem(byte type) {
      this.type = type;
      if (this.type != 13) {
         this.clear();
      }

      if (type == 11 || type == 12) {
         this.visible = false;
      }

   }

   /**
    * Copies every field, type included, into item and returns that same item, so a subclass copy
    * can create an instance and pass it here.
    */
   public MapItem copyTo(MapItem item) {
      item.type = this.type;
      item.key = this.key;
      item.value = this.value;
      item.label = this.label;
      item.title = this.title;
      item.text = this.text;
      item.note = this.note;
      item.extra = this.extra;
      item.lon = this.lon;
      item.lat = this.lat;
      item.priority = this.priority;
      item.rank = this.rank;
      item.flags = this.flags;
      item.index = this.index;
      item.hidden = this.hidden;
      item.visible = this.visible;
      item.description = this.description;
      return item;
   }

   public abstract MapItem copy();

   public void clear() {
      this.key = this.value = this.label = this.title = this.text = this.note = this.extra = "";
      // updateType counts lat and lon as present only when both are above this mark.
      this.lat = this.lon = this.priority = this.rank = this.flags = this.index = Integer.MIN_VALUE;
      this.description = "";
      this.visible = true;
      this.hidden = false;
   }

   /**
    * "AB12" gives "AB"; a null key or one shorter than two characters gives null.
    */
   public String getPrefix() {
      String string = null;
      if (this.key != null && this.key.length() >= 2) {
         string = this.key.substring(0, 2);
      }

      return string;
   }

   /**
    * "AB12" gives "12", "AB--" gives null, and a key of exactly two characters gives an empty
    * string.
    */
   public String getValue() {
      String string = null;
      if (this.key != null && this.key.length() >= 2) {
         string = this.key.substring(2);
         if (string.equals("--")) {
            string = null;
         }
      }

      return string;
   }

   public abstract Image getIcon(boolean isSelected);

   public abstract String getLabel(boolean isSelected);

   public abstract boolean isSameAs(MapItem item);

   public String getSubtitle() {
      return "";
   }

   public String getDetail() {
      return "";
   }

   /**
    * Needs a non-null description, which clear sets to empty.
    */
   public String getDisplayText(boolean isSelected) {
      return (this.description.length() > 0) ? this.description : this.getLabel(
            isSelected);
   }

   public String toString() {
      return this.getLabel(true);
   }

   /**
    * The first filled field wins, in the order text, title, label, value, then coordinates. With
    * text empty and title "x", type becomes 1; with no strings but both coordinates set, 11; with
    * nothing, -1.
    */
   public void updateType() {
      if (this.text != null && this.text.length() > 0) {
         this.type = 4;
      } else if (this.title != null && this.title.length() > 0) {
         this.type = 1;
      } else if (this.label != null && this.label.length() > 0) {
         this.type = 8;
      } else if (this.value != null && this.value.length() > 0) {
         this.type = 3;
      } else if (this.lat > Integer.MIN_VALUE && this.lon > Integer.MIN_VALUE) {
         this.type = 11;
      } else {
         this.type = -1;
      }
   }

   /**
    * Reads the fields in writeTo's order but not its leading type byte, so that byte must already
    * be consumed. fullFields must match the writer's flag, or description and visible shift every
    * later read.
    */
   public void readFrom(DataInputStream dataInputStream, boolean fullFields)
   		throws IOException {
      this.key = dataInputStream.readUTF();
      this.value = dataInputStream.readUTF();
      this.label = dataInputStream.readUTF();
      this.title = dataInputStream.readUTF();
      this.text = dataInputStream.readUTF();
      this.note = dataInputStream.readUTF();
      this.extra = dataInputStream.readUTF();
      this.lat = dataInputStream.readInt();
      this.lon = dataInputStream.readInt();
      if (fullFields) {
         this.description = dataInputStream.readUTF();
      }

      this.priority = dataInputStream.readInt();
      this.rank = dataInputStream.readInt();
      this.flags = dataInputStream.readInt();
      this.index = dataInputStream.readInt();
      this.hidden = dataInputStream.readBoolean();
      if (fullFields) {
         this.visible = dataInputStream.readBoolean();
      }

   }

   /**
    * Every string field must be non-null, since writeUTF throws NullPointerException on null;
    * clear gives them empty values.
    */
   public void writeTo(DataOutputStream dataOutputStream, boolean fullFields)
   		throws IOException {
      dataOutputStream.writeByte(this.type);
      dataOutputStream.writeUTF(this.key);
      dataOutputStream.writeUTF(this.value);
      dataOutputStream.writeUTF(this.label);
      dataOutputStream.writeUTF(this.title);
      dataOutputStream.writeUTF(this.text);
      dataOutputStream.writeUTF(this.note);
      dataOutputStream.writeUTF(this.extra);
      dataOutputStream.writeInt(this.lat);
      dataOutputStream.writeInt(this.lon);
      if (fullFields) {
         dataOutputStream.writeUTF(this.description);
      }

      dataOutputStream.writeInt(this.priority);
      dataOutputStream.writeInt(this.rank);
      dataOutputStream.writeInt(this.flags);
      dataOutputStream.writeInt(this.index);
      dataOutputStream.writeBoolean(this.hidden);
      if (fullFields) {
         dataOutputStream.writeBoolean(this.visible);
      }

   }
}
