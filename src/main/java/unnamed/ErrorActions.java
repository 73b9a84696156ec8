/*
 * Turns numeric error codes into pooled message strings and runs recovery for two codes. setOwner
 * must run first, because it stores the AppController and creates the single PendingRequest that
 * every -61 error reuses as its login callback. A -4 error may block the caller on a private lock
 * until the authorizer signals it, and then resends the packet through NetManager.
 */
package unnamed;

public class ErrorActions {
	private static AppController owner;
	public static IncaMidlet authorizer;
	/**
	 * One instance is shared by all -61 errors; setOwner replaces it, so a retry already handed to
	 * the login form keeps the old one.
	 */
	private static PendingRequest listener;

	public static void setOwner(AppController owner) {
		ErrorActions.owner = owner;
		listener = new PendingRequest();
	}

	/**
	 * Maps an error code to its message; -34 uses the caller's text, -61 returns null, and
	 * unknown codes fall back to string 22.
	 */
	public static String getErrorText(byte errorKind, String defaultText) {
		String result = null;
		// Codes -1 and -2 share string 0, -70 and -71 share 24, and -114 to -116 share 31; -60
		// yields string 22, the same as the default.
		switch (errorKind) {
		case -12:
			result = StringPool.getString(3);
			break;
		case -1:
		case -2:
			result = StringPool.getString(0);
			break;
		case -4:
			result = StringPool.getString(2);
			break;
		case -3:
			result = StringPool.getString(1);
			break;
		case -31:
			result = StringPool.getString(7);
			break;
		case -30:
			result = StringPool.getString(6);
			break;
		case -51:
			result = StringPool.getString(14);
			break;
		case -20:
			result = StringPool.getString(4);
			break;
		case -52:
			result = StringPool.getString(15);
			break;
		case -53:
			result = StringPool.getString(16);
			break;
		case -54:
			result = StringPool.getString(17);
			break;
		case -21:
			result = StringPool.getString(5);
			break;
		case -32:
			result = StringPool.getString(8);
			break;
		case -55:
			result = StringPool.getString(18);
			break;
		case -33:
			result = StringPool.getString(9);
			break;
		case -90:
			result = StringPool.getString(26);
			break;
		case -40:
			result = StringPool.getString(10);
			break;
		case -34:
			result = defaultText;
			break;
		case -41:
			result = StringPool.getString(11);
			break;
		case -80:
			result = StringPool.getString(25);
			break;
		case -50:
			result = StringPool.getString(13);
			break;
		case -62:
			result = StringPool.getString(23);
			break;
		case -56:
			result = StringPool.getString(19);
			break;
		case -100:
			result = StringPool.getString(28);
			break;
		case 81:
			result = StringPool.getString(27);
			break;
		case -101:
			result = StringPool.getString(29);
			break;
		case -42:
			result = StringPool.getString(12);
			break;
		case -57:
			result = StringPool.getString(20);
			break;
		case -61:
			break;
		case -60:
			result = StringPool.getString(22);
			break;
		case -58:
			result = StringPool.getString(21);
			break;
		case -71:
		case -70:
			result = StringPool.getString(24);
			break;
		case -116:
		case -115:
		case -114:
			result = StringPool.getString(31);
			break;
		default:
			result = StringPool.getString(22);
			break;
		}

		return result;
	}

	/**
	 * Returns true only for the codes it handles. The parameter listener hides the static field,
	 * which is why the field is named with its class below.
	 */
	public static boolean handleError(int errorKind, Packet packet,
			ServerResponseListener listener) {
		boolean result = false;
		Object lock;

		// Only -61 and -4 are handled; any other code returns false.
		switch (errorKind) {
		case -61:
			// Overwrites any packet and screen that an earlier -61 stored in the shared instance.
			ErrorActions.listener.setParams(listener, packet);
			((LoginForm) owner.getHandler(209)).startWithListener(ErrorActions.listener);
			result = true;
			break;
		case -4:
			result = true;
			// A fresh lock is made on each call and only authorize receives it, so only code
			// reached from there can wake the wait below.
			lock = new Object();
			synchronized (lock) {
				try {
					// Skips authorization when debugEnabled is set and fewer than two requests
					// were counted, or when proxyHost and infoHandler are set and routeState is 4.
					if ((NetManager.debugEnabled && NetManager.requestCount < 2)
							|| (NetManager.proxyHost != null
									&& AppController.infoHandler != null && owner.session.routeState == 4)) {
						NetManager.debugEnabled = true;
					} else if (authorizer.authorize(lock)) {
						lock.wait();
						NetManager.requestCount = 0;
						NetManager.debugEnabled = true;
					} else {
						// The Error leaves the synchronized block and skips the resend.
						throw new Error("User Authorization does not supported");
					}
				} catch (InterruptedException e) {
				}
			}
			NetManager.getInstance(null, -1, null).request(packet, listener, null);
			break;
		}

		return result;
	}

	public static AppController getOwner() {
		return owner;
	}
}
