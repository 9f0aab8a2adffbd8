/*
 * Immutable record of one history event with its peer, direction, kind, optional group, delivery
 * state and attachment. The shorter constructors fill in the current time, a random UUID id, kind
 * "message", no group or delivery, empty attachment fields and chatHidden false, and all of them
 * lead into the last constructor. withDelivery, withAttachment and hideFromChat return copies with
 * one field changed, while json and json(JSONObject) convert the record to and from the JSON
 * stored by HistoryStore.
 */
package in.evtatix.zenbeam;

import java.util.UUID;

import org.json.JSONObject;

final class EventItem {
    final String id;
    final long time;
    final String peerId;
    final String title;
    final String text;
    final boolean incoming;
    final String kind;
    final Group group;
    final MessageDelivery delivery;
    /**
     * The attachment fields hold empty strings, not null, when there is no attachment;
     * ChatAttachment.isImage calls isEmpty and toLowerCase on them.
     */
    final String attachmentUri;
    final String attachmentName;
    final boolean chatHidden;

    EventItem(String peerId, String title, String text, boolean incoming) {
        this(System.currentTimeMillis(), peerId, title, text, incoming, "message");
    }

    EventItem(String peerId, String title, String text, boolean incoming, String kind) {
        this(System.currentTimeMillis(), peerId, title, text, incoming, kind);
    }

    EventItem(long time, String peerId, String title, String text, boolean incoming, String kind) {
        this(time, peerId, title, text, incoming, kind, null);
    }

    EventItem(String peerId, String title, String text, boolean incoming, String kind, Group group) {
        this(System.currentTimeMillis(), peerId, title, text, incoming, kind, group);
    }

    /**
     * Each call generates a fresh random id, so two events built with identical content still
     * differ by id.
     */
    EventItem(long time, String peerId, String title, String text, boolean incoming, String kind, Group group) {
        this(UUID.randomUUID().toString(), time, peerId, title, text, incoming, kind, group, null, "", "");
    }

    EventItem(String id, long time, String peerId, String title, String text, boolean incoming, String kind,
              Group group, MessageDelivery delivery, String attachmentUri, String attachmentName) {
        this(id, time, peerId, title, text, incoming, kind, group, delivery, attachmentUri, attachmentName, false);
    }

    EventItem(String id, long time, String peerId, String title, String text, boolean incoming, String kind,
              Group group, MessageDelivery delivery, String attachmentUri, String attachmentName,
              boolean chatHidden) {
        this.id = id;
        this.time = time;
        this.peerId = peerId;
        this.title = title;
        this.text = text;
        this.incoming = incoming;
        this.kind = kind;
        this.group = group;
        this.delivery = delivery;
        this.attachmentUri = attachmentUri;
        this.attachmentName = attachmentName;
        this.chatHidden = chatHidden;
    }

    /**
     * Copies keep the same id and time, so a replacement can be matched to the event it updates by
     * id.
     */
    EventItem withDelivery(MessageDelivery value) {
        return new EventItem(id, time, peerId, title, text, incoming, kind, group, value,
                attachmentUri, attachmentName, chatHidden);
    }

    EventItem withAttachment(String uri, String name) {
        return new EventItem(id, time, peerId, title, text, incoming, kind, group, delivery, uri, name, chatHidden);
    }

    EventItem hideFromChat() {
        return new EventItem(id, time, peerId, title, text, incoming, kind, group, delivery,
                attachmentUri, attachmentName, true);
    }

    JSONObject json() throws Exception {
        // A null group or delivery is written as JSON null; the reader checks isNull for group and
        // gets no object for delivery.
        return new JSONObject()
                .put("chatHidden", chatHidden)
                .put("id", id)
                .put("time", time)
                .put("peerId", peerId)
                .put("title", title)
                .put("text", text)
                .put("incoming", incoming)
                .put("kind", kind)
                .put("group", group == null ? JSONObject.NULL : group.json())
                .put("delivery", delivery == null ? JSONObject.NULL : delivery.json())
                .put("attachmentUri", attachmentUri)
                .put("attachmentName", attachmentName);
    }

    static EventItem json(JSONObject value) {
        Group group = null;
        try {
            // A stored group is kept only if its Id equals the item's peerId; a mismatched or
            // malformed group is dropped and the item still loads without it.
            if (!value.isNull("group")) {
                Group candidate = Group.json(value.getJSONObject("group"));
                if (candidate.id.equals(value.optString("peerId"))) group = candidate;
            }
        } catch (Exception ignored) {}
        // Missing fields fall back to a new random id, the current time, kind "message", empty
        // strings and false, so partial records still load.
        return new EventItem(value.optString("id", UUID.randomUUID().toString()),
                value.optLong("time", System.currentTimeMillis()), value.optString("peerId"),
                value.optString("title"), value.optString("text"), value.optBoolean("incoming"),
                value.optString("kind", "message"), group,
                MessageDelivery.json(value.optJSONObject("delivery")),
                value.optString("attachmentUri"), value.optString("attachmentName"),
                value.optBoolean("chatHidden"));
    }
}
