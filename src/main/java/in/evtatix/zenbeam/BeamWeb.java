/*
 * Produces, checks and hashes five-character beam codes. create draws each character from a
 * 32-symbol alphabet, normalize trims input and upper-cases it once valid has accepted exactly
 * five ASCII letters or digits, and tag turns the normalized code into a SHA-256 digest printed as
 * 64 upper-case hex characters, which matches compares against an expected tag.
 */
package in.evtatix.zenbeam;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

final class BeamWeb {
    static final String PROTOCOL = "ZenBeam4";

    static boolean valid(String code) {
        return code != null && code.matches("[A-Za-z0-9]{5}");
    }

    static String normalize(String value) {
        String code = value == null ? "" : value.trim();
        if (!valid(code)) throw new IllegalArgumentException("Enter exactly 5 letters or numbers.");
        return code.toUpperCase(Locale.ROOT);
    }

    static String create() {
        // The alphabet leaves out I, O, 0 and 1, so each of the five positions is one of 32
        // symbols; normalize still accepts any letter or digit typed by hand.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    static String tag(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("ZenBeam.BeamWeb.v1:"
                    + normalize(value)).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Masking with 255 gives the unsigned byte value, so each byte prints as exactly two
            // digits and the 32-byte digest yields 64 characters.
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02X", item & 255));
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    static boolean matches(String candidate, String expected) {
        // Because of the length check, only a full 64-character tag can match; null or shorter
        // values are false even when expected is equal.
        return candidate != null && candidate.length() == 64 && candidate.equals(expected);
    }
}
