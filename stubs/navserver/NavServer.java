/*
 * Stand-in for the navigation server, which cannot be had here. It answers on 127.0.0.1 the way
 * the program's transport (unnamed.HttpResponseStream) and its readers expect: HTTP/1.1, a request
 * body of [B packet type][B packet version][packet bytes], a reply body of [B code][I length]
 * [payload] records, a negative code carrying a writeUTF message.
 *
 * Served here: login (type 8) and resource sync (type 11); the other types, once a session is
 * known, by one part a job: Places (2, 3, 10), Routes (4), Traffic (14), MapImage (6). Login is the sign-in and subscription
 * service: it answers as for an account that has paid for nothing (no entitlement bits in the
 * flags); a package choice (action 4) does not complete a purchase. Only a test's own call to
 * setPaid may make the account a paid one. A session named by a login is sent back by the client
 * in a "Session" header; any other request with no or an unknown session gets -61.
 * Sync serves the files of a folder laid out as <folder>/<store>/<path>, with one version for the
 * whole set computed from the files' content.
 *
 * Usage: java navserver.NavServer <port> <resource folder>
 */
package navserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NavServer extends Thread {
    private final ServerSocket socket;
    private final File folder;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean paid;
    private long nextAccount = 1000;
    private int nextSession = 1;

    public NavServer(int port, File folder) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.folder = folder;
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        NavServer server = new NavServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("NavServer on 127.0.0.1:" + server.getPort() + " serving " + args[1]);
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Test only: answers logins as for an account that has paid (both entitlement bits). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Ends every session, so the next request that needs one gets -61. */
    public void expireSessions() {
        sessions.clear();
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread() {
                    public void run() {
                        serve(client);
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            int length = -1;
            String session = null;
            String line = readLine(in);
            if (line == null || !line.startsWith("POST ")) {
                status(out, "400 Bad Request");
                return;
            }
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? line : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Session")) {
                    session = value;
                }
            }
            if (length < 2) {
                status(out, "400 Bad Request");
                return;
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            DataInputStream request = new DataInputStream(new ByteArrayInputStream(body, 2, length - 2));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                switch (body[0]) {
                    case 8:
                        login(request, new DataOutputStream(reply));
                        break;
                    case 11:
                        sync(request, new DataOutputStream(reply));
                        break;
                    default:
                        if (session == null || !sessions.contains(session)) {
                            error(new DataOutputStream(reply), -61, "");
                        } else if (!Places.answer(body[0], request, new DataOutputStream(reply))
                                && !Routes.answer(body[0], request, new DataOutputStream(reply))
                                && !Traffic.answer(body[0], request, new DataOutputStream(reply))
                                && !MapImage.answer(body[0], request, new DataOutputStream(reply))) {
                            status(out, "501 Not Implemented");
                            return;
                        }
                }
            } catch (IOException e) {
                status(out, "400 Bad Request");
                return;
            }
            byte[] bytes = reply.toByteArray();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            System.err.println("NavServer: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Login request: L account key, U server host, U language, U second language, U software
     * version, U device name, U locale, I cache size, B n x (B id type, U value), B action
     * (1 silent, 2 default, 3 name, 4 package choice), U name, B n + payload.
     * Reply 11: B next step, U session, L account key, I flags, U transaction id, B status,
     * U region, U device id, U message, U button 1, U button 2, B default step, U account id,
     * B account type, U title, U description, B n x (B kind, U name, U url, U value, Z enabled,
     * Z visible).
     */
    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        long account = in.readLong();
        in.readUTF();
        String language = in.readUTF();
        in.readUTF();
        in.readUTF();
        String device = in.readUTF();
        in.readUTF();
        in.readInt();
        int ids = in.readByte();
        for (int i = 0; i < ids; i++) {
            in.readByte();
            in.readUTF();
        }
        int action = in.readByte();
        String name = in.readUTF();
        byte[] choice = new byte[in.readUnsignedByte()];
        in.readFully(choice);

        String session;
        synchronized (this) {
            if (account == 0) {
                account = nextAccount++;
            }
            session = "S" + (nextSession++);
        }
        sessions.add(session);

        int nextStep = 1;
        int status = -1;
        String message = "";
        if (action == 2 || action == 3) {
            // The user asked for the packages: the list comes next.
            nextStep = 3;
        } else if (action == 4) {
            // A choice of package is not a purchase: the notice says so.
            status = 1;
            message = "No purchase was made for package " + (choice.length > 0 ? choice[0] : 0) + ".";
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeByte(nextStep);
        r.writeUTF(session);
        r.writeLong(account);
        r.writeInt(paid ? 6 : 0);
        r.writeUTF("");
        r.writeByte(status);
        r.writeUTF(language);
        r.writeUTF(device);
        r.writeUTF(message);
        r.writeUTF("OK");
        r.writeUTF("Back");
        r.writeByte(1);
        r.writeUTF(name.length() > 0 ? name : "A" + account);
        r.writeByte(2);
        r.writeUTF("Packages");
        r.writeUTF("Navigation packages for this account");
        String[] packages = { "Day pass", "Month", "Year" };
        r.writeByte(packages.length);
        for (int i = 0; i < packages.length; i++) {
            r.writeByte(i + 1);
            r.writeUTF(packages[i]);
            r.writeUTF("");
            r.writeUTF(packages[i] + " of turn-by-turn navigation");
            r.writeBoolean(true);
            r.writeBoolean(true);
        }
        record(out, 11, bytes.toByteArray());
    }

    /**
     * Sync request: B kind (1 verify, 2 sync), U server host, U language, U software version,
     * U device key, I cache size, S n x (U store, U version, and for kind 2 S k x (U path, U type)).
     * Kind 1 is answered with a manifest (15) of every store when the client's versions are not
     * the current ones; kind 2 with each file (16) of the stores asked for, then their manifest.
     */
    private void sync(DataInputStream in, DataOutputStream out) throws IOException {
        int kind = in.readByte();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readInt();
        int count = in.readShort();
        List<String> stores = new ArrayList<String>();
        String version = version();
        boolean current = true;
        for (int i = 0; i < count; i++) {
            stores.add(in.readUTF());
            current &= version.equals(in.readUTF());
            if (kind == 2) {
                int files = in.readShort();
                for (int j = 0; j < files; j++) {
                    in.readUTF();
                    in.readUTF();
                }
            }
        }
        if (kind == 1) {
            List<String> all = new ArrayList<String>();
            if (!current) {
                all.addAll(storeNames());
            }
            manifest(out, all, version);
            return;
        }
        for (String store : stores) {
            List<String> paths = files(store);
            // The sound index comes before the sounds it names.
            if (paths.remove("s/sound.bin")) {
                paths.add(0, "s/sound.bin");
            }
            for (String path : paths) {
                byte[] data = Files.readAllBytes(new File(new File(folder, store), path).toPath());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(bytes);
                r.writeUTF(store);
                r.writeUTF(path);
                r.writeByte(1);
                r.writeUTF(mimeType(path));
                r.writeInt(data.length);
                r.write(data);
                record(out, 16, bytes.toByteArray());
            }
        }
        manifest(out, stores, version);
    }

    private void manifest(DataOutputStream out, List<String> stores, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeShort(stores.size());
        for (String store : stores) {
            r.writeUTF(store);
            r.writeUTF(version);
            r.writeShort(files(store).size());
        }
        r.writeShort(0);
        record(out, 15, bytes.toByteArray());
    }

    private List<String> storeNames() {
        List<String> names = new ArrayList<String>();
        File[] dirs = folder.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    names.add(dir.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /** The paths of a store's files, relative to its folder, sorted. */
    private List<String> files(String store) {
        List<String> paths = new ArrayList<String>();
        collect(new File(folder, store), "", paths);
        Collections.sort(paths);
        return paths;
    }

    private void collect(File dir, String prefix, List<String> paths) {
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    collect(entry, prefix + entry.getName() + "/", paths);
                } else {
                    paths.add(prefix + entry.getName());
                }
            }
        }
    }

    /** One version for the whole set: a digest of every store's paths and contents. */
    private String version() throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (String store : storeNames()) {
                for (String path : files(store)) {
                    digest.update((store + "/" + path).getBytes("UTF-8"));
                    digest.update(Files.readAllBytes(new File(new File(folder, store), path).toPath()));
                }
            }
            StringBuilder hex = new StringBuilder();
            byte[] hash = digest.digest();
            for (int i = 0; i < 8; i++) {
                hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
    }

    private static String mimeType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return "application/octet-stream";
    }

    static void error(DataOutputStream out, int code, String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(message);
        record(out, code, bytes.toByteArray());
    }

    static void record(DataOutputStream out, int code, byte[] payload) throws IOException {
        out.writeByte(code);
        out.writeInt(payload.length);
        out.write(payload);
    }

    private static void status(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
