/*
 * Immutable record of one recognizer term. FoundResource reads its URI and label to tell which
 * resource a text match names.
 */
package de.dfki.sds.texana.api.ner;

/**
 * A term to fill into a named-entity recognizer: its label and the resource it stands for.
 */
public class FillingInfoNE {

    private final String type;
    private final String source;
    private final String uri;
    private final String label;
    private final String lang;
    /**
     * Set by the caller and not checked; the class defines no equals, so two instances with the
     * same id and values are still different objects.
     */
    private final int id;

    /**
     * Takes all six values as given without checking them; any of the strings may be null.
     */
    public FillingInfoNE(String type, String source, String uri, String label, String lang, int id) {
        this.type = type;
        this.source = source;
        this.uri = uri;
        this.label = label;
        this.lang = lang;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getUri() {
        return uri;
    }

    public String getLabel() {
        return label;
    }

    public String getLang() {
        return lang;
    }

    public int getId() {
        return id;
    }
}
