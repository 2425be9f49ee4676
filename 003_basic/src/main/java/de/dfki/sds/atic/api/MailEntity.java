/*
 * Holds a mail's subject, message ID, folder and date in settable fields; the label is the
 * subject, so a mail without a subject has a null label.
 */
package de.dfki.sds.atic.api;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail; its children are its attachments.
 */
public class MailEntity extends NativeEntity {

    /**
     * Final and handed out as the live list, so attachments are added through getChildren; it
     * starts empty and is never null.
     */
    private final List<NativeEntity> children = new ArrayList<>();
    private String subject;
    private String messageId;
    private MailFolderEntity folder;
    /**
     * Stays null until setDate is called.
     */
    private LocalDateTime date;

    public List<NativeEntity> getChildren() {
        return children;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public MailFolderEntity getFolder() {
        return folder;
    }

    public void setFolder(MailFolderEntity folder) {
        this.folder = folder;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    @Override
    protected String getLabel() {
        return subject;
    }
}
