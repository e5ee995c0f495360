/*
 * Single-field record holding one text id, set through the constructor.
 */
package io.jaldafen.android.data.db.messages;

public class SendingMessageToBroadcastReceiver {
    public String id;

    public SendingMessageToBroadcastReceiver(String id) {
        this.id = id;
    }
}
