package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class NetManager extends Thread {

	public static NetManager instance;
	
	private static char[] base64Alphabet = new char[64];
	
	public String label = "FF";
	public static String prefix = "";
	
	public static String serverUrl;
	public static String proxyHost;
	public static boolean debugEnabled = false;
	
	public static int requestCount = 0;
	
	// Id of this client on the server, used in the log upload URL.
	public static String clientId = "";
	
	// Session name given by the server in the login reply.
	public String sessionName;
	
	public static MapController activityListener;
		
	public int retryCount = 3;
	public int timeoutMillis = 15 * 60000;
		
	private Vector requestQueue = new Vector();
	
	private HttpResponseStream currentRequest;
	
	private Checkable networkStatus;
	
	public static int defaultPriority = -1;
	
	// True only when an instance is explicitly canceled
	private boolean stopped = false;
	
	private NetManager() {
		int idx = 0;
		
		// Fills the standard base64 table: 26 upper, 26 lower, 10 digits, then '+' and '/', which
		// makes 64 entries. The table is static but only filled here, so encodeBase64 needs an
		// instance to have been created first.
		for (char c = 'A'; c <= 'Z'; c += 1) {
			base64Alphabet[idx++] = c;
		}
		for (char c = 'a'; c <= 'z'; c += 1) {
			base64Alphabet[idx++] = c;
		}
		for (char c = '0'; c <= '9'; c += 1) {
			base64Alphabet[idx++] = c;
		}
		base64Alphabet[idx++] = '+';
		base64Alphabet[idx++] = '/';		
	}
	
	/**
	 * Creates and starts the single worker thread on the first call. Later calls can only replace
	 * the shared base URL or the thread priority. An empty or null URL and a priority of 0 or
	 * below leave the current values as they are.
	 */
	public static synchronized NetManager getInstance(String baseUrl, int priority, Checkable networkStatus) {
		if (instance == null) {
			instance = new NetManager();
			instance.networkStatus = networkStatus;
			instance.start();
		}
		
		if (baseUrl != null && baseUrl.length() > 0) {
			HttpResponseStream.baseUrl = baseUrl;
		}
		if (priority > 0) {
			instance.setPriority(priority);
		}
		if (HttpResponseStream.baseUrl == null) {
			Log.critical("NetManager: NULL Server URL");
		}
		return instance;
	}
	
	public static synchronized void shutdown() {
		if (instance != null) {
			instance.terminate();
			instance = null;
		}
	}
	
	/**
	 * The notify wakes a run loop that is waiting on an empty queue, so it can see stopped and
	 * exit.
	 */
	private void terminate() {
		stopped = true;

		synchronized(requestQueue) {
			requestQueue.notifyAll();
		}

		HttpResponseStream current = currentRequest;
		if (current != null) {
			current.setActive(false);
		}
		
		clearQueue();
	}

	public void request(Packet request, ServerResponseListener respListener, RequestErrorListener errListener) {
		request(request, respListener, errListener, true);
	}
	
	public void request(Packet request, ServerResponseListener respListener, RequestErrorListener errListener, boolean populateCache) {
		request(request, respListener, errListener, populateCache, false, 0);
	}
	
	/**
	 * Queues a request for the network thread.
	 * 
	 * @param request
	 *            the Request object to send to the server
	 * @param respListener
	 *            callback object for successful responses
	 * @param errListener
	 *            callback object for request error events
	 * @param populateCache
	 *            passed on to the queued request
	 * @param cacheOnly
	 *            passed on to the queued request
	 * @param priority
	 *            passed on to the queued request
	 */
	public void request(Packet request, ServerResponseListener respListener,
			RequestErrorListener errListener, boolean populateCache, boolean cacheOnly,
			int priority) {
		
		if (request == null || respListener == null) {
			throw new IllegalArgumentException("Request and ResponseListener must not be null");
		}
		
		HttpResponseStream newReq = new HttpResponseStream(request, priority,
				cacheOnly, respListener, errListener, populateCache);
		
		enqueue(newReq);		
		
		// Sets a current request active again when it is unfinished, unpaused and still has
		// pending work.
		HttpResponseStream current = currentRequest;
		if (current != null && !current.isDone() && current != newReq) {
			if (!current.finished && !current.paused && current.pendingCount > 0) {
				current.setActive(true);
			}
		}
	}
	
	public void setPaused(Packet packet, boolean paused) {
		if (packet == null) {
			return;
		}
		
		HttpResponseStream current = currentRequest;
		if (current != null && current.packet == packet) {
			current.paused = paused;
		}
		
		synchronized (requestQueue) {
			if (requestQueue.size() == 0) {
				return;
			}
			
			Enumeration e = requestQueue.elements();
			while (e.hasMoreElements()) {
				HttpResponseStream req = (HttpResponseStream) e.nextElement();
				if (req.packet == packet) {
					req.paused = paused;
				}
			}
		}
	}
	
	public void cancel(Packet packet) {
		if (packet == null) {
			return;
		}
		
		// The running request stays current and is only deactivated. Queued copies of the same
		// packet are removed below.
		HttpResponseStream current = currentRequest;
		if (current != null && current.packet == packet) {
			// just turn off the connection, then continue on to the loop below
			current.setActive(false);
		}
		
		synchronized (requestQueue) {
			if (requestQueue.size() == 0) {
				return;
			}
			
			// Walks backwards so that removing an entry does not skip the one after it.
			for (int i = requestQueue.size() - 1; i >= 0; i--) {
				HttpResponseStream req = (HttpResponseStream) requestQueue.elementAt(i);
				if (req.packet == packet) {
					requestQueue.removeElementAt(i);
				}
			}
		}
	}

	public void cancelAll() {
		synchronized (requestQueue) {
			requestQueue.removeAllElements();
		}
	}
	
	public void enqueue(HttpResponseStream request) {
		synchronized (requestQueue) {
			requestQueue.addElement(request);
			requestQueue.notifyAll();
		}
	}
	
	private HttpResponseStream dequeue() {
		Object o = null;
		synchronized (requestQueue) {
			if (requestQueue.isEmpty()) {
				return null;
			}
			o = requestQueue.firstElement();
			requestQueue.removeElementAt(0);
		}
		
		return (HttpResponseStream) o; 
	}
	
	private void clearQueue() {
		synchronized (requestQueue) {
			requestQueue.removeAllElements();
		}
	}
	
	public void run() {
		
		while (!stopped) {
			
			// Checked again under the lock before waiting, so a request added after the first
			// check is not missed: enqueue notifies under the same lock.
			if (requestQueue.isEmpty()) {
				synchronized (requestQueue) {
					try {
						if (requestQueue.isEmpty() && !stopped) {
							requestQueue.wait();
						}
					} catch (InterruptedException ignored) {}
				}
			} else {
				currentRequest = dequeue();
				if (currentRequest == null) {
					continue;
				}
			
				// If a NetworkStatus was registered at NetManager creation,
				// abort the request if the network is not ready
				if (networkStatus != null && !networkStatus.isReady()) {					
					// When the network is not ready, the request fails without being executed.
					currentRequest.fail((byte) -1, "Network error", true);
				} else {
					// Copied to a local so that enabling and disabling always go to the same
					// listener, even if the field changes while the request runs.
					MapController al = activityListener;
					try {
						if (al != null) {
							al.setEnabled(true);
						}
						
						currentRequest.execute();
					} finally {
						if (al != null) {
							al.setEnabled(false);
						}
					}
				}
				
				currentRequest = null;
			}
		}
	}
	
	public static char[] encodeBase64(byte[] bytes) {
		// Unpadded output length, rounded up: for 4 bytes, (16+2)/3 = 6, so chars at index 6 and 7
		// of the 8-char output become '='.
		int charactersBase64 = (bytes.length * 4 + 2) / 3;
		
		// Each started group of 3 bytes gives 4 chars: 4 bytes need 2 groups, so 8 chars. An empty
		// array gives an empty result.
		char[] out = new char[((bytes.length + 2) / 3) * 4];
		
		
		int bIndex = 0, cIndex = 0;
		while (bIndex < bytes.length) {
			int b1 = bytes[bIndex++] & 0xff;
			int b2;
			int b3;
			
			// Past the end the missing bytes count as zero. The padding check above then replaces
			// the chars they would produce.
			if (bIndex < bytes.length) {
				b2 = bytes[bIndex++] & 0xff;
			} else {
				b2 = 0;
			}
			
			if (bIndex < bytes.length) {
				b3 = bytes[bIndex++] & 0xff;
			} else {
				b3 = 0;
			}
			
			int c1 = b1 >>> 2;
			int c2 = ((b1 & 0x3) << 4) | (b2 >>> 4);
			int c3 = ((b2 & 0xf) << 2) | (b3 >>> 6);
			int c4 = b3 & 0x3f;
			
			out[cIndex++] = base64Alphabet[c1];
			out[cIndex++] = base64Alphabet[c2];
			// Only the last group can reach past charactersBase64, so only its third and fourth
			// chars can turn into '='.
			out[cIndex] = cIndex < charactersBase64 ?
					base64Alphabet[c3] : '=';
			cIndex++;
			out[cIndex] = cIndex < charactersBase64 ?
					base64Alphabet[c4] : '=';
			cIndex++;
		}
		
		return out;
	}
}
