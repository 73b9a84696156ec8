package unnamed;

public final class SlotPool {
   private HzSlot[] headers;
   private DnSlot[] lists;
   public final LinkList spareDn;
   public final NodeHeader spareHz;
   private int currentHzIndex;
   private int currentDnIndex;

   public SlotPool() {
      this.currentHzIndex = 0;
      this.currentDnIndex = 0;
      this.spareDn = new LinkList();
      this.spareHz = new NodeHeader();
      this.headers = new HzSlot[100];
      this.lists = new DnSlot[20];
      this.headers[0] = new HzSlot(this, 0, null);
      this.currentHzIndex = 0;
      this.lists[0] = new DnSlot(this, 0, null);
      this.currentDnIndex = 0;
   }

   public NodeHeader obtainHz() {
      HzSlot h = this.headers[this.currentHzIndex];
      ++this.currentHzIndex;
      HzSlot.setInUse(h, false);

      int idx;
      for (idx = this.currentHzIndex; idx < this.headers.length; ++idx) {
         if (this.headers[idx] == null) {
            this.headers[idx] = new HzSlot(this, idx, null);
            break;
         }

         if (HzSlot.isInUse(this.headers[idx])) {
            break;
         }
      }

      idx = idx == this.headers.length ? -1 : idx;
      if (idx == -1) {
         int oldLen = this.headers.length;
         this.growHzSlots();
         this.headers[oldLen] = new HzSlot(this, oldLen, null);
         idx = oldLen;
      }

      this.currentHzIndex = idx;
      return h;
   }

   private void growHzSlots() {
      HzSlot[] old = this.headers;
      this.headers = new HzSlot[old.length + 100];
      System.arraycopy(old, 0, this.headers, 0, old.length);
   }

   public void releaseHz(NodeHeader n) {
      if (n != null) {
         int idx = HzSlot.getIndex((HzSlot)n);
         if (idx >= 0 && idx < this.headers.length) {
            HzSlot.setInUse(this.headers[idx], true);
            this.headers[idx].reset();
            if (idx < this.currentHzIndex) {
               this.currentHzIndex = idx;
            }

         }
      }
   }

   public void resetHzSlots() {
      int i;
      for (i = 0; i < this.headers.length; ++i) {
         if (this.headers[i] != null && !HzSlot.isInUse(this.headers[i])) {
            HzSlot.setInUse(this.headers[i], true);
            this.headers[i].reset();
         }
      }

      if (this.headers.length < 0) {
         this.growHzSlots();
      }

      if (this.headers[0] == null) {
         this.headers[0] = new HzSlot(this, 0, null);
      }

      this.currentHzIndex = 0;
   }

   public LinkList obtainDn() {
      DnSlot h = this.lists[this.currentDnIndex];
      DnSlot.setInUse(h, false);
      ++this.currentDnIndex;

      int idx;
      for (idx = this.currentDnIndex; idx < this.lists.length; ++idx) {
         if (this.lists[idx] == null) {
            this.lists[idx] = new DnSlot(this, idx, null);
            break;
         }

         if (DnSlot.isInUse(this.lists[idx])) {
            break;
         }
      }

      idx = idx == this.lists.length ? -1 : idx;
      if (idx == -1) {
         int oldLen = this.lists.length;
         this.growDnSlots();
         this.lists[oldLen] = new DnSlot(this, oldLen, null);
         idx = oldLen;
      }

      this.currentDnIndex = idx;
      return h;
   }

   private void growDnSlots() {
      DnSlot[] old = this.lists;
      this.lists = new DnSlot[old.length + 20];
      System.arraycopy(old, 0, this.lists, 0, old.length);
   }

   public void releaseDn(LinkList n) {
      if (n != null) {
         int idx = DnSlot.getIndex((DnSlot)n);
         if (idx >= 0 && idx < this.lists.length) {
            DnSlot.setInUse(this.lists[idx], true);
            this.lists[idx].reset();
            if (idx < this.currentDnIndex) {
               this.currentDnIndex = idx;
            }

         }
      }
   }

   public void resetDnSlots() {
      int i;
      for (i = 0; i < this.lists.length; ++i) {
         if (this.lists[i] != null && !DnSlot.isInUse(this.lists[i])) {
            DnSlot.setInUse(this.lists[i], true);
            this.lists[i].reset();
         }
      }

      if (this.lists.length < 0) {
         this.growDnSlots();
      }

      if (this.lists[0] == null) {
         this.lists[0] = new DnSlot(this, 0, null);
      }

      this.currentDnIndex = 0;
   }
}
