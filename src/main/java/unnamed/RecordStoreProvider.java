/*
 * Adapts the MIDP record store API to the DataStore interface: opened stores are wrapped, and
 * platform exceptions become the program's own exception types.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreProvider implements DataStore {
   /**
    * A missing store becomes RecordNotFoundException. Any other failure becomes StorageException.
    */
   public RecordStoreHandle openRecord(String name, boolean create) throws RecordNotFoundException, StorageException {
      try {
         RecordStore store = RecordStore.openRecordStore(name, create);
         return new RecordStoreWrapper(store);
      } catch (RecordStoreNotFoundException e) {
         throw new RecordNotFoundException();
      } catch (Exception e) {
         throw new StorageException();
      }
   }

   public void deleteRecord(String name) throws StorageException {
      try {
         // Every failure here, a missing store included, becomes StorageException.
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         throw new StorageException();
      }
   }

   public String[] listNames() {
      // Returns the platform array as is; MIDP gives null when the suite has no stores.
      return RecordStore.listRecordStores();
   }

   public void setValues(String[] values) throws RecordNotFoundException, StorageException {
   }
}
