package de.dfki.sds.atic.api;

import org.json.JSONObject;

/**
 * An event as a reporter (explorer, browser, mail client, ...) sent it, with the cspace that was
 * the context when it was received. Its data is JSON text.
 */
public class RawEvent {

    private final String reporterId;
    private final String eventURI;
    private final String contextURI;
    private final long timestampReceived;
    private final String eventJsonData;

    public RawEvent(String reporterId, String eventURI, String contextURI, long timestampReceived, String eventJsonData) {
        this.reporterId = reporterId;
        this.eventURI = eventURI;
        this.contextURI = contextURI;
        this.timestampReceived = timestampReceived;
        this.eventJsonData = eventJsonData;
    }

    public String getReporterId() {
        return reporterId;
    }

    public String getEventURI() {
        return eventURI;
    }

    public String getContextURI() {
        return contextURI;
    }

    /** Epoch millis, 0 when unknown. */
    public long getTimestampReceived() {
        return timestampReceived;
    }

    public String getEventJsonData() {
        return eventJsonData;
    }

    /** A new JSON object parsed from the event data; throws when the data is no JSON object. */
    public JSONObject asJSONObject() {
        return new JSONObject(eventJsonData);
    }
}
