package in.evtatix.zenbeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ZenBeamService service;
    private ActivityController<MainActivity> controller;

    private MainActivity open() {
        // Set before the service exists, so the engine it builds announces to loopback.
        application.getSharedPreferences("zenbeam", Context.MODE_PRIVATE).edit().putString("discovery", "127.0.0.1").commit();
        service = Robolectric.buildService(ZenBeamService.class).create().get();
        // Routes the activity's bindService Intent to this service's binder, so onServiceConnected
        // receives it.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(application, ZenBeamService.class), new ComponentName(application, ZenBeamService.class),
                service.onBind(null));
        // setup runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void close() {
        // Stopping the activity and destroying the service shuts the engine, so the next test can
        // bind the same port again.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    private static void until(BooleanSupplier condition) throws Exception {
        // Up to 100 tries, 50 ms of real time apart, each advancing the looper two seconds so the
        // refresh runnable fires.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static void join(MainActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.beamweb)).setText(code);
        activity.findViewById(R.id.join).performClick();
    }

    @Test
    public void startsWithoutBeamWebThenJoinsAndLeaves() {
        MainActivity activity = open();
        assertEquals("Enter a BeamWeb code", status(activity));
        join(activity, "abc");
        // The service's validation message for a three-letter code shows in the status line.
        assertEquals("Enter exactly 5 letters or numbers.", status(activity));
        activity.findViewById(R.id.create).performClick();
        assertTrue(BeamWeb.valid(((EditText) activity.findViewById(R.id.beamweb)).getText().toString()));
        join(activity, "abcde");
        // The code was entered in lowercase and is stored in uppercase.
        assertEquals("ABCDE", service.beamWebKey());
        assertNotNull(service.engine);
        assertTrue(status(activity).startsWith("BeamWeb ABCDE · "));
        // With no transfer running, stopping the activity lets the engine go inactive.
        controller.pause().stop();
        assertNull(service.engine);
        controller.restart().resume();
        assertTrue(ZenBeamService.appVisible);
        assertNotNull(service.engine);
        // An empty code leaves the BeamWeb.
        join(activity, "");
        assertNull(service.engine);
        assertEquals("Enter a BeamWeb code", status(activity));
    }

    @Test
    public void sendsToListedPersonAndRefusesSmallGroup() throws Exception {
        MainActivity activity = open();
        join(activity, "abcde");
        // A fake announcement for the same BeamWeb, from an id of 64 'A's named Alice, sent to the
        // engine's own port.
        byte[] data = new JSONObject().put("Protocol", BeamWeb.PROTOCOL).put("BeamWeb", BeamWeb.tag("abcde"))
                .put("Id", "A".repeat(64)).put("Name", "Alice").put("Port", 47821).toString()
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 47821));
        }
        ListView conversations = activity.findViewById(R.id.conversations);
        until(() -> conversations.getCount() == 1 && status(activity).endsWith("people: Alice"));
        conversations.performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.message)).setText("hello");
        activity.findViewById(R.id.send).performClick();
        ListView chat = activity.findViewById(R.id.chat);
        until(() -> chat.getCount() == 1);
        assertEquals("→ hello · delivered 0 of 1", chat.getItemAtPosition(0));
        activity.findViewById(R.id.group).performClick();
        // Self plus Alice makes two people, which Group.create refuses.
        assertEquals("A group needs at least 3 people, including you.", status(activity));
    }

    @Test
    public void showsNewestIncomingImage() throws Exception {
        // The image and its history entry exist before the activity opens, so the first redraw
        // already finds them.
        File file = new File(application.getFilesDir(), "received/photo.png");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
        HistoryStore.save(application, List.of(new EventItem("A".repeat(64), "Alice", "photo.png", true, "transfer")
                .withAttachment(Uri.fromFile(file).toString(), "photo.png")));
        MainActivity activity = open();
        ((ListView) activity.findViewById(R.id.conversations)).performItemClick(null, 0, 0);
        // A width of 8 shows that the file itself was decoded into the view.
        assertEquals(8, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
    }
}
