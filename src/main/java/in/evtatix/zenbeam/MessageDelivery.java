/*
 * Records how many targets acknowledged a message out of all its targets, and converts that pair
 * to and from JSON for history.
 */
package in.evtatix.zenbeam;

import org.json.JSONObject;

final class MessageDelivery {
    final int delivered;
    final int total;

    MessageDelivery(int delivered, int total) {
        this.delivered = delivered;
        this.total = total;
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("delivered", delivered).put("total", total);
    }

    /**
     * Null in gives null out; absent fields read as 0.
     */
    static MessageDelivery json(JSONObject value) {
        return value == null ? null : new MessageDelivery(value.optInt("delivered"), value.optInt("total"));
    }
}
