/*
 * Stores, looks up by URL, lists and deletes saved-file records.
 */
package io.jaldafen.android.data.db.files;

import java.util.List;

public interface SavedFileDao {
    void insert(SavedFile savedFile);

    SavedFile getByURL(String url);

    List<SavedFile> getAllByURL(String url);

    List<SavedFile> getAllSavedFiles();

    void delete(String url);
}
