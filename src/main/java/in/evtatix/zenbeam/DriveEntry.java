/*
 * Holds one file or folder entry read from a JSON object with capitalised keys; json uses the opt
 * defaults, so a missing field becomes an empty string, false or 0 rather than throwing.
 */
package in.evtatix.zenbeam;

import org.json.JSONObject;

final class DriveEntry {
    final String name;
    final String path;
    final boolean folder;
    final long size;
    final String share;
    final boolean upload;

    DriveEntry(String name, String path, boolean folder, long size, String share, boolean upload) {
        this.name = name;
        this.path = path;
        this.folder = folder;
        this.size = size;
        this.share = share;
        this.upload = upload;
    }

    static DriveEntry json(JSONObject value) {
        return new DriveEntry(value.optString("Name"), value.optString("Path"), value.optBoolean("Folder"),
                value.optLong("Size"), value.optString("Share"), value.optBoolean("Upload"));
    }
}
