/*
 * Declares a blocking id lookup and a blocking insert for ShowedPush rows.
 */
package io.jaldafen.android.data.db.messages;

public interface ShowedPushDao {
    ShowedPush getById(String id);

    void insert(ShowedPush showedPush);
}
