/*
 * Declares Room access to stored pop-ups: every row as an observable Flow or as a one-time list,
 * an insert that replaces a conflicting row, and deletion by id.
 */
package io.jaldafen.android.data.db.popup;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

@Dao
public interface PopUpDao {
    @Query("SELECT * FROM popupdbentity")
    Flow<List<PopUpDbEntity>> getAllPopUps();

    @Query("SELECT * FROM popupdbentity")
    List<PopUpDbEntity> getAllPopUpsSync();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PopUpDbEntity popUp);

    @Query("DELETE FROM popupdbentity WHERE id=:id")
    void deleteById(String id);
}
