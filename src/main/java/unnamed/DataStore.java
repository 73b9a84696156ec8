package unnamed;

public interface DataStore {
	/**
	 * The second argument asks the store to create the record when it is absent.
	 */
	RecordStoreHandle openRecord(String name, boolean create) throws RecordNotFoundException, NetworkException;
	void deleteRecord(String name) throws NetworkException;
	void setValues (String[] items) throws RecordNotFoundException, NetworkException;
	String[] listNames();
}
