/*
 * Record pairing a saved file's id with its local URI and URL.
 */
package io.jaldafen.android.data.db.files;

public class SavedFile {
    public String id;

    public String localUri;

    public String url;

    public SavedFile(String id) {
        this.id = id;
    }
}
