/*
 * Each send runs on its own thread and reports through the callback, with null for success and the
 * exception otherwise. Receiving is started by startReceiving, whose thread waits five seconds,
 * opens a server connection and registers this object as MessageListener. notifyIncomingMessage
 * then receives each message, splits out the sender, decodes the payload and hands the result to
 * the stored listener. stopReceiving unregisters and closes the connection, and the running flag
 * keeps the receiver thread from logging errors after that. The static accessors give the
 * anonymous receiver thread access to the private connection and running fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/*
 * Sends and receives binary SMS messages on port 49995.
 */
public class SmsManager implements SmsService, MessageListener
{
    /**
     * Null until the receiver thread has opened it; closed by stopReceiving.
     */
    private MessageConnection connection = null;

    private SmsListener  smsListener;

    /**
     * True from startReceiving until stopReceiving; read only to decide whether receiver errors
     * are logged.
     */
    private boolean           running;

    /**
     * Set to this by startReceiver and registered as the connection's message listener.
     */
    public SmsManager         instance   = null;

    public void startReceiving(SmsListener smsListener, int type)
    {
        this.running = true;
        // The listener is stored before the receiver starts so incoming messages have somewhere to
        // go.
        this.smsListener = smsListener;
        startReceiver();
    }

    public void sendMessage(String to, byte[] data, ErrorListener cb)
    {
        // A null or empty address returns at once without calling the callback.
        if ((to == null) || (to.length() < 1))
        {
            return;
        }

        new Thread()
        {
            private final String         address;
            private final byte[]         payload;
            private final ErrorListener callback;

            {
                // The arguments are copied into the anonymous thread's own fields in its instance
                // initializer.
                this.address = to;
                this.payload = data;
                this.callback = cb;
            }

            public void run()
            {
                MessageConnection con = null;
                try
                {
                    BinaryMessage msg;

                    // The connection and the message address use the same sms URL built from the
                    // destination and port.
                    con = (MessageConnection) Connector
                            .open("sms://" + address + ":49995");
                    msg = (BinaryMessage) con.newMessage("binary");
                    msg.setAddress("sms://" + address + ":49995");
                    msg.setPayloadData(payload);

                    con.send(msg);
                    con.close();
                    // A null argument reports success; any exception from open, newMessage or send
                    // goes to the callback instead.
                    callback.onError(null);
                }
                catch (Exception e)
                {
                    callback.onError(e);
                }
            }
        }.start();
    }

    private SmsMessage parseMessage(BinaryMessage msg)
    {
        SmsMessage sms = new SmsMessage();
        sms.sender = msg.getAddress().substring(6);

        int portIndex = sms.sender.indexOf(':');

        if (portIndex > -1)
        {
            sms.sender = sms.sender.substring(0, portIndex);
        }

        try
        {
            ByteArrayInputStream is = new ByteArrayInputStream(msg
                    .getPayloadData());
            // readFrom returns the text at index 0 and the map item at index 1; on a decode
            // failure the message is returned with only the sender set.
            Object[] ret = SmsMessage.readFrom(is, true);
            sms.text = (String) ret[0];
            sms.item = (MapItem) ret[1];

            is.close();
        }
        catch (Exception e)
        {
            Log.log("createSMSMessage:" + e.toString());
        }

        return sms;
    }

    public void notifyIncomingMessage(final MessageConnection mc)
    {
        try
        {
            // Called by the connection when a message arrives; a null receive is ignored and
            // failures are logged.
            BinaryMessage msg = (BinaryMessage) mc.receive();
            if (msg != null)
            {
                SmsMessage m = parseMessage(msg);
                smsListener.onMessage(m);
            }
        }
        catch (Exception ex)
        {
            Log.log("SMS: createSMSMessage: " + ex.toString());
        }
    }

    public void stopReceiving()
    {
        try
        {
            if (connection != null)
            {
                // The listener is detached before closing so no callback arrives during shutdown;
                // an IOException here is ignored.
                connection.setMessageListener(null);
            }
        }
        catch (IOException e)
        {
            // ignored
        }

        // Cleared before closing so errors in the receiver thread after this point are not logged.
        running = false;

        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Throwable t)
            {
                Log.log("SMSManager.destroy: " + t.toString());
            }
        }
    }

    public void startReceiver()
    {
        instance = this;
        new Thread()
        {
            private final SmsManager owner;

            {
                this.owner = SmsManager.this;
            }

            public void run()
            {
                try
                {
                    // The thread waits five seconds before opening the connection; an interrupt is
                    // printed and opening goes ahead.
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // The opened connection is stored on the owner first, then owner.instance is
                    // registered as its listener.
                    SmsManager.setConnection(owner, (MessageConnection) Connector
                            .open("sms://:49995"));
                    SmsManager.getConnection(owner).setMessageListener(
                        owner.instance);
                }
                catch (Exception ex)
                {
                    // Errors after stopReceiving are expected and stay silent.
                    if (SmsManager.isRunning(owner))
                    {
                        Log.log("SMS: receive thread: " + ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Stores the connection and returns it.
     */
    public static MessageConnection setConnection(SmsManager owner,
            MessageConnection connection)
    {
        owner.connection = connection;
        return connection;
    }

    public static MessageConnection getConnection(SmsManager owner)
    {
        return owner.connection;
    }

    public static boolean isRunning(SmsManager owner)
    {
        return owner.running;
    }
}
