/*
 * Reads a stream connection on a background thread and feeds the bytes to an NMEA parser, from
 * which callers copy the latest fix. setMode starts the thread when stopped, and activate and
 * clear stop it and close the connection. The thread connects with retries and reads 256-byte
 * chunks until the stream ends or fails. It then closes and reconnects until stopped. state is 1
 * only while a stream is open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class StreamReader implements MapController, Runnable {
    
    private Thread thread = null;

    private final int bufferSize = 0x100;

    private int state = 0;
    /**
     * Starts true so the first setMode call starts a thread; volatile so the reader thread sees a
     * stop set from another thread.
     */
    private volatile boolean stopped = true;
    private StreamConnection connection;
    private InputStream inputStream;
    private NmeaParser parser = new NmeaParser();
    private String url;
    private byte[] readBuffer = null;

    public StreamReader(String url) {
        this.url = url; 
        readBuffer = new byte[bufferSize];
    }    
    
    /**
     * Does nothing while a thread is running; a priority outside the platform's range leaves the
     * default.
     */
    public void setMode(int priority) {
        if (!stopped){
            return;
        }
        stopped = false;
        thread = new Thread(this);
        if (priority >= Thread.MIN_PRIORITY  &&  priority <= Thread.MAX_PRIORITY) {
            thread.setPriority(priority);
        }
        thread.start();
    }

    @Override
    public void activate() {
        stopped = true;
        closeConnection();
        thread = null;
    }

    public void setEnabled(boolean set) {
    }

    @Override
    public int hitTest(GpsFix gpsFix) {
        return parser.copyTo(gpsFix);
    }

    /**
     * Synchronized so that a thread started again soon after activate waits until the earlier one
     * has left, and the two never share the connection.
     */
    public synchronized void run() {
        while (!stopped) {
            connect(url, 3);
            // After a failed connect, waits about 10 s before the next try.
            if (state == 0) {
                sleepWhileRunning(10000);
            }
            int available ;
            while (!stopped  &&  state == 1) {
                try {
                    // Only the count actually read is passed to the parser. End of stream or an
                    // I/O error ends the inner loop, and the outer loop reconnects.
                    available = inputStream.read(readBuffer, 0, bufferSize);
                    if (-1 != available  &&  !stopped) {
                        parser.feed(readBuffer, available);
                    }
                    else {
                        break;
                    }
                }
                catch (IOException e) {
                    if (!stopped) {
                    }
                    break;
                }
            }
            closeConnection();
        }
    }

    public int getState() {
        return state;
    }

    public int getCount() {
        return parser.getSentenceCount();
    }

    /**
     * Makes up to retries attempts, after a 2 s pause and with 3 s between them; with 3 that is
     * three tries. A SecurityException ends the attempts at once, while an I/O error or a null
     * stream leads to the next try. If no stream opens, any partial connection is closed.
     */
    public void connect(String connectString, int retries) {
        if (state == 1) {
            return;
        }
        if (connectString == null  ||  connectString.length() == 0) {
            return;
        }
        boolean streamOpened = false;
        sleepWhileRunning(2000);
        do {
            try {
                connection = ((StreamConnection)Connector.open(connectString));
                if (connection != null) {
                    inputStream = connection.openInputStream();

                    if(inputStream != null) {
                        state = 1;
                        streamOpened = true;
                        break;
                    }
                }
            }
            catch (IOException e) {
                if (!stopped) {
                }
            }
            catch (SecurityException e) {
                if (!stopped) {
                }
                break;
            }

            if (--retries <= 0  ||  stopped) {
                break;
            }
            sleepWhileRunning(3000);
        }
        while (true);

        if (!streamOpened) {
            closeConnection();
        }
    }

    /**
     * Sleeps in 250 ms steps and returns early once stopped, so 2000 ms is eight steps and a stop
     * is noticed within one step.
     */
    public void sleepWhileRunning(int millis) {
        try {
            final int period = 250;
            while (!stopped  &&  millis > 0) {
                Thread.sleep(period);
                millis -= period;
            }
        }
        catch (InterruptedException e) {
            // Do nothing
        }
    }

    public void closeConnection() {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                // Do nothing
            }
            inputStream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            }
            catch (IOException e) {
                // Do nothing
            }
            connection = null;
        }
        // State goes back to 0 whatever was open, which lets connect try again.
        state = 0;
    }

    @Override
    public void clear() {
        activate();
    }

}
