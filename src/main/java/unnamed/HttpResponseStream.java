package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One request in the NetManager queue: sends its packet to the server at baseUrl and hands the
 * reply records to its listener, on the NetManager thread.
 * 
 * The connection is a plain socket:// stream with the HTTP/1.1 request written by hand, because
 * HttpResponseReader reads the status line and headers itself from inputStream. baseUrl has the
 * form http://host[:port][/path]; the port defaults to 80 and the path to "/".
 * 
 * Request: "POST path HTTP/1.1" with Host, Content-Type: application/octet-stream,
 * Content-Length, Connection: close and, once a login has named the session, "Session: <name>"
 * (NetManager.sessionName), then the body:
 *   B packet type (getType), B packet version (getVersion), then the bytes of packet.writeTo.
 * 
 * Reply: "HTTP/1.1 200 OK" (any other status fails the request with code -1), headers, a blank
 * line, then a body that runs to the end of the stream (no chunked encoding) made of records
 *   [B code][I length][length bytes of payload].
 * A code of 0 or above goes to onData(packet, code, payload). A negative code is a server error:
 * its payload is the message as written by writeUTF (it may be empty), it goes to onError and the
 * request ends there. The end of the body calls onEnd.
 */
public class HttpResponseStream {

	public static String baseUrl;
	
	public Packet packet;
	
	public boolean paused = false;
	
	// True once the whole reply has been read.
	public boolean finished = false;
	
	// Records read while paused and not yet handed to the listener.
	public int pendingCount = 0;
	
	public InputStream inputStream;
	
	public int bytesRead = 0;
	
	public int priority;
	
	public boolean cacheOnly;
	
	public boolean populateCache;
	
	private ServerResponseListener listener;
	
	private RequestErrorListener errorListener;
	
	private Vector pending = new Vector();
	
	private StreamConnection connection;
	
	private OutputStream outputStream;
	
	private boolean active = true;
	
	// True once onEnd or onError has been given, or the request was turned off.
	private boolean done = false;
	
	private Object lock = new Object();
	
	public HttpResponseStream(Packet packet, int priority, boolean cacheOnly,
			ServerResponseListener listener, RequestErrorListener errorListener, boolean populateCache) {
		this.packet = packet;
		this.priority = priority;
		this.cacheOnly = cacheOnly;
		this.listener = listener;
		this.errorListener = errorListener;
		this.populateCache = populateCache;
	}
	
	/**
	 * Turning a request off closes its connection, so a read in progress ends, and nothing more
	 * is handed to the listeners. Turning it on again wakes a request that waits to hand over
	 * records kept while it was paused.
	 */
	public void setActive(boolean active) {
		synchronized (lock) {
			this.active = active;
			if (!active) {
				done = true;
			}
			lock.notifyAll();
		}
		if (!active) {
			closeConnection();
		}
	}
	
	public boolean isDone() {
		return done;
	}
	
	/**
	 * Ends the request with an error. The listeners hear of it only when report is set and the
	 * request has not ended already.
	 */
	public void fail(byte code, String message, boolean report) {
		boolean tell;
		synchronized (lock) {
			// done changes under the lock, so only the first of fail, onEnd or setActive(false)
			// reports.
			tell = report && !done;
			done = true;
		}
		closeConnection();
		if (tell) {
			listener.onError(packet, code, message);
			if (errorListener != null) {
				errorListener.onError(packet, code);
			}
		}
	}
	
	public void execute() {
		// A request turned off or failed before it runs never connects.
		if (done) {
			return;
		}
		
		NetManager.requestCount++;
		
		try {
			// The body is built first, for its length.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(body);
			dos.writeByte(packet.getType());
			dos.writeByte(packet.getVersion());
			packet.writeTo(dos);
			dos.flush();
			byte[] bodyBytes = body.toByteArray();
			
			String url = baseUrl;
			// A null baseUrl throws here and ends in the catch below as a reported failure.
			if (url.startsWith("http://")) {
				url = url.substring(7);
			}
			String path = "/";
			int slash = url.indexOf('/');
			if (slash >= 0) {
				path = url.substring(slash);
				url = url.substring(0, slash);
			}
			// host keeps any port given, for the Host header. Only the connection address gets
			// ":80" added, and only when no port is given.
			String host = url;
			if (host.indexOf(':') < 0) {
				url = url + ":80";
			}
			
			connection = (StreamConnection) Connector.open("socket://" + url, Connector.READ_WRITE);
			// setActive(false) during Connector.open found no connection to close, so the flag is
			// checked again once it exists.
			if (!active) {
				closeConnection();
				return;
			}
			
			outputStream = connection.openOutputStream();
			StringBuffer head = new StringBuffer();
			head.append("POST ").append(path).append(" HTTP/1.1\r\n");
			head.append("Host: ").append(host).append("\r\n");
			head.append("Content-Type: application/octet-stream\r\n");
			head.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
			String session = NetManager.getInstance(null, -1, null).sessionName;
			if (session != null) {
				head.append("Session: ").append(session).append("\r\n");
			}
			head.append("Connection: close\r\n\r\n");
			outputStream.write(head.toString().getBytes());
			outputStream.write(bodyBytes);
			outputStream.flush();
			
			inputStream = connection.openInputStream();
			
			// Must follow the assignment of inputStream, which the reader reads through this
			// request.
			int status = new HttpResponseReader(null).readStatusCode(this);
			if (status != 200) {
				fail((byte) -1, "HTTP status " + status, true);
				return;
			}
			
			DataInputStream dis = new DataInputStream(inputStream);
			while (active) {
				// A value of -1 only means a clean end between records. An end inside a record
				// makes readInt or readFully throw, which fails the request.
				int code = dis.read();
				if (code == -1) {
					break;
				}
				int length = dis.readInt();
				// A negative length throws here and fails the request through the catch.
				byte[] data = new byte[length];
				dis.readFully(data);
				// 5 bytes of code and length plus the payload: a 12-byte payload counts 17.
				bytesRead += 5 + length;
				
				// read gives 0 to 255; as a byte, 128 and up turn negative and mark an error.
				if ((byte) code < 0) {
					String message = "";
					// writeUTF output starts with a 2-byte length, so a shorter payload leaves the
					// message empty.
					if (length >= 2) {
						message = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
					}
					fail((byte) code, message, true);
					return;
				}
				
				deliver((byte) code, data);
			}
			
			finished = true;
			// The connection is closed before any wait for a pause to end.
			closeConnection();
			
			// Records kept back while paused are handed over once the request is unpaused.
			synchronized (lock) {
				while (paused && active) {
					try {
						// A timed wait, because clearing paused does not notify; the change is
						// seen within a second.
						lock.wait(1000);
					} catch (InterruptedException ignored) {}
				}
			}
			// Kept records go out before onEnd, so every record precedes the end.
			deliver((byte) 0, null);
			
			boolean tell;
			synchronized (lock) {
				// A request turned off or already failed gets no onEnd.
				tell = active && !done;
				done = true;
			}
			if (tell) {
				listener.onEnd(packet);
			}
		} catch (Exception e) {
			// A request turned off while reading ends without a report.
			fail((byte) -1, e.toString(), active);
		} finally {
			// Every exit path closes; an IOException from any close is dropped.
			closeConnection();
		}
	}
	
	/**
	 * Hands a record to the listener, after any kept back; while paused the record is kept. A null
	 * data only hands over the kept records.
	 */
	private void deliver(byte code, byte[] data) {
		if (data != null) {
			pending.addElement(new Object[] { new Byte(code), data });
			pendingCount = pending.size();
		}
		// Records leave oldest first. While paused or turned off they stay in pending.
		while (!paused && active && pending.size() > 0) {
			Object[] record = (Object[]) pending.elementAt(0);
			pending.removeElementAt(0);
			pendingCount = pending.size();
			listener.onData(packet, ((Byte) record[0]).byteValue(), (byte[]) record[1]);
		}
	}
	
	private void closeConnection() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException ignored) {}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException ignored) {}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ignored) {}
	}
}
