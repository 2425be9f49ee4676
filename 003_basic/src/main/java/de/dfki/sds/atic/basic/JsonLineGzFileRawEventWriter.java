/*
 * Appends a raw event as one JSON line to a gzip file. The writer first adds an "@context" object
 * holding the reporter id, receive timestamp, event URI and context URI. exportEventTexts later
 * reads contextURI and timestampReceived from this object.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.RawEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class JsonLineGzFileRawEventWriter {

    private File jsonLineGzFile;

    public JsonLineGzFileRawEventWriter(File jsonLineGzFile) {
        this.jsonLineGzFile = jsonLineGzFile;
        // Parent folders are created up front so the first append can open the file.
        jsonLineGzFile.getParentFile().mkdirs();
    }

    public void append(RawEvent rawEvent) {
        JSONObject json;
        try {
            json = rawEvent.asJSONObject();
        } catch (Exception e) {
            // Non-JSON event data fails with a message that includes the raw text.
            throw new RuntimeException("Raw event is not json: " + rawEvent.getEventJsonData(), e);
        }
        JSONObject ctx = new JSONObject();
        // Any "@context" already in the event is replaced; with org.json, a null value removes its
        // key instead of storing it.
        json.put("@context", ctx);
        ctx.put("reporterId", rawEvent.getReporterId());
        ctx.put("timestampReceived", rawEvent.getTimestampReceived());
        ctx.put("eventURI", rawEvent.getEventURI());
        ctx.put("contextURI", rawEvent.getContextURI());

        String line = json.toString() + "\n";
        byte[] lineBytes = line.getBytes(StandardCharsets.UTF_8);

        OutputStream os;
        try {
            // each append adds a new gzip member to the file
            os = new GZIPOutputStream(new FileOutputStream(jsonLineGzFile, true));
            os.write(lineBytes);
            os.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
