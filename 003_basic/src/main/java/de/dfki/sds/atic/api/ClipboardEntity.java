/*
 * A clipboard entry with its text and a date. Its text doubles as its label.
 */
package de.dfki.sds.atic.api;

import java.time.LocalDateTime;

public class ClipboardEntity extends NativeEntity {

    private String text;
    private LocalDateTime date;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    /**
     * The label is the text itself, so an entry whose text is not set has a null label.
     */
    @Override
    protected String getLabel() {
        return text;
    }
}
