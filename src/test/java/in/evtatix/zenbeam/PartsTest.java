/*
 * Unit tests, run under Robolectric so that an Android Context and its files directory exist, for
 * join codes, groups, conversation routing, history storage, chat image attachments, drive
 * listings and device identity. Most tests build people with the person helper and check results
 * against fixed ids, names and addresses. The history and identity tests write through the real
 * application Context, so their files stay on disk from one save or construction to the next.
 */
package in.evtatix.zenbeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private static Person person(char id, String name) {
        return new Person(String.valueOf(id).repeat(64), name, "10.0.0." + (id - 'A'), 47821, "");
    }

    /**
     * The three fixed people used throughout; self is passed as the local user.
     */
    private final Person self = person('A', "Me");
    private final Person bob = person('B', "Bob");
    private final Person cleo = person('C', "Cleo");

    @Test
    public void beamWebCodes() {
        assertEquals("ABCDE", BeamWeb.normalize(" abcde "));
        // Both a code with an inner space and a null code must fail with the same message.
        for (String bad : new String[] {"ab de", null}) {
            assertEquals("Enter exactly 5 letters or numbers.",
                    assertThrows(IllegalArgumentException.class, () -> BeamWeb.normalize(bad)).getMessage());
        }
        // Codes are generated repeatedly, so one lucky valid code cannot pass the check.
        for (int i = 0; i < 20; i++) assertTrue(BeamWeb.valid(BeamWeb.create()));
        String tag = BeamWeb.tag("abcde");
        // The tag must not change with case or surrounding spaces in the code.
        assertEquals(tag, BeamWeb.tag(" ABCDE "));
        assertTrue(BeamWeb.matches(tag, tag));
        assertFalse(BeamWeb.matches(null, tag));
        // Equal inputs alone are not enough; a value that is not a real tag must not match.
        assertFalse(BeamWeb.matches("AB", "AB"));
        assertFalse(BeamWeb.matches(BeamWeb.tag("abcdf"), tag));
    }

    @Test
    public void groupsAreCreatedValidatedAndRefreshed() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> Group.create(self, List.of(bob, self)));
        List<Person> many = new ArrayList<>();
        // Builds 32 distinct people with ids 1 to 32 written as 64 hex digits, so the group would
        // be too large.
        for (int i = 0; i < 32; i++) many.add(new Person(String.format("%064X", i + 1), "P", "", 47821, ""));
        assertThrows(IllegalArgumentException.class, () -> Group.create(self, many));
        Group group = Group.create(self, List.of(bob, cleo));
        // The same member set gives the same group id whichever member creates it.
        assertEquals(group.id, Group.create(cleo, List.of(bob, self)).id);
        assertEquals(group.id, group.validate(bob, self).id);
        Person dave = person('D', "Dave");
        assertThrows(IllegalArgumentException.class, () -> group.validate(bob, dave));
        assertThrows(IllegalArgumentException.class, () -> group.validate(dave, self));
        // An id that does not match the member list must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new Group(dave.id, group.members).validate(bob, self));
        List<Person> unnamed = new ArrayList<>(group.members);
        // Index 1 holds bob, as the later assertions show; a blank name must make validation fail.
        unnamed.set(1, new Person(bob.id, " ", "", 47821, ""));
        assertThrows(IllegalArgumentException.class, () -> new Group(group.id, unnamed).validate(self, self));

        Person moved = new Person(bob.id, "Bobby", "10.0.0.9", 47822, "");
        // After a JSON round trip, refresh takes bob's new name and address, keeps cleo's stored
        // entry and does not add dave.
        Group current = Group.json(group.json()).refreshed(self, List.of(moved, dave));
        assertEquals(group.id, current.id);
        assertEquals("Bobby", current.members.get(1).name);
        assertEquals("10.0.0.9", current.members.get(1).ip);
        assertEquals("Cleo", current.members.get(2).name);
        // Only the members other than self that are in the given list are recipients, so cleo is
        // dropped and dave is never added.
        assertEquals(List.of(moved), current.recipients(self, List.of(self, moved, dave)));
    }

    @Test
    public void routesFollowGroupsAndPeople() throws Exception {
        Group group = Group.create(self, List.of(bob, cleo));
        List<EventItem> items = List.of(new EventItem(group.id, "Bob, Cleo", "hi", true, "message", group),
                new EventItem(group.id, "Bob, Cleo", "later", true));
        // The second item has no group, so the route must find the group on the earlier item with
        // the same id.
        ConversationRoute route = ConversationRoute.resolve(items.get(1), items, self, List.of(bob, cleo));
        assertEquals(group.id, route.group.id);
        assertEquals(List.of(bob, cleo), route.targets);
        route = ConversationRoute.resolve(new EventItem(bob.id, "Bob", "", false), items, self, List.of(bob));
        assertNull(route.group);
        assertEquals(List.of(bob), route.targets);
        // The group's id is cleo's id but its members are the real group's, so the route must give
        // no targets.
        EventItem broken = new EventItem(cleo.id, "x", "", false, "message", new Group(cleo.id, group.members));
        assertTrue(ConversationRoute.resolve(broken, List.of(), self, List.of(bob)).targets.isEmpty());
        assertTrue(ConversationRoute.resolve(new EventItem(cleo.id, "Cleo", "", false), items, self, List.of(bob))
                .targets.isEmpty());
    }

    @Test
    public void historyKeepsEveryField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Group group = Group.create(self, List.of(bob, cleo));
        EventItem sent = new EventItem(group.id, "Bob, Cleo", "photo.png", false, "transfer", group)
                .withDelivery(new MessageDelivery(1, 2)).withAttachment("file:///photo.png", "photo.png").hideFromChat();
        EventItem stray = new EventItem(bob.id, "Bob", "hi", true, "message", group);
        HistoryStore.save(context, List.of(sent, stray));
        List<EventItem> items = HistoryStore.load(context);
        // Comparing the full JSON text checks that every field survives saving and loading.
        assertEquals(sent.json().toString(), items.get(0).json().toString());
        assertEquals(group.id, items.get(0).group.id);
        // The stray item is keyed to bob but carries the group; after loading it has no group.
        assertNull(items.get(1).group);
        assertEquals("hi", items.get(1).text);
        // A directory at the temporary path makes saving fail, and the earlier two-item history
        // must still load.
        assertTrue(new File(context.getFilesDir(), "history.json.tmp").mkdir());
        assertThrows(IOException.class, () -> HistoryStore.save(context, List.of(stray)));
        assertEquals(2, HistoryStore.load(context).size());
    }

    @Test
    public void chatAttachmentsShowIncomingImages() {
        // An incoming item with an upper-case image extension must count as an image.
        EventItem image = new EventItem("B", "Bob", "a.JPG", true, "transfer").withAttachment("file:///a.JPG", "a.JPG");
        assertTrue(ChatAttachment.isImage(image));
        assertFalse(ChatAttachment.isImage(new EventItem("B", "Bob", "a.png", false, "transfer")
                .withAttachment("file:///a.png", "a.png")));
        assertFalse(ChatAttachment.isImage(new EventItem("B", "Bob", "a.png", true, "transfer")));
        assertFalse(ChatAttachment.isImage(image.withAttachment("file:///a.txt", "a.txt")));
        // At 2048 or below no downsampling is expected, one pixel more gives 2, and 10000 gives 8.
        assertEquals(1, ChatAttachment.sampleSize(2048, 100));
        assertEquals(2, ChatAttachment.sampleSize(100, 2049));
        assertEquals(8, ChatAttachment.sampleSize(10000, 10000));
    }

    @Test
    public void driveEntryReadsOneListing() throws Exception {
        // Listing keys are capitalized, as the entry is read.
        DriveEntry entry = DriveEntry.json(new JSONObject().put("Name", "a.txt").put("Path", "docs/a.txt")
                .put("Folder", false).put("Size", 12).put("Share", "docs").put("Upload", true));
        assertEquals("docs/a.txt", entry.path);
        assertEquals(12, entry.size);
        assertTrue(entry.upload);
        assertFalse(entry.folder);
    }

    @Test
    public void identityStaysAcrossRestarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Identity identity = new Identity(context);
        identity.name("Zed");
        identity.avatar("star");
        Identity again = new Identity(context);
        assertEquals(identity.id, again.id);
        // The id must equal the fingerprint of the stored certificate, and is 64 upper-case hex
        // digits.
        assertEquals(identity.id, Identity.fingerprint(again.certificate));
        assertEquals("Zed", again.self().name);
        assertEquals("star", again.self().avatar);
        assertTrue(identity.id.matches("[A-F0-9]{64}"));
    }
}
