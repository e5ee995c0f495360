/*
 * Record carrying one text id, set by the constructor.
 */
package io.jaldafen.android.data.db.messages;

public class ExpirationMessage {
    public String id;

    public ExpirationMessage(String id) {
        this.id = id;
    }
}
