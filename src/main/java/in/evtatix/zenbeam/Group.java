/*
 * Represents a group as a member list whose id is the upper-case hex SHA-256 of the members'
 * sorted ids joined by '|'. create builds that identity from the caller plus members, and validate
 * recomputes it to check a received group and swaps in the local self. refreshed updates members
 * from the latest known people, and recipients picks the other members that are currently known.
 * json and json(JSONObject) convert to and from a JSON form with capitalised keys.
 */
package in.evtatix.zenbeam;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Group {
    final String id;
    final List<Person> members;

    Group(String id, List<Person> members) {
        this.id = id;
        this.members = members;
    }

    static Group create(Person self, Collection<Person> members) throws Exception {
        // Keying by id merges duplicates and a self also listed among members, so the size check
        // counts distinct people; a later entry for the same id replaces the earlier one.
        Map<String, Person> result = new HashMap<>();
        result.put(self.id, self);
        for (Person member : members) result.put(member.id, member);
        // Allows 3 to 32 distinct ids, self included: self plus two others passes, while self plus
        // one does not.
        if (result.size() < 3 || result.size() > 32) {
            throw new IllegalArgumentException("A group needs at least 3 people, including you.");
        }
        List<Person> ordered = new ArrayList<>(result.values());
        // Sorting makes the id independent of input order; members B and A with self C give the
        // key A|B|C and the same digest for every caller.
        ordered.sort(Comparator.comparing(value -> value.id));
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < ordered.size(); i++) {
            if (i > 0) key.append('|');
            key.append(ordered.get(i).id);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                key.toString().getBytes(StandardCharsets.UTF_8));
        return new Group(hex(digest), ordered);
    }

    /**
     * Rejects the group unless its 3 to 32 member ids are distinct and include both self and
     * owner, each id is 64 upper-case hex characters, each name is non-blank and at most 50
     * characters, each port is 1024 to 65535, and the id equals the hash of the member ids.
     */
    Group validate(Person self, Person owner) throws Exception {
        if (members.size() < 3 || members.size() > 32
                || members.stream().map(member -> member.id).distinct().count() != members.size()
                || members.stream().noneMatch(member -> member.id.equals(self.id))
                || members.stream().noneMatch(member -> member.id.equals(owner.id))) {
            throw new IllegalArgumentException("Invalid group membership.");
        }
        for (Person member : members) {
            if (!member.id.matches("[A-F0-9]{64}") || member.name.trim().isEmpty()
                    || member.name.length() > 50 || member.port < 1024 || member.port > 65535) {
                throw new IllegalArgumentException("Invalid group member.");
            }
        }
        // owner is already among the members, so create rebuilds the same sorted set and therefore
        // the id that owner would have produced.
        Group expected = create(owner, members);
        if (!id.equals(expected.id)) {
            throw new IllegalArgumentException("Group membership does not match its identity.");
        }
        List<Person> current = new ArrayList<>();
        // The passed self replaces the stored copy of self, so the current name, address and
        // avatar are used.
        for (Person member : members) current.add(member.id.equals(self.id) ? self : member);
        return new Group(id, current);
    }

    Group refreshed(Person self, Collection<Person> people) throws Exception {
        // With self as owner this only requires self to be a member; the checked copy is discarded
        // and the stored members are used below.
        validate(self, self);
        Map<String, Person> current = new HashMap<>();
        for (Person person : people) current.put(person.id, person);
        current.put(self.id, self);
        List<Person> latest = new ArrayList<>();
        // Members absent from people keep their stored details, and self is always taken from the
        // passed self.
        for (Person member : members) latest.add(current.getOrDefault(member.id, member));
        return new Group(id, latest);
    }

    List<Person> recipients(Person self, Collection<Person> people) {
        Set<String> ids = new HashSet<>();
        // Only members also present in people are returned, in the order of people; members
        // unknown locally are skipped.
        for (Person member : members) if (!member.id.equals(self.id)) ids.add(member.id);
        List<Person> result = new ArrayList<>();
        for (Person person : people) {
            if (ids.contains(person.id)) result.add(person);
        }
        return result;
    }

    JSONObject json() throws Exception {
        JSONArray array = new JSONArray();
        for (Person member : members) {
            array.put(new JSONObject()
                    .put("Id", member.id)
                    .put("Name", member.name)
                    .put("IP", member.ip)
                    .put("Port", member.port)
                    .put("Avatar", ""));
        }
        return new JSONObject().put("Id", id).put("Members", array);
    }

    static Group json(JSONObject value) throws Exception {
        JSONArray array = value.getJSONArray("Members");
        List<Person> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // No membership checks happen here; refreshed runs validate before a parsed group is
            // used for routing.
            result.add(Person.json(array.getJSONObject(i), null));
        }
        return new Group(value.getString("Id"), result);
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Each byte becomes two upper-case hex digits, so the 32-byte digest gives 64 characters.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02X", item));
        return result.toString();
    }
}
