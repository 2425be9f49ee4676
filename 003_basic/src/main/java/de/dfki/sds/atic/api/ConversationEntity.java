/*
 * A conversation with an id fixed at construction and a title that can change. Its messages sit in
 * a list kept in insertion order. getMessages returns that list itself, so callers add messages
 * through it.
 */
package de.dfki.sds.atic.api;

import java.util.ArrayList;
import java.util.List;

public class ConversationEntity {

    private final String conversationId;
    private final List<MessageEntity> messages = new ArrayList<>();
    private String title;

    public ConversationEntity(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public List<MessageEntity> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
