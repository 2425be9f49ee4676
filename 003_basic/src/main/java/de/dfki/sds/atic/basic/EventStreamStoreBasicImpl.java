/*
 * Keeps two file-based logs under dailyFolder and reads them back. Raw events are appended to
 * "<yyyy-MM-dd>/events.jsonl.gz" through JsonLineGzFileRawEventWriter. Visits of native entities
 * in a context space go to "cspaces/<encoded uri>.txt", one JSON array per line. getEntitiesTopK
 * reads a cspace file from its end to find the latest distinct entities. exportEventTexts scans
 * the day folders in name order, filters events by cause and receive time, and prints one CSV row
 * for each informative event. Day folders and the export window both use the fixed zone.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.CSpace;
import de.dfki.sds.atic.api.EventStreamStore;
import de.dfki.sds.atic.api.NativeEntity;
import de.dfki.sds.atic.api.RawEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class EventStreamStoreBasicImpl implements EventStreamStore {

    /**
     * Fixed zone that turns epoch milliseconds into day folders and export times.
     */
    private ZoneId zone;
    private File dailyFolder;
    private File cspaceFolder;
    private Atic atic;

    EventStreamStoreBasicImpl(Atic atic, File dailyFolder) {
        this.zone = ZoneId.of("Europe/Berlin");
        this.dailyFolder = dailyFolder;
        // The cspaces folder sits beside the day folders, so exportEventTexts also lists it; its
        // .txt files fail the events.jsonl.gz name check there.
        this.cspaceFolder = new File(dailyFolder, "cspaces");
        this.cspaceFolder.mkdirs();
        this.atic = atic;
    }

    public void add(RawEvent rawEvent) {
        long received = rawEvent.getTimestampReceived();
        LocalDate date;
        // A receive timestamp of 0 counts as missing; the fallback date uses the system default
        // zone, not the fixed one.
        if (received != 0) {
            date = Instant.ofEpochMilli(received).atZone(zone).toLocalDate();
        } else {
            date = LocalDate.now(); // event without receive timestamp
        }

        // ISO date names such as 2019-02-07 sort into chronological order, which exportEventTexts
        // relies on.
        File dayFolder = new File(dailyFolder, date.toString());
        dayFolder.mkdirs();
        File eventsJsonLineGzFile = new File(dayFolder, "events.jsonl.gz");
        // A new writer per event; each append opens, writes and closes the file itself.
        JsonLineGzFileRawEventWriter writer = new JsonLineGzFileRawEventWriter(eventsJsonLineGzFile);
        writer.append(rawEvent);
    }

    public void add(LocalDateTime dateTime, CSpace cspace, NativeEntity nativeEntity) {
        File f = toFile(cspace);

        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            FileWriterWithEncoding fw = new FileWriterWithEncoding(f, StandardCharsets.UTF_8, true);
            // Each call appends one line such as ["2019-02-07T10:15:30","<entity uri>"], so the
            // newest visits are at the end of the file.
            fw.write(new JSONArray(Arrays.asList(dateTime.toString(), nativeEntity.getURI())).toString() + "\n");
            fw.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads lines newest first and resolves each URI through the native metadata store. It skips
     * unresolved entities and ones already collected (by NativeEntity.equals) until k are found or
     * the file runs out, then reverses the list so the newest ends up last. Example: lines A, B,
     * A, C with k=2 read as C, A and return [A, C]. A k of 0 or less returns an empty list without
     * reading.
     */
    public List<NativeEntity> getEntitiesTopK(CSpace cspace, int k) {

        List<NativeEntity> l = new ArrayList<>();

        File f = toFile(cspace);
        if (!f.exists()) {
            return l;
        }
        try {
            ReversedLinesFileReader r = new ReversedLinesFileReader(f, StandardCharsets.UTF_8);
            while (l.size() < k) {
                String line = r.readLine();
                if (line == null) {
                    break;
                } else {
                    JSONArray array = new JSONArray(line);
                    NativeEntity ne = atic.nativeMetadataStore().toObject(array.getString(1));
                    if (ne != null && !l.contains(ne)) {
                        l.add(ne);
                    }
                }
            }
            r.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        Collections.reverse(l);
        return l;
    }

    private File toFile(CSpace cspace) {
        String enc = URLEncoder.encode(cspace.getURI(), StandardCharsets.UTF_8);
        return new File(cspaceFolder, enc + ".txt");
    }

    public void exportEventTexts(LocalDateTime begin, LocalDateTime end, CSVPrinter printer) throws IOException {
        // A missing or unreadable dailyFolder gives null here, and then not even the header is
        // printed.
        File[] folders = dailyFolder.listFiles();
        if (folders == null) {
            return;
        }

        List<File> fileList = new ArrayList<>(Arrays.asList(folders));
        // A case-insensitive name sort puts the ISO-dated folders in date order.
        fileList.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

        // The header is printed before any folder is read, so it appears even when no rows follow.
        printer.printRecord("timestampReceived", "contextUri", "contextLbl", "type", "uri", "title", "content");

        for (File folder : fileList) {
            File[] files = folder.listFiles();
            if (files == null || files.length == 0) {
                continue;
            }

            // Only the first entry that File.listFiles returns is looked at, and only if it is
            // named events.jsonl.gz.
            File eventsJsonGz = files[0];
            if (!eventsJsonGz.getName().equals("events.jsonl.gz")) {
                continue;
            }

            List<String> lines;
            // GZIPInputStream reads concatenated gzip members, which matches the writer adding one
            // member per event.
            try (FileInputStream fis = new FileInputStream(eventsJsonGz);
                    GZIPInputStream gzip = new GZIPInputStream(fis)) {
                lines = IOUtils.readLines(gzip, StandardCharsets.UTF_8);

            } catch (Exception e) {
                // A file that fails to decompress is skipped with a warning, and the export goes
                // on with the next folder.
                System.out.println("WARN " + eventsJsonGz + " not gzip readable");
                continue;
            }

            // Cache of context labels, rebuilt for each day file, so each context URI is looked up
            // once per folder.
            Map<String, String> ctx2lbl = new HashMap<>();
            for (String line : lines) {
                JSONObject json = new JSONObject(line);

                // These lifecycle, clipboard, music, sidebar and focus causes never produce rows.
                String cause = json.optString("cause");
                if ("startup".equals(cause)) {
                    continue;
                }
                if ("shutdown".equals(cause)) {
                    continue;
                }
                if ("ClipboardEvent".equals(cause)) {
                    continue;
                }
                if ("MusicEvent".equals(cause)) {
                    continue;
                }
                if ("sidebar".equals(cause)) {
                    continue;
                }
                if ("focusLost".equals(cause)) {
                    continue;
                }

                if (!json.has("@context")) {
                    continue;
                }
                JSONObject atContext = json.getJSONObject("@context");
                String contextUri;
                long timestampReceived;
                // Events lacking a contextURI or a numeric timestampReceived in their @context are
                // skipped.
                try {
                    contextUri = atContext.getString("contextURI");
                    timestampReceived = atContext.getLong("timestampReceived");
                } catch (Exception e) {
                    continue;
                }
                // Only events received within [begin, end], in the store's zone, are exported.
                LocalDateTime receivedAt = Instant.ofEpochMilli(timestampReceived).atZone(zone).toLocalDateTime();
                if (receivedAt.isBefore(begin) || receivedAt.isAfter(end)) {
                    continue;
                }

                String contextLbl = ctx2lbl.get(contextUri);
                if (contextLbl == null) {
                    // Any failure, including a null result, stores an empty label, and the cache
                    // keeps that empty label for the rest of the folder.
                    try {
                        CSpace cspace = atic.cspaceStore().browse(contextUri, null);
                        contextLbl = cspace.getLabel();
                    } catch (Exception e) {
                        contextLbl = "";
                    }
                    ctx2lbl.put(contextUri, contextLbl);
                }

                String uri = "";
                String title = "";
                String content = "";
                String type = "";

                // The kind is chosen in this order: explorer cause, window cause, a browser field,
                // a messages field, then folderDisplayed; any other event keeps empty fields and
                // is dropped below.
                if ("ExplorerEvent".equals(cause)) {
                    //"path":"C:\\Program Files"
                    //"timestamp":1549510323198
                    type = "explorer";
                    // The title is the last path segment according to File.getName, and the URI is
                    // the file URI of that path.
                    File f = new File(json.getString("path"));
                    title = f.getName();
                    try {
                        uri = f.toURI().toString();
                    } catch (Exception e) {
                        // leave uri empty
                    }
                } else if ("WindowEvent".equals(cause)) {

                    type = "window";
                    title = json.optString("title", "");
                } else if (json.has("browser")) {
                    // website event
                    type = "website";
                    title = json.optString("title", "");
                    uri = json.optString("url", "");
                    try {
                        // Jsoup reduces the HTML content to its visible text.
                        content = Jsoup.parse(json.optString("content", "")).text();
                    } catch (Exception e) {
                        // JSOUP could not parse html
                    }
                } else if (json.has("messages")) {
                    // mail event
                    type = "mail";
                    JSONArray messages = json.getJSONArray("messages");
                    // Only the first message's subject is used; an empty array leaves the title
                    // empty.
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        title = message.optString("subject", "");
                        break;
                    }
                } else if ("folderDisplayed".equals(cause)) {
                    // folder event
                    title = json.optString("name", "");
                    type = "mailfolder";
                }

                // Rows with only a type and context, for example window events without a title,
                // are not printed.
                if (title.equals("") && content.equals("") && uri.equals("")) {
                    // nothing informative
                    continue;
                }
                printer.printRecord(timestampReceived, contextUri, contextLbl, type, uri, title, content);
            }
        }
    }
}
