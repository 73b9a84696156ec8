package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Application logger. A message is written only when its level is at or below the current level,
 * and only to the one target chosen last: the console, a memory buffer, the "log" record store or
 * an HTTP log server. AppController.initLogging picks the target from the Param-Logger-Method value
 * kept in AppSettings.logMethod; init sets the level from Param-Logger-Level.
 *
 * Levels: 0 nothing, 1 errors, 2 warnings, 3 info, 4 log/debug, 5 trace.
 */
public class Log {
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;
    public static final int LEVEL_TRACE = 5;

    /** Targets; TARGET_NONE drops every message whatever the level. */
    public static final int TARGET_NONE = 0;
    public static final int TARGET_CONSOLE = 1;
    public static final int TARGET_HTTP = 2;
    public static final int TARGET_MEMORY = 3;
    public static final int TARGET_RMS = 4;

    /** The memory buffer keeps only this many of the newest lines. */
    public static final int MEMORY_LINES = 100;

    /**
     * Until init and a target method run, info and above go to the console.
     */
    private static int level = LEVEL_INFO;
    private static int target = TARGET_CONSOLE;

    /** Lines kept for the memory target, and lines waiting to be written for RMS and HTTP. */
    private static Vector lines = new Vector();
    /** RMS and HTTP write once this many lines are waiting. */
    private static int batchSize = 1;
    private static RecordStoreHandle store;
    private static String serverUrl;
    private static StringBuffer buffer = new StringBuffer(100);

    /**
     * Sets the level. Values below 0 count as 0 and values above 5 as 5.
     */
    public static void init(int newLevel) {
        if (newLevel < LEVEL_NONE) {
            newLevel = LEVEL_NONE;
        } else if (newLevel > LEVEL_TRACE) {
            newLevel = LEVEL_TRACE;
        }
        level = newLevel;
    }

    public static int getLevel() {
        return level;
    }

    public static void disable() {
        close();
        target = TARGET_NONE;
    }

    public static void logToConsole() {
        close();
        target = TARGET_CONSOLE;
    }

    /**
     * Keeps the newest MEMORY_LINES lines in memory; getLines returns them.
     */
    public static void logToBuffer() {
        close();
        target = TARGET_MEMORY;
    }

    /**
     * Appends to the "log" record store, one record per batch of lines. If the store cannot be
     * opened the console is used instead.
     */
    public static void logTo(int linesPerRecord) {
        close();
        // A zero or negative batch size becomes 1, which writes every line as soon as it is
        // logged.
        batchSize = linesPerRecord > 0 ? linesPerRecord : 1;
        try {
            store = IncaMidlet.rmsStore.openRecord("log", true);
            target = TARGET_RMS;
        } catch (Exception e) {
            store = null;
            target = TARGET_CONSOLE;
        }
    }

    /**
     * Posts batches of lines to url + "?file=" + fileName. A first empty post checks that the server
     * answers; when it does not, the IOException reaches the caller and the target is unchanged.
     */
    public static void logToServer(String url, String fileName, int linesPerPost) throws IOException {
        String fullUrl = url + "?file=" + fileName;
        // The check post runs before close, so a failed check leaves the current target and its
        // waiting lines untouched.
        post(fullUrl, new byte[0]);
        close();
        serverUrl = fullUrl;
        batchSize = linesPerPost > 0 ? linesPerPost : 1;
        target = TARGET_HTTP;
    }

    /**
     * Writes out the waiting lines and releases the record store; the target stays as it was
     * except that RMS and HTTP fall back to nothing.
     */
    public static synchronized void close() {
        // flush must run first, while target, store and serverUrl still name the old output.
        flush();
        if (store != null) {
            try {
                store.flush();
            } catch (Exception e) {
            }
            store = null;
        }
        // After close these targets have no store or URL to write to, so they fall back to
        // nothing.
        if (target == TARGET_RMS || target == TARGET_HTTP) {
            target = TARGET_NONE;
        }
        serverUrl = null;
    }

    /**
     * Lines held by the memory target, oldest first.
     */
    public static synchronized String[] getLines() {
        // Any other target returns an empty array, even while RMS or HTTP lines are waiting.
        String[] result = new String[target == TARGET_MEMORY ? lines.size() : 0];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /** Critical error. */
    public static void critical(Object message) {
        write(LEVEL_ERROR, "C", message);
    }

    public static void error(Object message) {
        write(LEVEL_ERROR, "E", message);
    }

    public static void warn(Object message) {
        write(LEVEL_WARN, "W", message);
    }

    public static void info(Object message) {
        write(LEVEL_INFO, "I", message);
    }

    public static void print(Object message) {
        write(LEVEL_INFO, "I", message);
    }

    public static void log(Object message) {
        write(LEVEL_DEBUG, "D", message);
    }

    public static void debug(Object message) {
        write(LEVEL_DEBUG, "D", message);
    }

    public static void trace(Object message) {
        write(LEVEL_TRACE, "T", message);
    }

    private static synchronized void write(int messageLevel, String tag, Object message) {
        // The level test comes before any formatting, so a dropped message builds no string.
        if (target == TARGET_NONE || messageLevel > level) {
            return;
        }
        // One buffer serves every line; write is synchronized, so two threads never fill it
        // together.
        buffer.setLength(0);
        // Line format is time in milliseconds, tag, message; for example "1200 W low memory".
        buffer.append(System.currentTimeMillis());
        buffer.append(' ');
        buffer.append(tag);
        buffer.append(' ');
        buffer.append(String.valueOf(message));
        String line = buffer.toString();
        switch (target) {
            case TARGET_CONSOLE:
                System.out.println(line);
                break;
            case TARGET_MEMORY:
                lines.addElement(line);
                // At most 100 lines are kept: the 101st line pushes out the oldest.
                if (lines.size() > MEMORY_LINES) {
                    lines.removeElementAt(0);
                }
                break;
            case TARGET_RMS:
            case TARGET_HTTP:
                lines.addElement(line);
                // With batchSize 5, the fifth waiting line writes all five at once.
                if (lines.size() >= batchSize) {
                    flush();
                }
                break;
        }
    }

    /**
     * Writes the waiting lines to the record store or the server. A failed write drops them and
     * falls back to the console, so logging never stops the application.
     */
    private static synchronized void flush() {
        if ((target != TARGET_RMS && target != TARGET_HTTP) || lines.size() == 0) {
            return;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append((String) lines.elementAt(i));
            text.append('\n');
        }
        // The lines are removed before the write, so a failed write loses them with no retry.
        lines.removeAllElements();
        try {
            byte[] data = text.toString().getBytes("UTF-8");
            if (target == TARGET_RMS) {
                store.write(data, 0, data.length);
            } else {
                post(serverUrl, data);
            }
        } catch (Exception e) {
            // The store is released here, so the later close does not write to it again.
            if (store != null) {
                try {
                    store.flush();
                } catch (Exception ex) {
                }
                store = null;
            }
            target = TARGET_CONSOLE;
            // Printed with println rather than through write, so the report shows at every level.
            System.out.println("Log: output failed, using console: " + e.toString());
        }
    }

    private static void post(String url, byte[] data) throws IOException {
        HttpConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            out = connection.openOutputStream();
            out.write(data);
            out.flush();
            int code = connection.getResponseCode();
            // Any status but 200 is a failure: logToServer then keeps the old target and flush
            // falls back to the console.
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("log server answered " + code);
            }
        } finally {
            // Close errors are swallowed, so the finally block throws nothing of its own.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
