/*
 * Website visit with URL, title, page content and access date. Each field may be null, and the
 * matching has method tells whether it is set.
 */
package de.dfki.sds.atic.api;

import java.time.LocalDateTime;

public class WebsiteEntity extends NativeEntity {

    private String url;
    private String title;
    private String content;
    private LocalDateTime accessDate;

    public WebsiteEntity() {
    }

    /**
     * Sets only URL and title; content, access date and the entity URI stay null.
     */
    public WebsiteEntity(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /**
     * The test is for null only, so an empty URL still counts as present.
     */
    public boolean hasURL() {
        return url != null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean hasContent() {
        return content != null;
    }

    public LocalDateTime getAccessDate() {
        return accessDate;
    }

    public void setAccessDate(LocalDateTime accessDate) {
        this.accessDate = accessDate;
    }

    public boolean hasAccessDate() {
        return accessDate != null;
    }

    /** The title, or the URL where there is no title. */
    @Override
    protected String getLabel() {
        // A null or blank title falls back to the URL; for example, a title of only spaces gives
        // the URL, and with no URL either the label is null.
        return title != null && !title.isBlank() ? title : url;
    }
}
