/*
 * Immutable chat message that records who wrote it, its text and when it was written.
 */
package de.dfki.sds.atic.api;

import java.time.LocalDateTime;

public class MessageEntity {

    /** Who wrote a message. */
    public enum Agent {
        USER, ASSISTANT
    }

    private final Agent agent;
    private final String content;
    private final LocalDateTime dateTime;

    /**
     * Stores the values as given and does not check any of them for null.
     */
    public MessageEntity(Agent agent, String content, LocalDateTime dateTime) {
        this.agent = agent;
        this.content = content;
        this.dateTime = dateTime;
    }

    public Agent getAgent() {
        return agent;
    }

    public String getContent() {
        return content;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }
}
