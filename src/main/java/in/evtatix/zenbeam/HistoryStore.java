/*
 * Keeps the event history as a JSON array in history.json under the app's files directory. load
 * and save share one static lock, so within this process a save never overlaps a read. save writes
 * a temporary file and then moves it over the live file atomically, so an interrupted save leaves
 * the previous history in place.
 */
package in.evtatix.zenbeam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

final class HistoryStore {
    private static final Object LOCK = new Object();

    private static File file(Context context) {
        return new File(context.getFilesDir(), "history.json");
    }

    static List<EventItem> load(Context context) {
        synchronized (LOCK) {
            List<EventItem> result = new ArrayList<>();
            File file = file(context);
            // A missing file yields an empty list.
            if (!file.isFile()) return result;
            try (InputStream input = new FileInputStream(file);
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
                JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) result.add(EventItem.json(array.getJSONObject(i)));
            } catch (Exception ignored) {}
            return result;
        }
    }

    static void save(Context context, Collection<EventItem> items) throws IOException {
        synchronized (LOCK) {
            File live = file(context);
            File temporary = new File(context.getFilesDir(), "history.json.tmp");
            try {
                JSONArray array = new JSONArray();
                // Serialization runs inside the try, so a JSON failure also deletes the temporary
                // file and surfaces as an IOException.
                for (EventItem item : items) array.put(item.json());
                try (OutputStream output = new FileOutputStream(temporary)) {
                    output.write(array.toString().getBytes(StandardCharsets.UTF_8));
                    output.flush();
                }
                // ATOMIC_MOVE throws if the file system cannot rename atomically; the catch then
                // removes the temporary file and reports the failure, leaving the live file
                // unchanged.
                Files.move(temporary.toPath(), live.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception error) {
                temporary.delete();
                throw new IOException("Cannot save history.", error);
            }
        }
    }
}
