package unnamed;

public class HzSlot extends NodeHeader {
   private boolean inUse;
   private int index;
   private final SlotPool owner;

   private HzSlot(SlotPool owner, int index) {
      this.owner = owner;
      this.index = index;
      this.inUse = true;
   }

   public HzSlot(SlotPool owner, int index, PoolSlotTag tag) {
      this(owner, index);
   }

   public static boolean setInUse(HzSlot s, boolean inUse) {
      s.inUse = inUse;
      return inUse;
   }

   public static boolean isInUse(HzSlot s) {
      return s.inUse;
   }

   public static int getIndex(HzSlot s) {
      return s.index;
   }
}
