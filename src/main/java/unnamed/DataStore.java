package unnamed;

public interface DataStore {
	/**
	 * The second argument asks the store to create the record when it is absent.
	 */
	RemoteGateway openRecord(String name, boolean b) throws RecordNotFoundException, StorageException;
	void deleteRecord(String name) throws StorageException;
	void setValues (String[] items) throws RecordNotFoundException, StorageException;
	String[] listNames();
}
