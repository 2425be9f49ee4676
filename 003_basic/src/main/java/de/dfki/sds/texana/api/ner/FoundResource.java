package de.dfki.sds.texana.api.ner;

/**
 * A match of a known term in a text: the characters [start, end) of the text name the resource.
 */
public class FoundResource {

    private final int start;
    private final int end;
    private final String text;
    private final FillingInfoNE info;

    public FoundResource(int start, int end, String text, FillingInfoNE info) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.info = info;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    public String getUri() {
        return info.getUri();
    }

    public String getLabel() {
        return info.getLabel();
    }

    public FillingInfoNE getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "[" + start + "," + end + ") " + text + " -> " + getUri();
    }
}
