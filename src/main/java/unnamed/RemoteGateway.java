package unnamed;

/**
 * Byte transport; every call may throw NetworkException, and writes may also throw
 * FailureException.
 */
public interface RemoteGateway {
	public void write(byte[] b, int off, int len) throws NetworkException, FailureException;
	public byte[] read(int len) throws NetworkException;
	public void writeAt(int offset, byte[] buffer, int bufferOffset, int len) throws NetworkException, FailureException;
	public int size() throws NetworkException;
	public void flush() throws NetworkException;
	int status(int length) throws NetworkException;
}
