/*
 * Pool of reusable HeaderSlot and LinkSlot objects, handed out as NodeHeader and LinkList. Each
 * kind has its own array, which grows by 100 headers or 20 links, and a cursor that always points
 * at the lowest-index vacant slot, which already exists. An obtain call takes the slot at the
 * cursor, marks it in use and moves the cursor to the next vacant slot, creating or growing
 * storage as needed. A release call marks the slot vacant, resets it and can move the cursor back.
 * The reset methods free every slot. Only objects obtained from this pool may be released, because
 * release casts to the slot type and uses the slot's stored index.
 */
package unnamed;

public final class SlotPool {
   private HeaderSlot[] headers;
   private LinkSlot[] lists;
   public final LinkList spareLink;
   public final NodeHeader spareHeader;
   private int currentHeaderIndex;
   private int currentLinkIndex;

   public SlotPool() {
      this.currentHeaderIndex = 0;
      this.currentLinkIndex = 0;
      this.spareLink = new LinkList();
      this.spareHeader = new NodeHeader();
      this.headers = new HeaderSlot[100];
      this.lists = new LinkSlot[20];
      // Slot 0 is created up front so the first obtain finds a slot at the cursor.
      this.headers[0] = new HeaderSlot(this, 0, null);
      this.currentHeaderIndex = 0;
      this.lists[0] = new LinkSlot(this, 0, null);
      this.currentLinkIndex = 0;
   }

   public NodeHeader obtainHeader() {
      HeaderSlot h = this.headers[this.currentHeaderIndex];
      ++this.currentHeaderIndex;
      HeaderSlot.setVacant(h, false);

      int idx;
      // Finds the next free place after the slot just taken, either a vacant slot or the first
      // null entry, which is filled with a new slot. Nulls only occur after the last created slot.
      // For example, with the cursor at 3, slot 4 in use and slot 5 vacant, the cursor becomes 5.
      for (idx = this.currentHeaderIndex; idx < this.headers.length; ++idx) {
         if (this.headers[idx] == null) {
            this.headers[idx] = new HeaderSlot(this, idx, null);
            break;
         }

         if (HeaderSlot.isVacant(this.headers[idx])) {
            break;
         }
      }

      // When every slot to the end is in use, the array grows by 100 and a slot is created at the
      // old length. With 100 headers all taken, the array becomes 200 long and the cursor moves to
      // 100.
      idx = idx == this.headers.length ? -1 : idx;
      if (idx == -1) {
         int oldLen = this.headers.length;
         this.growHeaderSlots();
         this.headers[oldLen] = new HeaderSlot(this, oldLen, null);
         idx = oldLen;
      }

      this.currentHeaderIndex = idx;
      return h;
   }

   private void growHeaderSlots() {
      HeaderSlot[] old = this.headers;
      this.headers = new HeaderSlot[old.length + 100];
      System.arraycopy(old, 0, this.headers, 0, old.length);
   }

   public void releaseHeader(NodeHeader n) {
      if (n != null) {
         int idx = HeaderSlot.getIndex((HeaderSlot)n);
         // Indexes outside the array are ignored.
         if (idx >= 0 && idx < this.headers.length) {
            HeaderSlot.setVacant(this.headers[idx], true);
            this.headers[idx].reset();
            // Moving the cursor down keeps it on the lowest vacant slot, so freed slots are reused
            // from the bottom first.
            if (idx < this.currentHeaderIndex) {
               this.currentHeaderIndex = idx;
            }

         }
      }
   }

   /**
    * Marks every slot in use as vacant and resets it; the array keeps its size.
    */
   public void resetHeaderSlots() {
      int i;
      for (i = 0; i < this.headers.length; ++i) {
         if (this.headers[i] != null && !HeaderSlot.isVacant(this.headers[i])) {
            HeaderSlot.setVacant(this.headers[i], true);
            this.headers[i].reset();
         }
      }

      if (this.headers.length < 0) {
         this.growHeaderSlots();
      }

      // Guarantees that slot 0 exists before the cursor returns to it.
      if (this.headers[0] == null) {
         this.headers[0] = new HeaderSlot(this, 0, null);
      }

      this.currentHeaderIndex = 0;
   }

   public LinkList obtainLink() {
      LinkSlot h = this.lists[this.currentLinkIndex];
      LinkSlot.setVacant(h, false);
      ++this.currentLinkIndex;

      int idx;
      // Same forward scan as for headers, over the link array.
      for (idx = this.currentLinkIndex; idx < this.lists.length; ++idx) {
         if (this.lists[idx] == null) {
            this.lists[idx] = new LinkSlot(this, idx, null);
            break;
         }

         if (LinkSlot.isVacant(this.lists[idx])) {
            break;
         }
      }

      // With all link slots taken, the array grows by 20 and the new slot at the old length
      // becomes the cursor.
      idx = idx == this.lists.length ? -1 : idx;
      if (idx == -1) {
         int oldLen = this.lists.length;
         this.growLinkSlots();
         this.lists[oldLen] = new LinkSlot(this, oldLen, null);
         idx = oldLen;
      }

      this.currentLinkIndex = idx;
      return h;
   }

   private void growLinkSlots() {
      LinkSlot[] old = this.lists;
      this.lists = new LinkSlot[old.length + 20];
      System.arraycopy(old, 0, this.lists, 0, old.length);
   }

   public void releaseLink(LinkList n) {
      if (n != null) {
         int idx = LinkSlot.getIndex((LinkSlot)n);
         if (idx >= 0 && idx < this.lists.length) {
            LinkSlot.setVacant(this.lists[idx], true);
            this.lists[idx].reset();
            // As for headers, the cursor drops to the lowest freed link slot.
            if (idx < this.currentLinkIndex) {
               this.currentLinkIndex = idx;
            }

         }
      }
   }

   public void resetLinkSlots() {
      int i;
      for (i = 0; i < this.lists.length; ++i) {
         if (this.lists[i] != null && !LinkSlot.isVacant(this.lists[i])) {
            LinkSlot.setVacant(this.lists[i], true);
            this.lists[i].reset();
         }
      }

      if (this.lists.length < 0) {
         this.growLinkSlots();
      }

      if (this.lists[0] == null) {
         this.lists[0] = new LinkSlot(this, 0, null);
      }

      // Every slot is vacant now, so slot 0 is the lowest free one.
      this.currentLinkIndex = 0;
   }
}
