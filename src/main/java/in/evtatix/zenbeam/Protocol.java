/*
 * Turns bytes into uppercase hex, two digits each; & 255 stops sign extension, so byte -1 gives
 * FF.
 */
package in.evtatix.zenbeam;

import java.util.Locale;

final class Protocol {
    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02X", item & 255));
        return result.toString();
    }
}
