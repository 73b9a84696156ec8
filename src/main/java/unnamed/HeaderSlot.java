/*
 * Marks one numbered slot of a SlotPool as vacant or taken; a new slot starts vacant.
 */
package unnamed;

public class HeaderSlot extends NodeHeader {
   private boolean vacant;
   private int index;
   private final SlotPool owner;

   private HeaderSlot(SlotPool owner, int index) {
      this.owner = owner;
      this.index = index;
      this.vacant = true;
   }

   /**
    * The tag argument is not stored.
    */
   public HeaderSlot(SlotPool owner, int index, PoolSlotTag tag) {
      this(owner, index);
   }

   /**
    * Returns the value just set.
    */
   public static boolean setVacant(HeaderSlot s, boolean vacant) {
      s.vacant = vacant;
      return vacant;
   }

   public static boolean isVacant(HeaderSlot s) {
      return s.vacant;
   }

   public static int getIndex(HeaderSlot s) {
      return s.index;
   }
}
