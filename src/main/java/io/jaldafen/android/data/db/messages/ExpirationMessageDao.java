/*
 * Adds, lists and removes expiration-message records by id.
 */
package io.jaldafen.android.data.db.messages;

import java.util.List;

public interface ExpirationMessageDao {
    void insert(ExpirationMessage fileUploadTask);

    List<ExpirationMessage> getAll();

    void remove(String id);
}
