/*
 * Stand-in for the SMS network (JSR-120 under MicroEmulator). MicroEmulator serves sms:// with
 * the class of this name; microemu-jsr-120's own one does nothing, so this one must come before
 * that jar on the class path (target/classes does, in the tests and in run.sh).
 * A binary message sent to sms://<number>:<port> reaches whatever listens on sms://:<port>: in
 * this JVM, or in another program on this machine started with -Dsms.number=<number> (such a
 * program lists its loopback UDP port in <java.io.tmpdir>/sms-network/<number>). The receiver
 * sees the sender as sms://+<own number>:<port>; the own number is -Dsms.number, else the number
 * sent to (a message to oneself).
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** The connections listening in this JVM, by port. */
    private static final Map<String, Connection> listening = new HashMap<>();
    private static final File NETWORK = new File(System.getProperty("java.io.tmpdir"), "sms-network");
    private static DatagramSocket socket;

    private String number;
    private String port;
    private final LinkedList<Message> inbox = new LinkedList<>();
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String rest = name.substring("sms://".length());
        int colon = rest.lastIndexOf(':');
        number = rest.substring(0, colon);
        port = rest.substring(colon + 1);
        if (number.isEmpty()) {
            synchronized (listening) {
                if (listening.containsKey(port)) throw new IOException("sms port in use: " + port);
                listening.put(port, this);
                joinNetwork();
            }
        }
        return this;
    }

    /** With an own number, listens on a free loopback UDP port and lists it under the number. */
    private static void joinNetwork() throws IOException {
        String own = System.getProperty("sms.number");
        if (own == null || socket != null) return;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        NETWORK.mkdirs();
        File entry = new File(NETWORK, own);
        Files.write(entry.toPath(), String.valueOf(socket.getLocalPort()).getBytes("UTF-8"));
        entry.deleteOnExit();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, packet.getLength()));
                    String toPort = in.readUTF();
                    Binary m = new Binary(in.readUTF());
                    m.payload = new byte[in.readInt()];
                    in.readFully(m.payload);
                    deliver(toPort, m);
                } catch (IOException e) {
                    return;
                }
            }
        }, "sms-network");
        reader.setDaemon(true);
        reader.start();
    }

    private static void deliver(String toPort, Message m) {
        Connection to;
        synchronized (listening) {
            to = listening.get(toPort);
        }
        if (to == null) return; // nobody listens: the message is lost, as on a phone without the program
        MessageListener l;
        synchronized (to.inbox) {
            to.inbox.add(m);
            to.inbox.notifyAll();
            l = to.listener;
        }
        if (l != null) {
            new Thread(() -> l.notifyIncomingMessage(to)).start();
        }
    }

    /**
     * The type is ignored, so a binary message always results, even for "text"; JSR-120 gives a
     * TextMessage for that type and rejects unknown types.
     */
    public Message newMessage(String type) {
        return newMessage(type, number.isEmpty() ? null : "sms://" + number + ":" + port);
    }

    public Message newMessage(String type, String address) {
        return new Binary(address);
    }

    /**
     * Always one segment, whatever the payload size; JSR-120 counts the segments needed and gives
     * 0 for a message that cannot be sent.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    /**
     * A client connection (opened with a number) waits here until closed; JSR-120 throws
     * IOException instead.
     */
    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) throw new InterruptedIOException("closed");
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return inbox.removeFirst();
        }
    }

    public void send(Message msg) throws IOException {
        String rest = msg.getAddress().substring("sms://".length());
        int colon = rest.lastIndexOf(':');
        String to = rest.substring(0, colon);
        String toPort = rest.substring(colon + 1);
        Binary m = new Binary("sms://+" + System.getProperty("sms.number", to) + ":" + toPort);
        m.payload = ((BinaryMessage) msg).getPayloadData();
        File entry = new File(NETWORK, to);
        if (!entry.isFile()) {
            deliver(toPort, m);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(toPort);
        out.writeUTF(m.address);
        out.writeInt(m.payload.length);
        out.write(m.payload);
        int udpPort = Integer.parseInt(new String(Files.readAllBytes(entry.toPath()), "UTF-8").trim());
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), udpPort));
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        synchronized (inbox) {
            listener = l;
        }
    }

    public void close() throws IOException {
        synchronized (listening) {
            if (listening.get(port) == this) listening.remove(port);
        }
        synchronized (inbox) {
            closed = true;
            inbox.notifyAll();
        }
    }

    /** A binary message: the address and the payload. */
    static class Binary implements BinaryMessage {
        String address;
        byte[] payload;
        private final Date timestamp = new Date();

        Binary(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] data) {
            payload = data;
        }
    }
}
