/*
 * Single-field record holding a message id as text.
 */
package io.jaldafen.android.data.db.messages;

public class ClosedMessage {
    public String id;

    public ClosedMessage(String id) {
        this.id = id;
    }
}
