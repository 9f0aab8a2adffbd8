/*
 * Runs the peer-to-peer side of a BeamWeb. A TLS server socket requiring client certificates and a
 * broadcast UDP socket share one port, and the constructor starts an accept loop, a discovery loop
 * and an announcement every five seconds. send and sendFile write one JSON header line to each
 * route target over TLS, after checking that the target's certificate fingerprint equals its id,
 * then stream any file bytes and count the Ok replies. Received and sent items are appended to
 * HistoryStore. Listeners hear transfer progress, and hear when the first transfer starts and when
 * the last one ends.
 */
package in.evtatix.zenbeam;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

final class NetworkEngine {
    interface Listener {
        void transferState(boolean transferring);
        void transfer(String name, long done, long total, boolean receiving);
    }

    static final int PORT = 47821;
    /**
     * Size of the copy buffer and the progress interval: listeners are told once per 64 KiB
     * boundary crossed.
     */
    private static final int STEP = 65536;

    private final ZenBeamService service;
    private final Identity identity;
    private final SSLContext ssl;
    private final String tag;
    private final SSLServerSocket server;
    private final DatagramSocket udp;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by id, so a repeated announcement replaces the entry with the newest address and port.
     */
    private final Map<String, Person> people = new ConcurrentHashMap<>();
    /**
     * Number of transfers in progress, sending or receiving combined.
     */
    private final AtomicInteger transfers = new AtomicInteger();

    NetworkEngine(ZenBeamService service) throws Exception {
        this.service = service;
        tag = BeamWeb.tag(service.beamWebKey());
        identity = new Identity(service);
        ssl = identity.sslContext();
        // Fails if the port is already held, for example by another engine that has not been
        // closed.
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(PORT);
        // Every incoming connection must present a certificate; receive compares its fingerprint
        // with the claimed sender id.
        server.setNeedClientAuth(true);
        // If the UDP bind fails, the server socket is closed before rethrowing, so a half-built
        // engine does not keep the port.
        try {
            udp = new DatagramSocket(PORT);
            udp.setBroadcast(true);
        } catch (Exception error) {
            server.close();
            throw error;
        }
        // The loops start only after both sockets exist.
        threads.execute(this::accept);
        threads.execute(this::discover);
        // The zero initial delay announces immediately, then five seconds after each announcement
        // finishes.
        announcer.scheduleWithFixedDelay(this::announce, 0, 5, TimeUnit.SECONDS);
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    boolean isTransferring() {
        // True while at least one begin has no matching end.
        return transfers.get() > 0;
    }

    Person self() {
        return identity.self();
    }

    List<Person> people() {
        // Returns a snapshot, so callers can iterate while discovery keeps changing the map.
        return new ArrayList<>(people.values());
    }

    /**
     * shutdownNow interrupts the threads, but the accept and receive loops end because closing the
     * sockets makes isClosed true and unblocks their blocking calls.
     */
    void close() {
        announcer.shutdownNow();
        threads.shutdownNow();
        udp.close();
        try {
            server.close();
        } catch (Exception ignored) {}
    }

    /**
     * Joins member names except self with ", "; members self, Member A and Member B give "Member
     * A, Member B".
     */
    static String title(Group group, Person self) {
        StringBuilder names = new StringBuilder();
        for (Person member : group.members) {
            if (member.id.equals(self.id)) continue;
            if (names.length() > 0) names.append(", ");
            names.append(member.name);
        }
        return names.toString();
    }

    void send(ConversationRoute route, String text) throws Exception {
        EventItem item = new EventItem(route.id, route.title, text, false, "message", route.group);
        // The item is saved only after every target was tried, together with the count from
        // deliver.
        append(item.withDelivery(deliver(route, item, null, 0)));
    }

    void sendFile(ConversationRoute route, Uri uri) throws Exception {
        // Falls back to the last path segment, replaced by the provider's display name when the
        // query returns a row.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = service.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        long size;
        try (ParcelFileDescriptor file = service.getContentResolver().openFileDescriptor(uri, "r")) {
            // The size is read first because the header announces it and the receiver reads
            // exactly that many bytes.
            size = file.getStatSize();
        }
        EventItem item = new EventItem(route.id, route.title, name, false, "transfer", route.group)
                .withAttachment(uri.toString(), name);
        // begin and end bracket the whole send, so listeners see transferring true throughout, and
        // end runs even when delivery throws.
        begin();
        try {
            append(item.withDelivery(deliver(route, item, uri, size)));
        } finally {
            end();
        }
    }

    private MessageDelivery deliver(ConversationRoute route, EventItem item, Uri uri, long size) throws Exception {
        Person self = self();
        // Group is JSONObject.NULL for one-to-one chats, which is what the receiver's isNull check
        // expects.
        JSONObject header = new JSONObject().put("Protocol", BeamWeb.PROTOCOL).put("BeamWeb", tag)
                .put("From", person(self).put("IP", self.ip)).put("Id", item.id).put("Kind", item.kind)
                .put("Text", item.text).put("Name", item.attachmentName).put("Size", size)
                .put("Group", route.group == null ? JSONObject.NULL : route.group.json());
        int delivered = 0;
        // Targets are tried one after another, and any failure is swallowed and simply not
        // counted: a connect timeout of 5 s, a read timeout of 30 s, a wrong certificate or a
        // missing Ok.
        for (Person target : route.targets) {
            try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(target.ip, target.port), 5000);
                socket.setSoTimeout(30000);
                // When the presented certificate's fingerprint does not equal the target id,
                // nothing is sent to that target.
                if (!Identity.fingerprint(socket.getSession().getPeerCertificates()[0]).equals(target.id)) continue;
                OutputStream output = new BufferedOutputStream(socket.getOutputStream());
                output.write((header + "\n").getBytes(StandardCharsets.UTF_8));
                if (uri != null) {
                    // The file is reopened for each target, so every target receives the stream
                    // from its first byte.
                    try (InputStream input = service.getContentResolver().openInputStream(uri)) {
                        copy(input, output, size, item.text, false);
                    }
                }
                output.flush();
                // Blocks for the receiver's reply line; only "Ok": true counts.
                if (new JSONObject(line(socket.getInputStream())).optBoolean("Ok")) delivered++;
            } catch (Exception ignored) {}
        }
        // The total is the number of targets, so three targets with one refusal give 2 of 3.
        return new MessageDelivery(delivered, route.targets.size());
    }

    private void accept() {
        // Each accepted connection is handled on its own pooled thread so a slow transfer does not
        // block new connections.
        while (!server.isClosed()) {
            try {
                SSLSocket socket = (SSLSocket) server.accept();
                threads.execute(() -> receive(socket));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Any refusal or failure returns without a reply, so the sender reads end of stream and counts
     * the target as undelivered; Ok is written only after the item is saved.
     */
    private void receive(SSLSocket socket) {
        try (socket) {
            socket.setSoTimeout(30000);
            InputStream input = new BufferedInputStream(socket.getInputStream());
            JSONObject header = new JSONObject(line(input));
            // The sender's address comes from the socket, not from the header.
            Person sender = Person.json(header.getJSONObject("From"), socket.getInetAddress().getHostAddress());
            // Three checks: the certificate fingerprint must equal the claimed id, the protocol
            // must match, and the BeamWeb tag must match this engine's.
            if (!Identity.fingerprint(socket.getSession().getPeerCertificates()[0]).equals(sender.id)
                    || !BeamWeb.PROTOCOL.equals(header.optString("Protocol"))
                    || !BeamWeb.matches(header.optString("BeamWeb"), tag)) return;
            Person self = self();
            // A group that validate refuses ends the handler through its exception, with no reply.
            Group group = header.isNull("Group") ? null : Group.json(header.getJSONObject("Group")).validate(self, sender);
            // The sender is listed only after the checks pass, so a direct contact also makes a
            // peer known without an announcement.
            people.put(sender.id, sender);
            // Group messages are filed under the group id, one-to-one messages under the sender's
            // id.
            String peerId = group == null ? sender.id : group.id;
            String title = group == null ? sender.name : title(group, self);
            // Any kind other than "transfer" is treated as a message.
            String kind = "transfer".equals(header.optString("Kind")) ? "transfer" : "message";
            String text = header.optString("Text");
            String uri = "";
            String name = "";
            if (kind.equals("transfer")) {
                // getName keeps only the last element of the sent name; an existing file of that
                // name in received is overwritten.
                name = text = new File(header.getString("Name")).getName();
                File folder = new File(service.getFilesDir(), "received");
                folder.mkdirs();
                File file = new File(folder, name);
                begin();
                try (OutputStream output = new FileOutputStream(file)) {
                    // Reads exactly Size bytes from the same buffered stream the header came from;
                    // an early end throws EOFException, and nothing is saved or acknowledged.
                    copy(input, output, header.getLong("Size"), name, true);
                } finally {
                    end();
                }
                uri = Uri.fromFile(file).toString();
            }
            // Reuses the sender's Id, so the incoming and outgoing items for one message share an
            // id.
            append(new EventItem(header.optString("Id"), System.currentTimeMillis(), peerId, title, text, true, kind,
                    group, null, uri, name));
            socket.getOutputStream().write("{\"Ok\":true}\n".getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private void discover() {
        // One 64 KiB buffer, reused for every datagram; each packet's length bounds the bytes
        // parsed.
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                JSONObject value = new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8));
                if (BeamWeb.PROTOCOL.equals(value.optString("Protocol"))
                        && BeamWeb.matches(value.optString("BeamWeb"), tag)
                        && !identity.id.equals(value.optString("Id"))) {
                    // The IP is taken from the packet's source address; the port and other fields
                    // come from the JSON.
                    Person person = Person.json(value, packet.getAddress().getHostAddress());
                    people.put(person.id, person);
                }
            } catch (Exception ignored) {}
        }
    }

    private void announce() {
        try {
            byte[] data = person(self()).put("Protocol", BeamWeb.PROTOCOL).put("BeamWeb", tag).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // The destination comes from the "discovery" preference and defaults to the broadcast
            // address; the tests point it at 127.0.0.1.
            String address = service.getSharedPreferences("zenbeam", Context.MODE_PRIVATE)
                    .getString("discovery", "255.255.255.255");
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), PORT));
        } catch (Exception ignored) {}
    }

    /**
     * Carries no IP field; deliver adds one for the header, while announcements rely on the
     * packet's source address.
     */
    private static JSONObject person(Person value) throws Exception {
        return new JSONObject().put("Id", value.id).put("Name", value.name).put("Port", value.port)
                .put("Avatar", value.avatar);
    }

    /**
     * Synchronized so that load, add and save from receive threads and senders of this engine do
     * not interleave and drop each other's items.
     */
    private synchronized void append(EventItem item) throws IOException {
        List<EventItem> items = HistoryStore.load(service);
        items.add(item);
        HistoryStore.save(service, items);
    }

    private void begin() {
        // Only the first begin and the last end notify. With two overlapping transfers, true is
        // sent when the first starts and false only when the second finishes.
        if (transfers.getAndIncrement() == 0) for (Listener listener : listeners) listener.transferState(true);
    }

    private void end() {
        if (transfers.decrementAndGet() == 0) for (Listener listener : listeners) listener.transferState(false);
    }

    private void copy(InputStream input, OutputStream output, long size, String name, boolean receiving)
            throws Exception {
        byte[] buffer = new byte[STEP];
        long done = 0;
        while (done < size) {
            // The read never asks for more than remains, and Math.min keeps the length within the
            // buffer, so the int cast cannot overflow.
            int count = input.read(buffer, 0, (int) Math.min(buffer.length, size - done));
            if (count < 0) throw new EOFException(name);
            output.write(buffer, 0, count);
            done += count;
            // Reports when done crosses a multiple of STEP, or at the end. For size 300000 read in
            // full 65536-byte chunks, that gives reports at 65536, 131072, 196608, 262144 and
            // 300000.
            if (done / STEP != (done - count) / STEP || done == size) {
                for (Listener listener : listeners) listener.transfer(name, done, size, receiving);
            }
        }
    }

    private static String line(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads byte by byte up to the newline, so it never consumes file bytes that follow the
        // header on the same stream.
        for (int value = input.read(); value != '\n'; value = input.read()) {
            // End of stream before a newline throws.
            if (value < 0) throw new EOFException();
            bytes.write(value);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
