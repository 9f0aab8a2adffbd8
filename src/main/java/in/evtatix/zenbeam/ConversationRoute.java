/*
 * Works out where a reply in a conversation should go: to a group taken from history, to a single
 * known person, or to nobody. resolve prefers the last history item for the anchor's peer that
 * carries a group and refreshes that group against self and the current people; otherwise it looks
 * the peer up directly among people.
 */
package in.evtatix.zenbeam;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class ConversationRoute {
    final String id;
    final String title;
    final Group group;
    final List<Person> targets;

    ConversationRoute(String id, String title, Group group, List<Person> targets) {
        this.id = id;
        this.title = title;
        this.group = group;
        this.targets = targets;
    }

    static ConversationRoute resolve(EventItem anchor, List<EventItem> items, Person self, Collection<Person> people) {
        Group group = null;
        // Scanning backward means the last matching item in the list wins over older group
        // snapshots.
        for (int i = items.size() - 1; i >= 0; i--) {
            EventItem item = items.get(i);
            if (item.peerId.equals(anchor.peerId) && item.group != null) {
                group = item.group;
                break;
            }
        }
        if (group == null) group = anchor.group;
        if (group != null) {
            try {
                Group current = group.refreshed(self, people);
                return new ConversationRoute(anchor.peerId, anchor.title, current, current.recipients(self, people));
            } catch (Exception ignored) {
                return new ConversationRoute(anchor.peerId, anchor.title, null, Collections.emptyList());
            }
        }
        for (Person person : people) {
            if (person.id.equals(anchor.peerId)) {
                return new ConversationRoute(anchor.peerId, anchor.title, null, List.of(person));
            }
        }
        // A peer that is neither a group nor a known person also gets an empty target list.
        return new ConversationRoute(anchor.peerId, anchor.title, null, Collections.emptyList());
    }
}
