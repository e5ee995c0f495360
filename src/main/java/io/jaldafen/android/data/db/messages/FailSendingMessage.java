/*
 * Mutable message record: an id plus conversation, status, timing, sender, type, body and
 * attachment fields; only id is set by the constructor.
 */
package io.jaldafen.android.data.db.messages;

public class FailSendingMessage {
    public String id;

    /**
     * The flags are boxed Booleans, so each can be null as well as true or false.
     */
    public Boolean read;
    public String conversationId;
    public String status;
    public String created;
    public String randomId;
    public String messageFrom;
    public String sentVia;
    public String direction;
    public String replyType;
    public String type;
    public String body;
    public Boolean first;
    public String bodyJson;
    public String attachPath;
    public Boolean inSendingProcess;

    public FailSendingMessage(String id) {
        this.id = id;
    }
}
