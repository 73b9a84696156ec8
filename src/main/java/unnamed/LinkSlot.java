/*
 * A LinkList record kept at a fixed index of a SlotPool; it starts vacant, and static helpers read
 * its index and read or set its vacant flag.
 */
package unnamed;

public class LinkSlot extends LinkList {
   private boolean vacant;
   private int index;
   private final SlotPool owner;

   private LinkSlot(SlotPool owner, int index) {
      this.owner = owner;
      this.index = index;
      this.vacant = true;
   }

   public LinkSlot(SlotPool owner, int index, PoolSlotTag tag) {
      this(owner, index);
   }

   /**
    * Returns the flag just set, so a caller can set and test it in one expression.
    */
   public static boolean setVacant(LinkSlot s, boolean vacant) {
      s.vacant = vacant;
      return vacant;
   }

   public static boolean isVacant(LinkSlot s) {
      return s.vacant;
   }

   public static int getIndex(LinkSlot s) {
      return s.index;
   }
}
