package io.jaldafen.android.data.db.messages;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ClosedMessageDao {
    void insert(ClosedMessage fileUploadTask);

    List<ClosedMessage> getAll();

    Object getById(String id, Continuation<? super ClosedMessage> $completion);

    // Keeps only the 20 entries with the highest ids.
    void clear();
}
