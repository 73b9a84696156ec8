package unnamed;

/**
 * Byte transport; every call may throw StorageException, and writes may also throw
 * FailureException.
 */
public interface RemoteGateway {
	public void write(byte[] b, int off, int len) throws StorageException, FailureException;
	public byte[] read(int len) throws StorageException;
	public void writeAt(int offset, byte[] buffer, int bufferOffset, int len) throws StorageException, FailureException;
	public int size() throws StorageException;
	public void flush() throws StorageException;
	int status(int length) throws StorageException;
}
