package unnamed;

/**
 * Byte transport; every call may throw NetworkException, and writes may also throw
 * StoreFullException.
 */
public interface RecordStoreHandle {
	public void write(byte[] b, int off, int len) throws NetworkException, StoreFullException;
	public byte[] read(int len) throws NetworkException;
	public void writeAt(int offset, byte[] buffer, int bufferOffset, int len) throws NetworkException, StoreFullException;
	public int size() throws NetworkException;
	public void flush() throws NetworkException;
	int recordSize(int index) throws NetworkException;
}
