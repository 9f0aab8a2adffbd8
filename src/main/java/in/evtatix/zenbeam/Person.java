/*
 * One peer as seen on the network: an id that TLS checks compare with certificate fingerprints, a
 * name, an address, a port and an avatar, built from announcement or header JSON.
 */
package in.evtatix.zenbeam;

import org.json.JSONObject;

final class Person {
    final String id;
    final String name;
    final String ip;
    final int port;
    final String avatar;

    Person(String id, String name, String ip, int port, String avatar) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.avatar = avatar;
    }

    /**
     * A non-null ip, such as a packet or socket source, overrides the JSON's IP field.
     */
    static Person json(JSONObject value, String ip) {
        return new Person(value.optString("Id"), value.optString("Name"), ip == null ? value.optString("IP") : ip,
                value.optInt("Port"), value.optString("Avatar"));
    }
}
