// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.db;

import androidx.room.RoomDatabase;

import io.jaldafen.android.data.db.messages.ShowedPushDao;

public abstract class PushDB extends RoomDatabase {
	public abstract ShowedPushDao showedPushDao();
}
