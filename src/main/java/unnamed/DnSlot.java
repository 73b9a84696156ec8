package unnamed;

public class DnSlot extends LinkList {
   private boolean inUse;
   private int index;
   private final SlotPool owner;

   private DnSlot(SlotPool owner, int index) {
      this.owner = owner;
      this.index = index;
      this.inUse = true;
   }

   public DnSlot(SlotPool owner, int index, PoolSlotTag tag) {
      this(owner, index);
   }

   public static boolean setInUse(DnSlot s, boolean inUse) {
      s.inUse = inUse;
      return inUse;
   }

   public static boolean isInUse(DnSlot s) {
      return s.inUse;
   }

   public static int getIndex(DnSlot s) {
      return s.index;
   }
}
