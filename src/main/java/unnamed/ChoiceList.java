/*
 * Builds a list of the session's entries, each shown as name and url on two lines, and reports the
 * user's choice to a LoginForm. setListener must run first: it copies title, description and
 * entries from the shared session and sets up the selection state. In selectionMode 3 each entry
 * has its own checked flag. Other modes keep one selectedIndex. toggleItem changes that state as
 * the user acts, and submitSelection turns it into a byte array of entry kind values that it
 * passes to listener.sendPayload.
 */
package unnamed;

public class ChoiceList extends Screen {
   public int currentItem;
   /**
    * Holds the index that the last single-mode toggle replaced, or -1 when the already selected
    * item was toggled again.
    */
   public int previousIndex;
   /**
    * -1 means nothing is selected yet; setListener replaces it with the last enabled entry, or 0.
    */
   public int selectedIndex;
   public String title;
   public String description;
   public String[] items;
   public LoginForm listener;
   public ProfileData selectedItem;
   public boolean[] checked;

   public ChoiceList(int id, AppController host) {
      super(id, host);
      this.previousIndex = -1;
      this.selectedIndex = -1;
   }

   public void setListener(LoginForm listener) {
      super.init();
      this.listener = listener;
      // In mode 1 only an error is logged, and items, title and checked stay null.
      if (super.context.session.selectionMode != 1) {
         this.title = super.context.session.title;
         this.description = super.context.session.description;
         int count = super.context.session.entries.length;
         this.items = new String[count];
         if (super.context.session.selectionMode == 3) {
            this.checked = new boolean[count];

            for(int i = 0; i < count; ++i) {
               ProfileData entry = super.context.session.entries[i];
               this.items[i] = entry.name + "\n" + entry.url;
               this.checked[i] = entry.enabled;
            }
         } else {
            for(int i = 0; i < count; ++i) {
               ProfileData entry = super.context.session.entries[i];
               this.items[i] = entry.name + "\n" + entry.url;
               // When several entries are enabled, the last one wins: with entries 1 and 3
               // enabled, selectedIndex ends as 3.
               if (entry.enabled) {
                  this.selectedIndex = i;
               }
            }

            // With no enabled entry, the first item becomes the default choice.
            if (this.selectedIndex == -1) {
               this.selectedIndex = 0;
            }
         }
      } else {
         Log.error("Packages list is not defined");
      }

   }

   public void notifyListener() {
      this.listener.startDefault();
   }

   public void submitSelection() {
      byte[] selection;
      if (super.context.session.selectionMode == 3) {
         // Two passes: the kinds of checked entries are packed into temp, which is sized for all
         // entries, then trimmed to count. With checked {true, false, true}, count is 2 and the
         // payload holds the kinds of entries 0 and 2. With nothing checked, the payload is a
         // zero-length array.
         int total = this.checked.length;
         byte[] temp = new byte[total];
         int count = 0;

         for(int i = 0; i < total; ++i) {
            if (this.checked[i]) {
               temp[count++] = super.context.session.entries[i].kind;
            }
         }

         selection = new byte[count];
         System.arraycopy(temp, 0, selection, 0, count);
      } else {
         selection = new byte[1];
         // Single-choice modes always send exactly one byte, the kind of the entry at
         // selectedIndex.
         selection[0] = super.context.session.entries[this.selectedIndex].kind;
      }

      this.listener.sendPayload(selection);
   }

   public void showItemDetails(short index) {
      // Stores both the entry and its index before opening screen 208 with this list as its owner.
      this.selectedItem = super.context.session.entries[index];
      this.currentItem = index;
      super.context.showNewScreen(208, this);
   }

   public void toggleItem(int index) {
      this.currentItem = index;
      if (super.context.session.selectionMode == 3) {
         this.checked[index] = !this.checked[index];
      } else if (index != this.selectedIndex) {
         this.previousIndex = this.selectedIndex;
         this.selectedIndex = index;
      } else {
         this.previousIndex = -1;
      }

      // Runs after every toggle, in either mode.
      super.context.clearScreens();
   }
}
