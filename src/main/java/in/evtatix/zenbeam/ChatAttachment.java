/*
 * Decides whether an incoming transfer is shown as an image, judged by its file extension, and
 * picks a power-of-two downsampling factor.
 */
package in.evtatix.zenbeam;

import java.util.Locale;

final class ChatAttachment {
    static boolean isImage(EventItem item) {
        if (!item.incoming || !"transfer".equals(item.kind) || item.attachmentUri.isEmpty()) return false;
        String name = item.attachmentName.toLowerCase(Locale.ROOT);
        return name.matches(".*\\.(png|jpe?g|webp|gif|bmp|heic|heif|avif)$");
    }

    static int sampleSize(int width, int height) {
        int sample = 1;
        while (Math.max(width, height) / sample > 2048 && sample < (1 << 20)) sample <<= 1;
        return sample;
    }
}
