package unnamed;

/**
 * Byte transport; every call may throw StorageException, and writes may also throw
 * StoreFullException.
 */
public interface RecordStoreHandle {
	public void write(byte[] b, int off, int len) throws StorageException, StoreFullException;
	public byte[] read(int len) throws StorageException;
	/**
	 * offset is the position in the store; bufferOffset is where len bytes start within buffer.
	 */
	public void writeAt(int offset, byte[] buffer, int bufferOffset, int len) throws StorageException, StoreFullException;
	public int size() throws StorageException;
	public void flush() throws StorageException;
	int recordSize(int index) throws StorageException;
}
