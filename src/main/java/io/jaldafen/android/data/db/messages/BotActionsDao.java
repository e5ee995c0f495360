/*
 * Stores, fetches by message id and trims per-message action records.
 */
package io.jaldafen.android.data.db.messages;

public interface BotActionsDao {
    void insert(BotActionsEntity entity);

    BotActionsEntity getById(String messageId);

    void trimToLatest(int limit);
}
