package in.evtatix.zenbeam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkEngineTest {
    private ZenBeamService service;
    private NetworkEngine engine;
    private Person peer;

    @Before
    public void start() {
        // Keeps announcements on loopback.
        RuntimeEnvironment.getApplication().getSharedPreferences("zenbeam", Context.MODE_PRIVATE).edit().putString("discovery", "127.0.0.1").commit();
        // The app is marked visible while the engine is created; the file test clears the flag
        // later to check deactivation after a transfer.
        ZenBeamService.appVisible = true;
        service = Robolectric.buildService(ZenBeamService.class).create().get();
        // changeBeamWeb returns the engine it built for the new code.
        engine = service.changeBeamWeb("abcde");
        // Using the engine's own id means the certificate check passes when the engine sends to
        // itself.
        peer = new Person(engine.self().id, engine.self().name, "127.0.0.1", 47821, "");
    }

    @After
    public void stop() {
        service.onDestroy();
    }

    /**
     * 64 repeated characters form an id that no certificate used here matches.
     */
    private static Person member(char id) {
        return new Person(String.valueOf(id).repeat(64), "Member " + id, "127.0.0.1", 47821, "");
    }

    @Test
    public void messageReachesPeerAndSenderKeepsDelivery() throws Exception {
        engine.send(new ConversationRoute(peer.id, "Me", null, List.of(peer)), "hello");
        List<EventItem> items = HistoryStore.load(service);
        // The received item comes first because receive saves before replying Ok, and the sender
        // saves only after reading that reply.
        assertEquals(2, items.size());
        assertTrue(items.get(0).incoming);
        assertEquals("hello", items.get(0).text);
        assertEquals(peer.id, items.get(0).peerId);
        assertEquals(1, items.get(1).delivery.delivered);
        assertEquals(1, items.get(1).delivery.total);
        // receive listed the sender, that is this engine, with the socket's address.
        assertEquals("127.0.0.1", engine.people().get(0).ip);
    }

    @Test
    public void fileArrivesWithProgressThenEngineGoesInactive() throws Exception {
        // 300000 bytes span several 64 KiB steps, so several progress reports are made each way.
        byte[] bytes = new byte[300_000];
        new Random(1).nextBytes(bytes);
        File source = new File(service.getCacheDir(), "data.bin");
        Files.write(source.toPath(), bytes);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        List<String> shown = new CopyOnWriteArrayList<>();
        engine.addListener(new NetworkEngine.Listener() {
            @Override public void transferState(boolean transferring) {}
            @Override public void transfer(String name, long done, long total, boolean receiving) {
                // Each report records the text of notification 10, tagged " idle" if the engine
                // claims no transfer at that moment.
                shown.add(shadowOf(manager).getNotification(10).extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (engine.isTransferring() ? "" : " idle"));
                try {
                    // Switching BeamWeb mid-transfer must be refused; the refusal message is
                    // recorded.
                    service.changeBeamWeb("ZZZZZ");
                } catch (IllegalStateException refused) {
                    shown.add(refused.getMessage());
                }
            }
        });
        // Hidden before the send, so the engine can go inactive once the transfer count returns to
        // zero.
        ZenBeamService.appVisible = false;
        engine.sendFile(new ConversationRoute(peer.id, "Me", null, List.of(peer)), Uri.fromFile(source));

        File received = new File(service.getFilesDir(), "received/data.bin");
        assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
        // Index 0 is the received item, saved before the sender's own.
        EventItem item = HistoryStore.load(service).get(0);
        assertEquals("transfer", item.kind);
        assertEquals(Uri.fromFile(received).toString(), item.attachmentUri);
        assertTrue(shown.contains("Sending data.bin · 100%"));
        assertTrue(shown.contains("Receiving data.bin · 100%"));
        assertTrue(shown.stream().filter(text -> text.startsWith("Receiving data.bin · ")).count() >= 4);
        assertTrue(shown.contains("Finish or cancel current transfers before changing BeamWeb."));
        // No report happens with the counter at zero, because begin precedes every copy.
        assertTrue(shown.stream().noneMatch(text -> text.endsWith(" idle")));
        // The engine was closed after the transfer, and ensureEngine builds a new one.
        assertNull(service.engine);
        assertNotSame(engine, service.ensureEngine());
    }

    @Test
    public void targetWhoseCertificateIsNotItsIdIsNotDelivered() throws Exception {
        engine.send(new ConversationRoute("X", "X", null, List.of(member('A'))), "hello");
        List<EventItem> items = HistoryStore.load(service);
        assertEquals(1, items.size());
        assertEquals(0, items.get(0).delivery.delivered);
    }

    private String raw(JSONObject header) throws Exception {
        // The client certificate comes from a new Identity on the same service; the first
        // assertion passing shows its fingerprint equals peer.id.
        try (SSLSocket socket = (SSLSocket) new Identity(service).sslContext().getSocketFactory()
                .createSocket("127.0.0.1", 47821)) {
            socket.getOutputStream().write((header + "\n").getBytes(StandardCharsets.UTF_8));
            // Reads until the server closes: the Ok line, or an empty string when the header was
            // refused.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void headerOfAnotherBeamWebOrSenderIsRefused() throws Exception {
        JSONObject from = new JSONObject().put("Id", peer.id).put("Name", "Me").put("Port", 47821);
        JSONObject header = new JSONObject().put("Protocol", BeamWeb.PROTOCOL).put("BeamWeb", BeamWeb.tag("abcde"))
                .put("From", from).put("Kind", "message").put("Text", "hi");
        assertEquals("{\"Ok\":true}\n", raw(header));
        // A copy of the header with another BeamWeb's tag is refused.
        assertEquals("", raw(new JSONObject(header.toString()).put("BeamWeb", BeamWeb.tag("zzzzz"))));
        // header holds this same from object, so this edit makes the header claim an id that the
        // presented certificate does not have.
        from.put("Id", member('A').id);
        assertEquals("", raw(header));
        // Only the first, accepted header was saved.
        assertEquals(1, HistoryStore.load(service).size());
    }

    @Test
    public void announcementsListOnlyOthersOnTheSameBeamWeb() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The zzzzz announcement carries member B's id and the abcde one carries member A's;
            // only A's should be kept.
            for (String code : new String[] {"zzzzz", "abcde"}) {
                byte[] data = new JSONObject().put("Protocol", BeamWeb.PROTOCOL).put("BeamWeb", BeamWeb.tag(code))
                        .put("Id", member(code.charAt(0) == 'a' ? 'A' : 'B').id).put("Name", code).put("Port", 47822)
                        .toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 47821));
            }
        }
        // Polls up to about five seconds for the discovery thread.
        for (int i = 0; i < 100 && engine.people().isEmpty(); i++) Thread.sleep(50);
        List<Person> people = engine.people();
        assertEquals(1, people.size());
        assertEquals(member('A').id, people.get(0).id);
        assertEquals("127.0.0.1", people.get(0).ip);
        // The port comes from the announcement and the IP from the packet source.
        assertEquals(47822, people.get(0).port);
    }

    @Test
    public void groupMessageIsFiledUnderGroupAndInvalidGroupRefused() throws Exception {
        Group group = Group.create(engine.self(), List.of(member('A'), member('B')));
        // The group is sent to the engine itself, so receive validates it and files it under the
        // group id.
        engine.send(new ConversationRoute(group.id, "Group", group, List.of(peer)), "all");
        // Same members under member C's id: receive refuses it, so this send is not delivered.
        engine.send(new ConversationRoute(group.id, "Group", new Group(member('C').id, group.members), List.of(peer)), "no");
        List<EventItem> items = HistoryStore.load(service);
        // Three items: the received "all", the sent "all" and the sent "no".
        assertEquals(3, items.size());
        assertEquals(group.id, items.get(0).peerId);
        // The title leaves out self's name.
        assertEquals("Member A, Member B", items.get(0).title);
        assertEquals(group.id, items.get(0).group.id);
        assertEquals(0, items.get(2).delivery.delivered);
    }
}
