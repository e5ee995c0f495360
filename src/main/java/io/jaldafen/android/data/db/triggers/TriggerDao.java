/*
 * Declares Room access to triggers: an observable read of every row, a batch insert that replaces
 * rows on conflict, and a delete of every row.
 */
package io.jaldafen.android.data.db.triggers;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

@Dao
public interface TriggerDao {
    @Query("SELECT * FROM triggerdbentity")
    Flow<List<TriggerDbEntity>> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<TriggerDbEntity> triggers);

    @Query("DELETE FROM triggerdbentity")
    void deleteAll();
}
