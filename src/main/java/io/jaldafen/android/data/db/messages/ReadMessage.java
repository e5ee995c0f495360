/*
 * Record carrying a single message id as text.
 */
package io.jaldafen.android.data.db.messages;

public class ReadMessage {
    public String id;

    public ReadMessage(String id) {
        this.id = id;
    }
}
