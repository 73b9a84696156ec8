/*
 * Declares named record storage: open or create a handle, delete, set values, list names.
 */
package unnamed;

public interface DataStore {
	RecordStoreHandle openRecord(String name, boolean create) throws RecordNotFoundException, StorageException;
	void deleteRecord(String name) throws StorageException;
	void setValues (String[] items) throws RecordNotFoundException, StorageException;
	String[] listNames();
}
